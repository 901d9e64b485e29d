package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;

/**
 * A markup: the layers of markup entities drawn over one document, with the information of the
 * base file they were made on.
 *
 * @see MarkupImpl
 */
public interface Markup {

    void setBaseFileInformation(BaseFileInfo baseFileInfo);

    BaseFileInfo getBaseFileInformation();

    void setName(String name);

    String getName();

    void setMarkupInformation(String[] markupInformation);

    String[] getMarkupInformation();

    void setVisible(boolean visible);

    boolean isVisible();

    void setReadOnly(boolean readOnly);

    boolean isReadOnly();

    void setModified(boolean modified);

    boolean isModified();

    boolean isEmpty();

    void setCalibration(double calibration);

    double getCalibration();

    void setParameters(PAN_CtlFileInfo.Ins inspector);

    void addLayer(MarkupLayer layer);

    /**
     * SetActiveLayerAction records changes of this layer for undo, and it allows changing to or
     * from no layer.
     */
    MarkupLayer getActiveLayer();

    MarkupLayer[] getLayers();

    /**
     * @return the markup settings stored in the file, or null
     */
    MarkupEntitySpec getMarkupSettings();

    void setProperty(Property property);

    Property getProperty();

    /**
     * User data here holds any object by key; entities keep only byte arrays and integers.
     */
    Object getUserData(String key);

    void setUserData(String key, Object value);

    String[] getUserDataKeys();
}

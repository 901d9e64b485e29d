package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.graphics2d.CGraphics2D;

/**
 * A drawable markup entity of a markup layer: its author, date, place, children, state, drawing
 * and user data.
 *
 * @see MarkupEntityImpl
 */
public interface MarkupEntity {

    String getAuthorName();

    long getModificationDate();

    /**
     * Opens the editor of the entity, if it has one.
     *
     * @return true if the entity was changed
     */
    boolean edit();

    /**
     * A hyperlink is usually the child of the entity it is attached to; getChildCount and getChild
     * walk those children.
     */
    MarkupEntity getParent();

    MarkupLayer getMarkupLayer();

    int getPage();

    int getChildCount();

    MarkupEntity getChild(int index);

    /**
     * The hyperlink cuts its text to at most maxTooltipLength characters and gives an empty string
     * when it has neither description nor link.
     */
    String getTooltipText(int maxTooltipLength);

    String getDisplayName();

    /**
     * Fires the action of the entity (e.g. follows a hyperlink).
     *
     * @return true if the entity has an action
     */
    boolean fire();

    void setSelected(boolean value);

    boolean isSelected();

    boolean isVisible();

    void setVisible(boolean v);

    PAN_CtlPolygon getControlPoints();

    PAN_CtlRange getBoundingRect();

    boolean isRotationEnabled();

    boolean isFreeRotationEnabled();

    void draw(CGraphics2D g2, int pageNumber);

    void drawBorder(CGraphics2D g2);

    void setViewState(ViewState state);

    ViewState getViewState();

    /**
     * Entity user data is raw bytes, unlike the markup's, which holds objects.
     */
    byte[] getUserData(String key);

    String[] getUserDataKeys();

    void setUserData(String key, byte[] data);

    int getUserDataInteger(String key);

    void setUserDataInteger(String key, int i);

    void setDisplayable(boolean visible);

    boolean isDisplayable();
}

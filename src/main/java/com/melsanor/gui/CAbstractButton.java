package com.melsanor.gui;

import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A button: push, toggle, check box, radio button or menu item.
 */
public interface CAbstractButton extends CAbstractLabel {

    Rectangle getBounds();

    boolean isSelected();

    void setBorderPainted(boolean painted);

    void setFocusPainted(boolean painted);

    void setMargin(Insets margin);

    void setMnemonic(char mnemonic);

    /**
     * Within a CButtonGroup, selecting one button clears the selection of the others.
     */
    void setSelected(boolean selected);

    void setToolTipText(String text);
}

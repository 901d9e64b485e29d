package com.melsanor.gui;

import java.awt.Font;
import java.awt.event.ActionListener;

/**
 * A menu item created through {@link GUIFactory#createMenuItem()}.
 */
public interface CMenuItem extends CAbstractButton {

    /**
     * Sets the key combination that invokes the item without opening the menu.
     * @param keyStroke The key stroke
     */
    void setAccelerator(CKeyStroke keyStroke);

    /**
     * Listeners run on a click and also on the accelerator key.
     */
    void addActionListener(ActionListener listener);

    /**
     * The component name, which is separate from the label shown to the user.
     */
    String getName();

    void removeActionListener(ActionListener listener);

    void setFont(Font font);

    void setName(String name);
}

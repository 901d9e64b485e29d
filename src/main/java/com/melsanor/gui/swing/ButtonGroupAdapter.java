/*
 * Adapts Swing's ButtonGroup to CButtonGroup. add casts each CAbstractButton to AbstractButton, so
 * only AbstractButton subclasses can be added.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButtonGroup;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/**
 * Swing version of CButtonGroup
 */
class ButtonGroupAdapter extends ButtonGroup implements CButtonGroup {

    public void add(CAbstractButton comp) {
        super.add((AbstractButton)comp);
    }

}

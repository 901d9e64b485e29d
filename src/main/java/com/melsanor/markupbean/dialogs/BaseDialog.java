package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.SDialog;

import java.awt.Component;
import java.awt.Frame;

/**
 * Modal base of the markup dialogs: it keeps the owner frame and the result of the dialog (true
 * when the user confirmed it).
 */
public class BaseDialog extends SDialog {

    /**
     * The frame that owns the dialog; may be null.
     */
    protected Frame parentFrame;

    /**
     * Stays false unless setResult(true) is called, so closing the window counts as not confirmed.
     */
    private boolean result = false;

    public BaseDialog(Frame parent) {
        this(parent, null);
    }

    public BaseDialog(Frame parent, String title) {
        super(parent, title);
        parentFrame = parent;
        // Being modal, setVisible(true) blocks until the dialog is hidden, so getResult can be
        // read right after it.
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    public Frame getParentFrame() {
        return parentFrame;
    }

    /**
     * @param result true if the user confirmed the dialog
     */
    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * @return true if the user confirmed the dialog
     */
    public boolean getResult() {
        return result;
    }

    /**
     * Places the dialog over the center of the given component, or of the screen for null.
     */
    public void center(Component c) {
        setLocationRelativeTo(c);
    }
}

package com.melsanor.gui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JRootPane;

/**
 * Dialog whose root pane comes from GUIFactory, so it carries the CRootPane features. Closing by
 * the window decoration honours the default close operation through setVisible and close.
 */
public class SDialog extends JDialog {

    /**
     * Creates SDialog with a title.
     * @param parent The parent window
     * @param title The title of the dialog
     */
    public SDialog(Window parent, String title) {
        super(parent, title);
    }


    /**
     * Creates SDialog.
     * @param parent The parent window
     */
    public SDialog(Window parent) {
        super(parent);
    }


    /**
     * Creates a new CRootPane.
     * @return The CRootPane.
     */
    @Override
    protected JRootPane createRootPane() {
        // JDialog calls this from its own constructor, so GUIFactory must already hold a creator
        // by then. Whatever the creator returns must be a JRootPane subclass, or this cast throws
        // ClassCastException.
        return (JRootPane)GUIFactory.createRootPane();
    }


    /**
     * Sets the root pane.
     * @param root The root pane
     */
    public void setRootPane(CRootPane root) {
        // The cast requires the CRootPane to be a JRootPane subclass.
        super.setRootPane((JRootPane)root);
    }


    /**
     * Returns the root pane.
     * @return The root pane.
     */
    public CRootPane getCRootPane() {
        return (CRootPane)super.getRootPane();
    }


    /**
     * Sets the menu bar to use.
     * @param cmb The new menu bar.
     */
    public void setCMenuBar(CMenuBar cmb) {
        getCRootPane().setCMenuBar(cmb);
    }


    /**
     * Return the top level frame.
     * @return The top level frame.
     */
    protected Frame getTopLevelParentFrame() {
        // Keeps overwriting on each Frame found while climbing, so the outermost Frame wins.
        // Returns null when no ancestor is a Frame.
        Frame topFrame = null;
        Component parent = getParent();
        while (parent != null) {
            if (parent instanceof Frame) {
                topFrame = (Frame)parent;
            }
            parent = parent.getParent();
        }
        return topFrame;
    }





    /**
     * Processes events on the dialog.
     * @param evt The WindowEvent.
     */
    @Override
    protected void processWindowEvent(WindowEvent evt) {
        // The superclass runs first, so registered window listeners see the closing event before
        // the dialog is hidden or disposed.
        super.processWindowEvent(evt);

        if (evt.getID() == WindowEvent.WINDOW_CLOSING) {
            switch (getDefaultCloseOperation()) {
              case HIDE_ON_CLOSE:
                  setVisible(false);
                  break;
              case DISPOSE_ON_CLOSE:
                  // Goes through close() so subclasses that override it get the same teardown on a
                  // window-close as on a programmatic close.
                  close();
                  break;
              default:
                  break;
            }
        }
    }

    public void close() {
        // Hides before disposing, so the window vanishes first and then releases its native
        // resources.
        setVisible(false);
        dispose();
    }
}

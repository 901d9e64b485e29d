package com.melsanor.gui;

import javax.swing.JFrame;
import javax.swing.JRootPane;

/**
 * Frame whose root pane comes from GUIFactory, so it carries the CRootPane features.
 */
public class SFrame extends JFrame {

    /**
     * Creates an SFrame without a title.
     */
    public SFrame() {
        super();
    }

    /**
     * Creates an SFrame with a title.
     * @param title The title of the frame
     */
    public SFrame(String title) {
        super(title);
    }

    /**
     * Creates a new CRootPane.
     * @return The CRootPane.
     */
    @Override
    protected JRootPane createRootPane() {
        // JFrame calls this from its own constructor, so GUIFactory must already hold a creator.
        return (JRootPane) GUIFactory.createRootPane();
    }

    /**
     * Returns the root pane.
     * @return The root pane.
     */
    public CRootPane getCRootPane() {
        // This holds because createRootPane always supplies the root pane. A root pane of another
        // type set later with setRootPane would make this cast fail.
        return (CRootPane) super.getRootPane();
    }
}

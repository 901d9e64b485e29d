package com.melsanor.gui;

/**
 * A {@link CComponent} that shows a text and an icon: labels and buttons.
 */
public interface CAbstractLabel extends CComponent {

    /**
     * Sets the shown text. The two alignment setters place it together with the icon.
     */
    void setText(String text);

    String getText();

    /**
     * Sets the horizontal alignment of the text and icon.
     * @param alignment One of the SwingConstants alignments LEFT, CENTER, RIGHT, LEADING, TRAILING
     */
    void setCHorizontalAlignment(int alignment);

    /**
     * Sets the vertical alignment of the text and icon.
     * @param alignment One of the SwingConstants alignments TOP, CENTER, BOTTOM
     */
    void setCVerticalAlignment(int alignment);

    /**
     * Sets the icon shown.
     * @param icon The icon, or null for none
     */
    void setIcon(CIcon icon);

    /**
     * @return The icon shown, or null if there is none
     */
    CIcon getCIcon();

    void setBounds(int x, int y, int width, int height);
}

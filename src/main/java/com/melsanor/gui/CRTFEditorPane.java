package com.melsanor.gui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseListener;
import java.util.List;

/**
 * An editor of rich text, created through {@link GUIFactory#createRTFEditorPane()}.
 */
public interface CRTFEditorPane extends CTextComponent {

    /**
     * @return The text in RTF form
     */
    byte[] getRTF();

    /**
     * Sets the text from RTF data.
     * @param rtf The RTF data
     */
    void setRTF(byte[] rtf);

    /**
     * Appends RTF data at the end.
     * @param rtf The RTF data
     */
    void appendRTF(byte[] rtf);

    /**
     * Appends text in a color.
     * @param text The text
     * @param color The color
     */
    void append(String text, Color color);

    /**
     * Appends text in a color and font.
     * @param text The text
     * @param color The color
     * @param font The font
     */
    void append(String text, Color color, Font font);

    /**
     * @param key The resource key of the command
     * @return A menu item running an edit command on this pane
     */
    CMenuItem createMenuItem(String key);

    /**
     * @return <code>true</code> if the user has scrolled away from the end
     */
    boolean isScrolled();

    /**
     * Prints the text.
     */
    void printText();

    /**
     * @param pageWidth The page width
     * @param pageHeight The page height
     * @return The text ranges of the pages
     */
    List calculatePagesMetrics(int pageWidth, int pageHeight);

    void addMouseListener(MouseListener listener);

    /**
     * offset counts characters from 0, and offset plus length must stay within the text.
     */
    String getText(int offset, int length);

    void invalidate();

    /**
     * Paints into g. printText and calculatePagesMetrics cover printing over several pages.
     */
    void print(Graphics g);

    /**
     * Positions count characters from 0 up to the text length.
     */
    void setCaretPosition(int position);

    /**
     * Call after appended text changes the size, so the pane lays out again.
     */
    void validate();
}

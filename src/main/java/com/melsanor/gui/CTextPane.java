package com.melsanor.gui;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

/**
 * A styled text pane that can be scaled, rotated and flipped, used to edit markup text; created
 * through {@link GUIFactory#createTextPane()}.
 */
public interface CTextPane extends CTextComponent {

    /**
     * @return A new text pane with the same text and settings
     */
    CTextPane copyEntity();

    /**
     * @return The identifier of the text pane
     */
    int getId();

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
     * @return The text with a line break wherever the pane wraps it
     */
    String getWrappedText();

    /**
     * @return The width of the widest text line
     */
    int getTextWidth();

    /**
     * @return The width of the border
     */
    int getBorderWidth();

    /**
     * @param location A position in the text
     * @return The font at the position
     */
    CFont getFont(int location);

    /**
     * Sets the font and color of the whole text.
     * @param font The font
     * @param color The color
     */
    void setTextProperties(CFont font, Color color);

    /**
     * Sets the horizontal alignment of the text.
     * @param alignment The alignment
     */
    void setAlignment(int alignment);

    /**
     * Makes the whole text use one style.
     */
    void setOneStyleEnabled();

    /**
     * Makes the height of the pane follow the text, for a fixed width.
     * @param font The font
     * @param color The color
     * @param width The width
     */
    void setHeightAdjustingEnabled(CFont font, Color color, int width);

    /**
     * Makes the height of the pane follow the text, for a fixed width.
     * @param rtf The text in RTF form
     * @param width The width
     */
    void setHeightAdjustingEnabled(byte[] rtf, int width);

    /**
     * Enables scaling of the text.
     * @param scale The scale
     */
    void setScalingEnabled(double scale);

    /**
     * Scales x and y by one factor; setScale(double, double) sets them apart.
     */
    void setScale(double scale);

    void setScale(double scaleX, double scaleY);

    void setRotation(double rotation);

    void setFlip(int flip);

    /**
     * Paints the text scaled into an area.
     * @param g The graphics
     * @param area The area
     */
    void paintScaledView(CGraphics2D g, Shape area);

    /**
     * Focus and key listeners follow the editing of the markup text, for example so editing can
     * end when the focus leaves.
     */
    void addFocusListener(FocusListener listener);

    void addKeyListener(KeyListener listener);

    Rectangle getBounds();

    Container getParent();

    Dimension getSize();

    boolean requestFocusInWindow();

    /**
     * Places the pane inside the container returned by getParent.
     */
    void setBounds(int x, int y, int width, int height);

    /**
     * Takes an AWT Font. getFont(int) and setTextProperties work with CFont instead.
     */
    void setFont(Font font);

    void setLocation(int x, int y);

    /**
     * Sets plain text. setRTF sets styled text instead, and getRTF returns the text in RTF form.
     */
    void setText(String text);
}

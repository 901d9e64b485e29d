/*
 * Describes a font wrapper that reports its family, name, style flags and size, and measures text
 * into CTextMetrics, either for a whole String or a char range with an optional widths array. It
 * can also propose a substitute font for a Profile or for a given text. Instances come from
 * Graphics2DFactory.createFont and getDefaultFont and are installed with CGraphics2D.setFont.
 */
package com.melsanor.graphics2d;

import com.melsanor.util.Profile;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

/**
 * The <code>CFont</code> interface defines a graphics "wrapper" that
 * provides font information for textual rendering.
 */
public interface CFont {
    public static int PLAIN = Font.PLAIN;
    public static int BOLD = Font.BOLD;
    public static int ITALIC = Font.ITALIC;
    /**
     * UNDERLINE and STRIKETHROUGH take bits 4 and 8, above AWT's BOLD (1) and ITALIC (2), so all
     * style flags fit one int, for example BOLD | UNDERLINE = 5.
     */
    public static int UNDERLINE = 4;
    public static int STRIKETHROUGH = 8;

    /**
     * Logical font family names copied from java.awt.Font.
     */
    public static String FONT_MONOSPACED = Font.MONOSPACED;

    public static String FONT_DIALOGINPUT = Font.DIALOG_INPUT;

    public static String FONT_DIALOG = Font.DIALOG;

    public String getFamily();

    public String getName();

    public int getStyle();

    public int getSize();

    public boolean isPlain();

    public boolean isBold();

    public boolean isItalic();

    public boolean isStrikeThrough();

    public int getExtendedStyle();

    public double getDoubleFontSize();

    public double getHeightToWidthRatio();

    public boolean isUnderline();

    public double getWidth();

    public double getHeight();

    public CTextMetrics getTextMetrics( String text );
    public CTextMetrics getTextMetrics();
    public CTextMetrics getTextMetrics( char[] chars, int start, int length,
                                        int[] widths);
    public CTextMetrics getTextMetrics( char[] chars, int start, int length);
    public double getAvgCharWidth();

    /**
     * Indicates how much of the specified <code>String</code> this font
     * can display.
     */
    public int canDisplayUpTo(String str);

    /**
     * Returns a substitute font chosen according to the given profile.
     */
     CFont getSubstitute(Profile profile);

     CFont getSubstituteFontForText(String text, Profile profile);

    GlyphVector createGlyphVector(FontRenderContext frc, char[] returnChars);
}

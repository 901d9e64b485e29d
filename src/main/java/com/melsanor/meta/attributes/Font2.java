package com.melsanor.meta.attributes;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Util;

/**
 * A GDI logical font: the font, its escapement and orientation (tenths of a degree) and its
 * character set, which decides how the bytes of text drawn with it are decoded.
 */
public class Font2 extends Attribute {

    private static final int ANSI_CHARSET = 0;
    private static final int SYMBOL_CHARSET = 2;

    private CFont font = null;
    private int escapement = 0;
    private int orientation = 0;
    /**
     * A font that is never given attributes decodes its text as windows-1252.
     */
    private int charset = ANSI_CHARSET;

    public Font2() {
    }

    @Override
    public int getType() {
        return FONT;
    }

    /**
     * Sets all the properties of the font.
     *
     * @param font the font
     * @param escapement angle of the text line, in tenths of a degree
     * @param orientation angle of each character, in tenths of a degree
     * @param charset the Windows character set number (0 to 255)
     */
    public void setAttributes(CFont font, int escapement, int orientation, int charset) {
        this.font = font;
        this.escapement = escapement;
        this.orientation = orientation;
        this.charset = charset;
    }

    /**
     * Returns the font; a default font when none has been set.
     */
    public CFont getCFont() {
        if (font == null) {
            // The default is fetched on first use and then kept, so later calls return the same
            // font.
            font = Graphics2DFactory.getDefaultFont();
        }
        return font;
    }

    public int getEscapement() {
        return escapement;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Returns the name of the Java charset that decodes text of this font: "CHARSET_SYMBOL" for
     * the symbol character set, whose bytes are mapped to the private use area instead.
     */
    public String getFaceName() {
        // The result is a charset name, not a typeface name; drawText passes it as the encoding of
        // the text bytes.
        switch (charset) {
        case ANSI_CHARSET:
            return "windows-1252";
        case SYMBOL_CHARSET:
            // This is a marker, not a Java charset name. Text decoding must recognise it before it
            // looks up a charset.
            return "CHARSET_SYMBOL";
        case 77:
            return "x-MacRoman";
        case 128:
            return "Shift_JIS";
        case 129:
            return "x-windows-949";
        case 130:
            return "x-Johab";
        case 134:
            return "GBK";
        case 136:
            return "Big5";
        case 161:
            return "windows-1253";
        case 162:
            return "windows-1254";
        case 163:
            return "windows-1258";
        case 177:
            return "windows-1255";
        case 178:
            return "windows-1256";
        case 186:
            return "windows-1257";
        case 204:
            return "windows-1251";
        case 222:
            return "x-windows-874";
        case 238:
            return "windows-1250";
        case 255:
            return "IBM437";
        default:
            // Any character set that is not listed, including OEM and unknown values, falls back
            // to the default name given by Util.
            return Util.getDefaultCharsetName();
        }
    }

    /**
     * Copies another font into this one.
     */
    public void load(Font2 other) {
        // Only the font reference is taken, so a source that still has no font leaves this one
        // without a font until getCFont supplies the default.
        setAttributes(other.font, other.escapement, other.orientation, other.charset);
    }

    @Override
    public String toString() {
        return "Font[" + font + ", escapement=" + escapement + ", orientation=" + orientation
            + ", charset=" + charset + "]";
    }
}

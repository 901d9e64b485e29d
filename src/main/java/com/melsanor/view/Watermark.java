/*
 * Draws a text watermark over a view and expands escape sequences in its template. The settings
 * start at built-in defaults and are replaced by loadProfile, which reads the Watermark section of
 * a profile and then resolves the properties that the template names through the VueBean. On each
 * paint the template is expanded against the bean and those properties, measured, and placed
 * inside the bean's client rectangle by the x and y factors, clamped toward its right and bottom
 * edges. The static expand and expandEscapes methods scan the template, and expandToken turns
 * single-letter codes into date, time, page and file-name text, taking file details from the base
 * and compared documents when the bean compares two files.
 */
package com.melsanor.view;

import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.StringUtil;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class Watermark
        implements Serializable, ViewDecorator {

    public static final int ORIENTATION_0 = 0;
    public static final int ORIENTATION_1 = 1;
    public static final int ORIENTATION_2 = 2;
    /**
     * Names of the profile section and keys that loadProfile reads; the defaults below match the
     * fallbacks it passes for missing keys.
     */
    public static final String WATERMARK_SECTION = "Watermark";
    public static final String KEY_TEXT = "Text";
    public static final String KEY_FONT_NAME = "FontName";
    public static final String KEY_FONT_STYLE = "FontStyle";
    public static final String KEY_FONT_SIZE = "FontSize";
    public static final String KEY_X_FACTOR = "XFactor";
    public static final String KEY_Y_FACTOR = "YFactor";
    public static final String KEY_ORIENTATION = "Orientation";
    public static final String KEY_COLOR = "Color";
    public static final String KEY_ALPHA = "Alpha";
    public static final String DEFAULT_FONT_NAME = "Serif";
    public static final int DEFAULT_FONT_STYLE = 2;
    public static final int DEFAULT_FONT_SIZE = 12;
    /**
     * With red in the lowest byte, 255 gives full red with no green or blue, drawn at alpha 128.
     */
    public static final int DEFAULT_COLOR = 255;
    public static final int DEFAULT_ALPHA = 128;

    /**
     * Properties looked up for the %X names found in the template; null when the template names
     * none, in which case every %X expands to an empty string.
     */
    private Property properties[];
    private VueBean vueBean;
    private String text;
    private int orientation;
    private CFont font;
    /**
     * Fractions of the client rectangle's width and height where the text is anchored; 1.0 puts it
     * at the right and bottom edges before clamping.
     */
    private double xFactor;
    private double yFactor;
    private Color color;

    private static final String UPLOAD_PREFIX = "upload:";
    private static final int UPLOAD_PREFIX_LENGTH = UPLOAD_PREFIX
            .length();

    private static final String SERVER_PREFIX = "server:";
    private static final int SERVER_PREFIX_LENGTH = SERVER_PREFIX.length();

    private static final String DOUBLE_SLASH = "//";
    private static final int DOUBLE_SLASH_LENGTH = DOUBLE_SLASH.length();

    /**
     * Until loadProfile runs, the text is empty and properties is null, so painting draws an empty
     * string.
     */
    public Watermark(VueBean bean) {
        properties = null;
        vueBean = bean;
        text = "";
        orientation = 1;
        font = Graphics2DFactory.createFont(DEFAULT_FONT_NAME, 2, 12);
        xFactor = 1.0D;
        yFactor = 1.0D;
        color = createColor(255, 128);
    }

    public void loadProfile(Profile profile) {
        text = profile.getString("Watermark", "Text", "");
        orientation = profile.getInteger("Watermark", "Orientation", 1);
        font = Graphics2DFactory.createFont(profile.getString("Watermark",
                "FontName", "Serif"), profile.getInteger("Watermark",
                "FontStyle", 2), profile.getInteger("Watermark", "FontSize",
                12));
        xFactor = profile.getDouble("Watermark", "XFactor", 1.0D);
        yFactor = profile.getDouble("Watermark", "YFactor", 1.0D);
        color = createColor(profile.getInteger("Watermark", "Color", 255),
                profile.getInteger("Watermark", "Alpha", 128));
        // Must follow the assignment of text, since the property names are taken from the new
        // template.
        resolveProperties(text);
    }

    // The packed color value holds red in the lowest byte, then green, then blue.
    private Color createColor(int rgb, int alpha) {
        return Graphics2DFactory.createColor(rgb >> 0 & 255, rgb >> 8 & 255, rgb >> 16
                & 255, alpha);
    }

    public void paint(Graphics g) {
        CGraphics2D graphics2d = Graphics2DFactory.createGraphics2D(g);
        graphics2d.setFont(font);
        graphics2d.setColor(color);
        String expanded = expand(text, vueBean, properties);
        int lineCount = 1;
        // Only an empty expansion skips the split, so it still counts as one line.
        if (expanded.length() > 0)
            lineCount = Math.max(1, StringUtil.split(expanded, "\n").length);
        CTextMetrics metrics = font.getTextMetrics(expanded);
        // The block height is one metrics height times the line count; for example, height 20 with
        // three lines gives 60.
        int textHeight = ((int) metrics.getHeight()) * lineCount;
        int textWidth = (int) metrics.getWidth();
        Rectangle rectangle = vueBean.getClientRect();
        int x = rectangle.x + (int) ((double) rectangle.width * xFactor);
        // Clamping keeps the whole text width inside the right edge: with x 0, width 800, xFactor
        // 1.0 and text width 120, x becomes 680.
        int maxX = (rectangle.x + rectangle.width) - textWidth;
        if (x > maxX)
            x = maxX;
        int y = rectangle.y + (int) ((double) rectangle.height * yFactor);
        // The baseline of the first line may sit at most one block height, less the ascent, above
        // the bottom edge; with y 0, height 600, block height 60 and ascent 15, maxY is 555.
        int maxY = (rectangle.y + rectangle.height) - textHeight
                + (int) metrics.getAscent();
        if (y > maxY)
            y = maxY;
        else
            y = Math.max(y, (int) metrics.getAscent());
        boolean centered = false;
        if (xFactor == 0.5D && yFactor == 0.5D)
            centered = true;
        // Passes 1 only when both factors are exactly 0.5, otherwise 0.
        graphics2d.drawText(expanded, x, y, centered ? 1 : 0);
    }

    public static String expand(String template, VueBean bean, Property props[]) {
        // Page count and index of -1 make %N and %P expand to empty strings.
        return expandEscapes(template, bean, props, -1, -1);
    }

    /**
     * Replaces the escape sequences of the template: %X&lt;name&gt; with the value of the
     * named property, %Env{name} with a system property and %c with a single token.
     */
    public static String expandEscapes(String template, VueBean bean,
            Property props[], int pageCount, int pageIndex) {
        if (template == null) {
            return null;
        } else {
            String result = "";
            int pos = 0;
            try {
                // pos always points just past the last character consumed, so each escape branch
                // advances it past its own text before the loop continues.
                for (; pos < template.length(); ) {
                    char ch = template.charAt(pos++);
                    if (ch == '%') {
                        if (pos < template.length()) {
                            char code = template.charAt(pos++);
                            if (code == 'X' || code == 'x') {
                                String rest = template.substring(pos);
                                int open = rest.indexOf('<');
                                int close = rest.indexOf('>');
                                // pos moves to just after the '>' so scanning resumes after the
                                // whole %X<name> sequence.
                                pos += close + 1;
                                String propertyName = rest.substring(open + 1, close);
                                String propertyValue = lookupPropertyValue(propertyName,
                                        props);
                                result = result
                                        + expandEscapes(propertyValue, bean,
                                        props, pageCount, pageIndex);
                            } else if (template.indexOf("Env", pos - 1) == pos - 1) {
                                String rest = template.substring(pos);
                                int open = rest.indexOf('{');
                                int close = rest.indexOf('}');
                                // rest begins after the 'E', so open is 2 for a well-formed
                                // sequence; without both braces nothing is appended and the
                                // following "nv" text is copied as plain characters.
                                if (open > 0 && close > 0) {
                                    pos += close + 1;
                                    String envValue = rest.substring(open + 1, close);
                                    try {
                                        envValue = System.getProperty(envValue);
                                    } catch (Exception ignored) {
                                    }
                                    if (envValue != null)
                                        result = result + envValue;
                                }
                            } else {
                                // Any other code, including a second '%', goes to expandToken.
                                result = result
                                        + expandToken(code, bean, pageCount, pageIndex);
                            }
                        }
                    } else {
                        result = result + ch;
                    }
                }

            } catch (Exception exception) {
                Messages.debugMsg(10,
                        "Exception while parsing escape sequence", exception);
                // Any failure while parsing, such as a %X with no '>', discards everything
                // expanded so far and yields an empty string.
                result = "";
            }
            return result;
        }
    }

    private static String lookupPropertyValue(String name, Property props[]) {
        if (props == null || props.length == 0) {
            return "";
        } else {
            String value = "";
            // The first non-null property whose name matches wins; later duplicates are ignored.
            for (int i = 0; i < props.length; i++) {
                Property property = props[i];
                if (property != null && name.equals(property.getName())) {
                    value = property.getValue();
                    break;
                }
            }

            Messages.debugMsg("value of property with name: " + name
                    + " is: " + value);
            // A matching property with a null value, or no match at all, yields an empty string.
            return value != null ? value : "";
        }
    }

    private void resolveProperties(String template) {
        java.util.Vector vector = new java.util.Vector();
        String name = null;
        int i = 0;
        // Walks the template the same way expandEscapes does, but only records %X names, in order
        // and with repeats.
        while (i < template.length()) {
            char ch = template.charAt(i++);
            if (ch == '%' && i < template.length()) {
                // As in expandEscapes, a template ending in a lone '%' has no code to read, so
                // that '%' is skipped.
                char code = template.charAt(i++);
                if (code == 'X' || code == 'x') {
                    String rest = template.substring(i);
                    int open = rest.indexOf('<');
                    int close = rest.indexOf('>');
                    i += close + 1;
                    name = rest.substring(open + 1, close);
                    name = rest.substring(open + 1, close);
                    vector.addElement(name);
                }
            }
        }
        if (vector.size() < 1) {
            properties = null;
        } else {
            String names[] = new String[vector.size()];
            vector.copyInto(names);
            // The collected names are passed to the bean in one call, and the returned array is
            // what expandEscapes searches by name.
            properties = vueBean.getProperties(names);
        }
    }

    private static String expandToken(char code, VueBean bean, int pageCount, int pageIndex) {
        // The calendar is set to the current time on every call, so each date or time code
        // reflects the moment of expansion.
        DateFormat dateFormat = DateFormat.getInstance();
        java.util.Calendar calendar = dateFormat.getCalendar();
        calendar.setTime(new Date());
        NumberFormat numberFormat = NumberFormat.getInstance();
        // Two minimum digits pad values below ten, so the fifth day gives "05".
        numberFormat.setMinimumIntegerDigits(2);
        PAN_CtlFileInfo fileInfo = null;
        int page = 0;
        PAN_CtlFileInfo comparedInfo = null;
        int comparedPage = 0;
        // A compare bean starts from its base document; a plain bean supplies its own file and
        // page and has no compared document.
        if (bean instanceof CompareVueBean) {
            CompareVueBean compareBean = (CompareVueBean) bean;
            fileInfo = compareBean.getBaseVueBean().getFileInfo();
            page = compareBean.getBaseVueBean().getPage();
            PAN_CtlCompareFile compareFile = compareBean
                    .getCompareFile();
            if (compareFile != null) {
                switch (compareBean.getBaseVueBean().getViewer().getCompareMode()) {
                    case 0:
                    case 1:
                    default:
                        break;

                    // Mode 2 swaps in the compare file as the only document, while mode 3 keeps
                    // the base and adds the compare file as the second document.
                    case 2:
                        fileInfo = compareFile.getFileInfo();
                        page = compareFile.getPage();
                        break;

                    case 3:
                        comparedInfo = compareFile.getFileInfo();
                        comparedPage = compareFile.getPage();
                        break;
                }
            } else {
                // Without a compare file, the compared bean supplies the second document.
                comparedInfo = compareBean.getComparedVueBean()
                        .getFileInfo();
                comparedPage = compareBean.getComparedVueBean().getPage();
            }
        } else {
            fileInfo = bean.getFileInfo();
            page = bean.getPage();
        }
        String fileName = fileInfo.getFileName();
        // For DMS documents the document name replaces the file name when one is present.
        if (bean.getDocID().isDMS())
            fileName = fileInfo.getDocName() != null ? fileInfo
                    .getDocName() : fileName;
        String comparedName = comparedInfo != null ? comparedInfo.getFileName()
                : null;
        if (comparedInfo != null
                && ((CompareVueBean) bean).getComparedVueBean().getDocID()
                .isDMS())
            comparedName = comparedInfo.getDocName() != null ? comparedInfo
                    .getDocName() : comparedName;
        switch (code) {
            default:
                break;

            case 37: // '%'
                return "%";

            case 68: // 'D'
                // Calendar field 5 is the day of month; the cases below read hour of day (11),
                // month (2), second (13), minute (12), day of week (7) and year (1).
                return numberFormat.format(calendar.get(5));

            case 72: // 'H'
                return numberFormat.format(calendar.get(11));

            case 77: // 'M'
                // Calendar months count from zero, so one is added: January gives "01".
                return numberFormat.format(calendar.get(2) + 1);

            case 78: // 'N'
                return pageCount >= 0 ? ((Integer.toString(pageCount))) : "";

            case 80: // 'P'
                // pageIndex is zero-based and shown one-based, so index 0 prints "1".
                return pageIndex >= 0 ? (Integer.toString(pageIndex + 1)) : "";

            case 83: // 'S'
                return numberFormat.format(calendar.get(13));

            case 85: // 'U'
                return numberFormat.format(calendar.get(12));

            case 87: // 'W'
                return Integer.toString(calendar.get(7));

            case 89: // 'Y'
                return Integer.toString(calendar.get(1));

            case 114: // 'r'
                return "\n";

            case 118: // 'v'
                // Each file-name code applies the same extractor to both documents and joins the
                // results, so a single document gives only its own part.
                return joinWithSlash(extractDrive(fileName), extractDrive(comparedName));

            case 100: // 'd'
                return joinWithSlash(extractDirectory(fileName), extractDirectory(comparedName));

            case 98: // 'b'
                return joinWithSlash(extractBaseName(fileName), extractBaseName(comparedName));

            case 102: // 'f'
                return joinWithSlash(stripUploadHost(fileName),
                        stripUploadHost(comparedName));

            case 101: // 'e'
                return joinWithSlash(extractExtension(fileName),
                        extractExtension(comparedName));

            case 110: // 'n'
                return joinWithSlash(pageCountText(fileInfo),
                        pageCountText(comparedInfo));

            case 112: // 'p'
                return joinWithSlash(pageText(page), pageText(comparedPage));
        }
        return "";
    }

    private static String stripUploadHost(String s) {
        // A null name, as for a missing compared document, gives an empty string.
        if (s == null) {
            return "";
        } else {
            if (s.startsWith(UPLOAD_PREFIX)) {
                int i = UPLOAD_PREFIX_LENGTH;
                if (s.startsWith(DOUBLE_SLASH, i)) {
                    int j = s.indexOf("/", i + DOUBLE_SLASH_LENGTH);
                    if (j > 0)
                        s = s.substring(j + 1);
                }
            }
            return s;
        }
    }

    private static String extractDrive(String s) {
        if (s != null) {
            // Both prefixes are removed in turn, so "upload:server:D:/x" gives "D:".
            if (s.startsWith(UPLOAD_PREFIX))
                s = s.substring(UPLOAD_PREFIX_LENGTH);
            if (s.startsWith(SERVER_PREFIX))
                s = s.substring(SERVER_PREFIX_LENGTH);
            int i = s.indexOf(':');
            // The drive is the character before the first colon plus the colon; a colon at index 0
            // yields no drive.
            if (i > 0)
                return s.substring(i - 1, i + 1);
        }
        return "";
    }

    private static String extractDirectory(String s) {
        if (s != null) {
            s = stripUploadHost(s);
            // Backslashes take priority, and a slash is used only when no backslash exists:
            // "C:\docs\a.txt" gives "C:\docs\" with the separator kept.
            int i = s.lastIndexOf("\\");
            if (i < 0)
                i = s.lastIndexOf("/");
            if (i > 0)
                return s.substring(0, i + 1);
        }
        return "";
    }

    private static String extractBaseName(String s) {
        if (s != null) {
            int i = s.lastIndexOf("\\");
            if (i < 0)
                i = s.lastIndexOf("/");
            int j = s.lastIndexOf('.');
            // The name between the last separator and the last dot: "C:\docs\a.b.txt" gives "a.b";
            // a name with no dot gives an empty string.
            if (i < j)
                return s.substring(i + 1, j);
        }
        return "";
    }

    private static String extractExtension(String s) {
        if (s != null) {
            int i = s.lastIndexOf('.');
            // The extension keeps its dot, so "a.txt" gives ".txt"; a dot at index 0 counts as no
            // extension.
            if (i > 0)
                return s.substring(i);
        }
        return "";
    }

    private static String pageCountText(PAN_CtlFileInfo info) {
        return info != null ? (Integer.toString(info
                .getPagesNumber())) : "";
    }

    private static String pageText(int i) {
        // Pages of zero or less print nothing, which is how a missing compared page disappears
        // from %p.
        return i > 0 ? (Integer.toString(i)) : "";
    }

    private static String joinWithSlash(String first, String second) {
        // "a.txt" and "b.txt" give "a.txt / b.txt"; an empty or null second part leaves only the
        // first.
        return second == null || second.length() == 0 ? first : first + " / " + second;
    }

}

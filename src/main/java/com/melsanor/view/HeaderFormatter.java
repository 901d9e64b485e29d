package com.melsanor.view;

import com.melsanor.core.Property;
import com.melsanor.vuebean.VueBean;

import java.util.Calendar;

/**
 * Expands the insert codes of print headers and footers. A code is '%' followed by:
 * <ul>
 * <li>f the path of the document, v its drive, d its directory, n its name without extension,
 * e its extension</li>
 * <li>c the number of pages, p the current page, t the number of tiles, i the current tile</li>
 * <li>Y year, M month, D day of month, W day of week, h hour, m minute, s second (now)</li>
 * <li>r a line break</li>
 * <li>Env{NAME} the environment variable NAME</li>
 * <li>X&lt;NAME&gt; the document property NAME</li>
 * <li>% a percent sign</li>
 * </ul>
 * Text that is not a known code is kept as it is.
 */
public final class HeaderFormatter {

    private HeaderFormatter() {
    }

    /**
     * Expands the codes of a header text.
     *
     * @param text the text with codes
     * @param bean the bean of the document printed
     * @param properties the document properties, or null
     * @param tileCount the number of tiles printed
     * @param tileIndex the index (from 0) of the tile being printed
     * @return the text to print; line breaks are '\n'
     */
    public static String format(String text, VueBean bean, Property[] properties, int tileCount,
                                int tileIndex) {
        if (text == null) {
            return null;
        }
        // Without a bean or a file, every path code expands to "".
        String path = (bean != null) ? bean.getFile() : "";
        if (path == null) {
            path = "";
        }
        // One Calendar is read for the whole text, so %h, %m and %s agree even if formatting
        // crosses a second.
        Calendar now = Calendar.getInstance();
        StringBuilder out = new StringBuilder(text.length() + 32);
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // A '%' at the very end has no code and is kept.
            if (ch != '%' || i + 1 >= text.length()) {
                out.append(ch);
                i++;
                continue;
            }
            char code = text.charAt(i + 1);
            int next = i + 2;
            String value = null;
            switch (code) {
            case 'f':
                value = path;
                break;
            case 'v':
                value = drive(path);
                break;
            case 'd':
                value = directory(path);
                break;
            case 'n':
                value = baseName(path);
                break;
            case 'e':
                value = extension(path);
                break;
            case 'c':
                value = (bean != null) ? String.valueOf(bean.getPagesNumber()) : "";
                break;
            case 'p':
                value = (bean != null) ? String.valueOf(bean.getPage()) : "";
                break;
            case 't':
                value = String.valueOf(tileCount);
                break;
            case 'i':
                // tileIndex counts from 0 but is printed from 1: index 0 of 4 prints "1".
                value = String.valueOf(tileIndex + 1);
                break;
            case 'Y':
                value = String.valueOf(now.get(Calendar.YEAR));
                break;
            case 'M':
                // Calendar.MONTH counts from 0, so March (2) prints "03".
                value = twoDigits(now.get(Calendar.MONTH) + 1);
                break;
            case 'D':
                value = twoDigits(now.get(Calendar.DAY_OF_MONTH));
                break;
            case 'W':
                // The full weekday name in the default locale.
                value = String.format("%tA", now);
                break;
            case 'h':
                // 24-hour clock: 3 pm prints "15".
                value = twoDigits(now.get(Calendar.HOUR_OF_DAY));
                break;
            case 'm':
                value = twoDigits(now.get(Calendar.MINUTE));
                break;
            case 's':
                value = twoDigits(now.get(Calendar.SECOND));
                break;
            case 'r':
                value = "\n";
                break;
            case '%':
                value = "%";
                break;
            case 'E':
                // "%Env{HOME}" at i: the code letter is at i+1 and the name starts at i+5. An 'E'
                // not followed by "nv{", or without a closing '}', leaves value null, so the text
                // is kept.
                if (text.startsWith("Env{", i + 1)) {
                    int end = text.indexOf('}', i + 5);
                    // The search starts at i+5, so end is either -1 or past it; this only tests
                    // that a '}' was found.
                    if (end > 0) {
                        String env = System.getenv(text.substring(i + 5, end));
                        value = (env != null) ? env : "";
                        next = end + 1;
                    }
                }
                break;
            case 'X':
                // "%X<NAME>": the name starts at i+3. Without '<' or a closing '>', the text is
                // kept.
                if (i + 2 < text.length() && text.charAt(i + 2) == '<') {
                    int end = text.indexOf('>', i + 3);
                    if (end > 0) {
                        value = property(properties, text.substring(i + 3, end));
                        next = end + 1;
                    }
                }
                break;
            default:
                break;
            }
            // Only the '%' is copied here; the code letter is copied by the next turn of the loop,
            // so "%q" stays "%q". "%%f" gives "%f", because "%%" consumes both characters.
            if (value == null) {
                out.append(ch);
                i++;
            } else {
                out.append(value);
                i = next;
            }
        }
        return out.toString();
    }

    private static String twoDigits(int n) {
        // Pads only one digit: 7 gives "07", 12 gives "12".
        return (n < 10 ? "0" : "") + n;
    }

    private static int lastSeparator(String path) {
        // Both separators count, so Windows and Unix paths split alike.
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    private static String drive(String path) {
        int colon = path.indexOf(':');
        return (colon > 0 && colon < 3) ? path.substring(0, colon + 1) : "";
    }

    private static String directory(String path) {
        int sep = lastSeparator(path);
        // The drive is left out and the trailing separator kept: "C:\docs\a.pdf" gives "\docs\".
        // With no separator the result is "".
        return (sep >= 0) ? path.substring(drive(path).length(), sep + 1) : "";
    }

    private static String fileName(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    private static String baseName(String path) {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        // A dot at index 0 does not start an extension, so ".cfg" is all name. "a.b.pdf" gives
        // "a.b".
        return (dot > 0) ? name.substring(0, dot) : name;
    }

    private static String extension(String path) {
        String name = fileName(path);
        int dot = name.lastIndexOf('.');
        // "a.b.pdf" gives "pdf"; a name without a dot, or with only a leading one, gives "".
        return (dot > 0) ? name.substring(dot + 1) : "";
    }

    private static String property(Property[] properties, String name) {
        if (properties != null) {
            for (Property p : properties) {
                // Names match case-sensitively and the first match wins. Unlike an unknown code, a
                // missing property expands to "" rather than to the code text.
                if (p != null && name.equals(p.getName())) {
                    String v = p.getValue();
                    return (v != null) ? v : "";
                }
            }
        }
        return "";
    }
}

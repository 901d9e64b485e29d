package com.melsanor.util;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

/**
 * Contains resources that are shared by the system.  Acts as a wrapper around
 * both the Profile and ResourceBundle classes.
 */
public class Resources {

    /**
     * Separates the parts of a string split by {@link #nextPart(StringBuffer)}.
     */
    public static final String STRINGS_SEPARATOR = ",";
    
    /** The resource path separator. */
    private static final String PATH_SEPARATOR = "/";
    
    /** Default bundle name. */
    public static final String DEFAULT_BUNDLE = "VueFrame";
    
    /** Dialog bundle name. */
    public static final String VUEDIALOG_BUNDLE = "VueDialog";
    
    /** Markup dialog bundle name. */
    public static final String MRKDIALOG_BUNDLE = 
        "com.melsanor.markupbean.resources.MrkDialog";
    
    /** The current bundle name. */
    private static String bundleName;
    
    /** The current bundle. */
    private static ResourceBundle bundle = null;
    
    /** The profile to read string resources from. */
    private static Profile profile = new Profile();
    
    /** Cache of bundles by resource path. */
    private static Hashtable bundleCache = new Hashtable();
    
    /** The current locale. */
    private static Locale locale;
    
    /** Mapping of keyboard key strings to Integers. */
    private static final Hashtable keyCodes = new Hashtable();
    
    /** Is the class initialized? */
    private static boolean initialized = false;
    
    /** Supported languages. */
    private static final Locale[] supportedLocales = new Locale[] {
        Locale.ENGLISH,
        Locale.GERMAN,
        Locale.FRENCH,
        Locale.JAPANESE,
        Locale.KOREAN,
        new Locale("sv", ""),
        new Locale("tw", ""),
        new Locale("zh", ""),
        new Locale("nl", ""),
    };
    
    //
    // Profile methods
    //
    
    /**
     * Gets the file used as a source for the application's strings.
     * @return The file used as a source for the application's strings.
     */
    public static final Profile getProfile() {
        return profile;
    }
    
    /**
     * Sets the file used as a source for the application's strings.
     * @param newProfile The file used as a source for the application's 
     * strings.
     */
    public static final void setProfile(Profile newProfile) {
        if (newProfile != null) {
            profile = newProfile;
        }
    }
    
    //
    // ResourceBundle methods
    //
    
    /**
     * Sets the bundle name.
     * This resets the current bundle.
     * @param bundleName The bundle name.
     */
    public static final synchronized void setBundleName(String bundleName) {
        initialize();
        if ((bundleName == null) || (bundleName.equals(""))) {
            // A null or empty name falls back to the default bundle. The recursive call runs the
            // same qualification step on it.
            setBundleName(DEFAULT_BUNDLE);
            return;
        }
        if (!bundleName.startsWith(PATH_SEPARATOR) && 
            (bundleName.indexOf('.') == -1)) {
            // A plain name with no dot and no leading slash is taken as a short name in the
            // vueframe resources package. For example, "VueDialog" becomes
            // "com.melsanor.vueframe.resources.VueDialog".
            bundleName = "com.melsanor.vueframe.resources." + bundleName;
        }
        Resources.bundleName = bundleName;
        // Clearing the bundle makes the next lookup reload it under the new name and the current
        // locale.
        bundle = null;
    }
    
    /**
     * Gets the name of the current bundle.
     * @return The name of the current bundle.
     */
    public static final synchronized String getBundleName() {
        return bundleName;
    }

    /**
     * Gets the current bundle.  If it is currently unloaded, it is loaded from
     * the appropriate *.properties file.
     * @return The current bundle.
     */
    private static final ResourceBundle getCurrentBundle() {
        if (bundle == null) {
            loadBundle();
        }
        return bundle;
    }
    
    /**
     * Loads the current bundle.
     */
    private static final void loadBundle() {
        String baseName = getBundleName();
        String localeName = getLocale().toString();
        // The locale name is shortened one '_' part at a time until a bundle is found. For
        // example, "de_DE_x" tries "de_DE_x", then "de_DE", then "de", then the base name with no
        // suffix.
        while (true) {
            bundle = findBundle(baseName, localeName);
            if (bundle != null) {
                break;
            }
            if (localeName.length() == 0) {
                break;
            }
            // Drop the last part of the locale name.
            int index = localeName.lastIndexOf('_');
            if (index != -1) {
                localeName = localeName.substring(0, index);
            } else {
                localeName = "";
            }
        }
        // Try the default.
        if (bundle == null) {
            // If nothing matched, the bundle for the normalized system default locale is tried.
            bundle = findBundle(baseName, 
                normalizeLocale((Locale)null).toString());
        }
        if (bundle == null) {
            // As a last resort the standard ResourceBundle lookup is used; it throws
            // MissingResourceException if that lookup also finds nothing.
            bundle = ResourceBundle.getBundle(
                getBundleName(), getLocale());
        }
    }

    /**
     * Finds a bundle with a given base name and locale.
     * @param baseName The base name of the bundle to find.
     * @param localeName The locale name of the bundle to find.
     * @return The bundle for the indicated parameters.
     */
    private static ResourceBundle findBundle(String baseName, String localeName) {
        ResourceBundle bundle = null;
        // The cache key is the class path resource name. For example, base "a.b.X" with locale
        // "de" gives "/a/b/X_de.properties"; an empty locale gives "/a/b/X.properties".
        String key = (baseName.startsWith(PATH_SEPARATOR) ? "" : PATH_SEPARATOR) 
            + baseName.replace('.', '/');
        if (!localeName.equals("")) {
            key += "_";
        }
        key += localeName + ".properties";

        bundle = (ResourceBundle)bundleCache.get(key);
        if (bundle != null) {
            return bundle;
        }

        String packageName = baseName;
        int index = packageName.lastIndexOf('.');
        if (index >= 0) {
            packageName = packageName.substring(0, index);
        }
        packageName += ".Resources";

        // The resource is read from the class path as a .properties stream, so the
        // ResourceBundle.Control lookup is bypassed.
        InputStream inStream = Resources.class.getResourceAsStream(key);
        if (inStream != null) {
            BufferedInputStream buffIn = 
                new BufferedInputStream(inStream, 16 * 1024);
            try {
                bundle = new PropertyResourceBundle(buffIn);
            } catch (Exception e) { 
                Messages.error("Exception while reading resources", e);
            }
        }
        if (bundle != null) {
            bundleCache.put(key, bundle);
        } else {
            // Cache the English bundle under this key as a fallback.
            String languageName = Locale.ENGLISH.toString();
            // This check stops the recursion when English itself is missing.
            if (!languageName.equals(localeName)) {
                ResourceBundle englishBundle = findBundle(
                    baseName, languageName);
                if (englishBundle != null) {
                    bundleCache.put(key, englishBundle);
                }
            }
        }
        return bundle;
    }
    
    //
    // Locale methods
    //
    
    /**
     * Gets the locale.
     * @return The locale.
     */
    public static final synchronized Locale getLocale() {
        return locale;
    }
    
    /**
     * Sets the locale.
     * This resets the current bundle.
     * @param locale The new locale.
     */
    public static final synchronized void setLocale(Locale locale) 
        throws MissingResourceException {
        
        initialize();
        // Null means the system default locale.
        locale = normalizeLocale(locale);
        Resources.locale = locale;
        
        // Reset the bundle.
        bundle = null;
    }
    
    /**
     * Finds a suitable locale.
     * @param locale The locale to alter.
     * @return The altered locale.
     */
    private static final Locale normalizeLocale(Locale locale) {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        String localeString = locale.toString().toLowerCase();
        // Plain or mainland Chinese maps to zh_ZH; any other zh_ region maps to tw_TW. This
        // matches the "zh" and "tw" entries in the supported list.
        if (localeString.equals("zh") ||
            localeString.equals("zh_cn") ||
            localeString.equals("zh_zh")) {
                
            locale = new Locale("zh", "ZH");
        } else if (localeString.startsWith("zh_")) {
            locale = new Locale("tw", "TW");
        }
        String languageString = locale.getLanguage().toLowerCase();
        Locale matchedLocale = null;
        for (int i = 0; i < supportedLocales.length; i++) {
            Locale supportedLocale = supportedLocales[i];
            String supportedLanguage = 
                supportedLocale.getLanguage().toLowerCase();
                
            // The language part alone decides the match, so the country is dropped. If several
            // entries match, the last one wins.
            if (languageString.equals(supportedLanguage)) {
                matchedLocale = supportedLocale;
            }
        }
        if (matchedLocale == null) {
            Messages.debugMsg("Locale not in predefined list: " + 
                locale.getDisplayLanguage() + "(" + locale.getLanguage() + ")" + 
                locale.getDisplayCountry() + "(" + locale.getCountry() + ")");
            // An unsupported language is kept as is, after a debug message.
            matchedLocale = locale;
        }
        return matchedLocale;
    }
    
    //
    //
    // MANIPULATE STRINGS
    //
    //
    
    public static final synchronized String loadString(
        String key, String defaultBundleName) {
        initialize();
        if (key == null) {        
            return null;
        }

        // A non-empty "RunTime" profile entry replaces the key.
        String temp = getProfile().getString("RunTime", key, "");
        key = temp.equals("") ? key : temp;
        
        // Temporarily override and change bundle name.
        String oldBundleName = null;
        // A different bundle name is swapped in only for this lookup and restored afterward, so
        // callers see no lasting change.
        if ((defaultBundleName != null) && 
            (!defaultBundleName.equals(getBundleName()))) {
                
            oldBundleName = getBundleName();
            setBundleName(defaultBundleName);
        }
        String lookup = null;
        try {
            lookup = getCurrentBundle().getString(key);
        } catch (MissingResourceException e) { 
            Messages.msg("Missing resource " + key + " in " + getBundleName() +
                " (Locale=" + getLocale() + ")");
        }
        // If the key wasn't found in the current locale, look again in English.
        if (lookup == null) {
          Locale oldLocale = getLocale();
          // setLocale resets the cached bundle, so the English lookup loads a fresh bundle, and
          // restoring the locale forces another reload.
          setLocale(Locale.ENGLISH); // Temporarily keep results in English.
          try {
            lookup = getCurrentBundle().getString(key);
          } catch (MissingResourceException e) { 
            // Swallow exception.
          }
          setLocale(oldLocale);
        }
        // Restore original bundle name.
        if (oldBundleName != null) {
            setBundleName(oldBundleName);
        }
        // The result is null when the key is missing in both the current locale and English.
        return lookup;
    }
    
    /** 
     * Returns a string from a frame resource bundle property value. 
     * @param key The resource bundle property name.
     * @return A string from a resource bundle.
     */
    public static final String loadFrameString(String key) {
        return loadString(key, DEFAULT_BUNDLE);
    }

    public static final String loadDialogString(String key) {
        return loadString(key, VUEDIALOG_BUNDLE);
    }

    public static final String loadMrkDialogString(String key) {
        return loadString(key, MRKDIALOG_BUNDLE);
    }

    /** Same as above but uses current bundle. */
    public static final String loadString(String key) {
        return loadString(key, null);
    }

    /** Does same as loadString() but returns a StringBuffer. */
    public static final StringBuffer loadStringBuffer(
        String key, String defaultBundleName) {
        
        String loadedValue = loadString(key, defaultBundleName);
        if (loadedValue == null) {
            return null;
        }
        return new StringBuffer(loadedValue);
    }
    
    public static final StringBuffer loadFrameStringBuffer(String key) {
        return loadStringBuffer(key, DEFAULT_BUNDLE);
    }

    public static final StringBuffer loadDialogStringBuffer(String key) {
        return loadStringBuffer(key, VUEDIALOG_BUNDLE);
    }

    public static final StringBuffer loadMrkDialogStringBuffer(String key) {
        return loadStringBuffer(key, MRKDIALOG_BUNDLE);
    }

    /** Same as above but uses current bundle. */
    public static final StringBuffer loadStringBuffer(String key) {
        return loadStringBuffer(key, null);
    }
    
    //
    //
    // MANIPULATE BINARY
    //
    //
    
    /**
     * Prepends the path separator to a path, if needed.
     * @param path The path to use as a base.
     * @return The prepended path.
     */
    private static final String withLeadingSlash(String path) {
        String slashedPath = path;
        if (!slashedPath.startsWith(PATH_SEPARATOR)) {
            slashedPath = PATH_SEPARATOR + slashedPath;
        }
        return slashedPath;
    }
    
    /**
     * Opens a binary resource.
     * @param resourceName The name of the resource to load.
     * @return The found resource.
     * @throws IOException if the resource could not be loaded.
     */
    public static final byte[] getBytes(String resourceName) throws IOException {
        return getBytes(resourceName, false);
    }
    
    /**
     * Opens a binary resource, optionally unzipping it.
     * @param resourceName The name of the resource to load.
     * @param isZipped Whether the source resource is gzipped.
     * @return The found resource.
     * @throws IOException if the resource could not be loaded.
     */
    public static final byte[] getBytes(String resourceName, 
        boolean isZipped) throws IOException {

        resourceName = withLeadingSlash(resourceName);
        InputStream inStream0 = Resources.class.getResourceAsStream(
            resourceName);
        if (inStream0 == null) {
            throw new IOException("Resource not found: " + resourceName);
        }
            
        InputStream inStream1 = inStream0;
        if (isZipped) {
            // For gzipped resources the data is decompressed while it is read.
            inStream1 = new GZIPInputStream(inStream0);
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte buffer[] = new byte[bufferSize];
        int offset = 0;
        int bytesRead = inStream1.read(buffer, offset, bufferSize);
        // A read of 0 also ends the loop, because the buffer always has room.
        while ((bytesRead != -1) && (bytesRead != 0)) {
            outStream.write(buffer, offset, bytesRead);
            bytesRead = inStream1.read(buffer, offset, bufferSize);
        }
        inStream1.close();
        inStream0.close();
        outStream.flush();
        outStream.close();
        return outStream.toByteArray();
    }

    /**
     * Loads an <code>Image</code> from the class path.
     * If <code>imageName</code> contains no slash ('/') characters, it is 
     * assumed to be a raw icon name and the image folder is tacked on;  for 
     * example, a value of <code>myIcon.gif</code> is converted to 
     * <code>/com/melsanor/vueframe/images/myIcon.gif</code>.
     * @param imageName The path of the image.
     * @return The loaded image, or <code>null</code> if <code>imageName</code>
     * is <code>null</code> or the image could not be loaded.
     */
    public static final Image loadImage(String imageName) {
        initialize();
        if (imageName == null) {
            return null;
        }
        // A name with no '/' is taken as a file in the default image folder.
        if (imageName.indexOf('/') == -1) {
            imageName = "/com/melsanor/vueframe/images/" + imageName;
        }
        try {
            byte buffer[] = getBytes(imageName, false);
            Toolkit defaultKit = Toolkit.getDefaultToolkit();
            return defaultKit.createImage(buffer);
        } catch (Exception e) {
            Messages.error("Unable to open " + imageName, e);
        }
        return null;
    }

    //
    //
    // MENU RESOURCES
    //
    //
    
    /**
     * Gets the text displayed for a menu item or button.  
     * Removes the '&' mnemonic marker by joining the first two '&'-separated
     * parts of the label.  Returns <code>null</code> if <code>label</code> is
     * empty or <code>null</code>.
     * @param label The menu item or button label.
     * @return The text of the menu item or button.
     */
    public static final String getText(String label) {
        
        if ((label == null) || (label.length() == 0)) {
            return null;
        }
        
        // Consecutive '&' characters count as one separator, and only the first two pieces are
        // joined. For example, "&File" gives "File" and "Sa&ve" gives "Save".
        StringTokenizer tokenizer = new StringTokenizer(label, "&");
        String localizedText = "";
        if (tokenizer.hasMoreTokens()) {
            localizedText = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            localizedText += tokenizer.nextToken();
        }
        return localizedText;
    }
            
    /**
     * Gets the mnemonic (accelerator) the user has selected for a menu item. 
     * Normally the user's mnemonic appears underlined in the menu item; the 
     * mnemonic is the first character after the '&' character.  The case of 
     * the character will be converted to upper case. Returns 0 if none exists.  
     * If more than one mnemonic is specified in a menu item, uses the first one.
     * @param label The menu item label to examine for a mnemonic.
     * @return The menu item's mnemonic, or 0 if none exists.
     */
    public static final char getMnemonic(String label) {
        
        char mnemonic = 0;
        if (label == null) {
            return mnemonic;
        }
        
        int index = label.indexOf("&");
        if ((index < 0) || (label.length() <= (index + 1))) {
            return mnemonic;
        }
        // For example, "Sa&ve" gives 'V'. A trailing '&' with nothing after it gives 0.
        mnemonic = Character.toUpperCase(label.charAt(index + 1));
        return mnemonic;
    }
    
    //
    //
    // FORMAT STRINGS 
    //
    //
    
    /**
     * Gets the next comma-separated token of a string.
     * If the comma character ',' is found in the string, returns the trimmed
     * substring left of that character and removes it and the comma from the
     * buffer; otherwise returns the entire trimmed string and empties the 
     * buffer.  An empty token is returned as <code>null</code>.
     * @param buffer The string to use as a source of tokens.
     * @return The first comma-separated token of the string.
     */
    public static final String nextPart(StringBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        String str = new String(buffer);
        String token = null;
        String remainder = null;
        int index = str.indexOf(STRINGS_SEPARATOR);
        if (index < 0) {
            token = str.trim();
            remainder = "";
        } else {
            token = str.substring(0, index).trim();
            remainder = str.substring(index + 1);
        }
        // An empty token returns null, so ",x" returns null first and then "x".
        if ((token != null) && (token.length() == 0)) {
            token = null;
        }
        // The buffer is rewritten in place with the text after the first comma. For example, "a,
        // b,c" returns "a" and leaves " b,c".
        buffer.insert(0, remainder);
        buffer.setLength(remainder.length());
        return token;
    }
    
    //
    //
    // INITIALIZE
    //
    //
    
    /** 
     * Sets up some of the defaults for the application. 
     * Sets the bundle name to default bundle. Sets the current locale with help
     * of the system locale. Fills the keyboard key table.
     */
    private static final synchronized void initialize() {

        // The flag is set before the setup calls, because setBundleName and setLocale call
        // initialize again. Without it those calls would recurse.
        if (initialized) {
            return;
        }
        initialized = true;
        
        setBundleName(DEFAULT_BUNDLE);
    
        // Set the current locale from the system locale.
        setLocale(normalizeLocale((Locale)null));
        
        // Map keyboard key strings to values.
        keyCodes.put("0", new Integer(KeyEvent.VK_0));
        keyCodes.put("1", new Integer(KeyEvent.VK_1));
        keyCodes.put("2", new Integer(KeyEvent.VK_2));
        keyCodes.put("3", new Integer(KeyEvent.VK_3));
        keyCodes.put("4", new Integer(KeyEvent.VK_4));
        keyCodes.put("5", new Integer(KeyEvent.VK_5));
        keyCodes.put("6", new Integer(KeyEvent.VK_6));
        keyCodes.put("7", new Integer(KeyEvent.VK_7));
        keyCodes.put("8", new Integer(KeyEvent.VK_8));
        keyCodes.put("9", new Integer(KeyEvent.VK_9));
        keyCodes.put("A", new Integer(KeyEvent.VK_A));
        keyCodes.put("B", new Integer(KeyEvent.VK_B));
        keyCodes.put("C", new Integer(KeyEvent.VK_C));
        keyCodes.put("D", new Integer(KeyEvent.VK_D));
        keyCodes.put("E", new Integer(KeyEvent.VK_E));
        keyCodes.put("F", new Integer(KeyEvent.VK_F));
        keyCodes.put("G", new Integer(KeyEvent.VK_G));
        keyCodes.put("H", new Integer(KeyEvent.VK_H));
        keyCodes.put("I", new Integer(KeyEvent.VK_I));
        keyCodes.put("J", new Integer(KeyEvent.VK_J));
        keyCodes.put("K", new Integer(KeyEvent.VK_K));
        keyCodes.put("L", new Integer(KeyEvent.VK_L));
        keyCodes.put("M", new Integer(KeyEvent.VK_M));
        keyCodes.put("N", new Integer(KeyEvent.VK_N));
        keyCodes.put("O", new Integer(KeyEvent.VK_O));
        keyCodes.put("P", new Integer(KeyEvent.VK_P));
        keyCodes.put("Q", new Integer(KeyEvent.VK_Q));
        keyCodes.put("R", new Integer(KeyEvent.VK_R));
        keyCodes.put("S", new Integer(KeyEvent.VK_S));
        keyCodes.put("T", new Integer(KeyEvent.VK_T));
        keyCodes.put("U", new Integer(KeyEvent.VK_U));
        keyCodes.put("V", new Integer(KeyEvent.VK_V));
        keyCodes.put("W", new Integer(KeyEvent.VK_W));
        keyCodes.put("X", new Integer(KeyEvent.VK_X));
        keyCodes.put("Y", new Integer(KeyEvent.VK_Y));
        keyCodes.put("Z", new Integer(KeyEvent.VK_Z));

        keyCodes.put("F1", new Integer(KeyEvent.VK_F1));
        keyCodes.put("F2", new Integer(KeyEvent.VK_F2));
        keyCodes.put("F3", new Integer(KeyEvent.VK_F3));
        keyCodes.put("F4", new Integer(KeyEvent.VK_F4));
        keyCodes.put("F5", new Integer(KeyEvent.VK_F5));
        keyCodes.put("F6", new Integer(KeyEvent.VK_F6));
        keyCodes.put("F7", new Integer(KeyEvent.VK_F7));
        keyCodes.put("F8", new Integer(KeyEvent.VK_F8));
        keyCodes.put("F9", new Integer(KeyEvent.VK_F9));
        keyCodes.put("F10", new Integer(KeyEvent.VK_F10));
        keyCodes.put("F11", new Integer(KeyEvent.VK_F11));
        keyCodes.put("F12", new Integer(KeyEvent.VK_F12));

        keyCodes.put("ALT", new Integer(KeyEvent.VK_ALT));
        keyCodes.put("SHIFT", new Integer(KeyEvent.VK_SHIFT));

        keyCodes.put("/", new Integer(KeyEvent.VK_SLASH));
        keyCodes.put("-", new Integer(KeyEvent.VK_SUBTRACT));
        keyCodes.put("+", new Integer(KeyEvent.VK_ADD));
        keyCodes.put(".", new Integer(KeyEvent.VK_PERIOD));
        keyCodes.put(",", new Integer(KeyEvent.VK_COMMA));

        keyCodes.put("HOME", new Integer(KeyEvent.VK_HOME));
        keyCodes.put("END", new Integer(KeyEvent.VK_END));
        keyCodes.put("LEFT", new Integer(KeyEvent.VK_LEFT));
        keyCodes.put("RIGHT", new Integer(KeyEvent.VK_RIGHT));
        keyCodes.put("UP", new Integer(KeyEvent.VK_UP));
        keyCodes.put("DOWN", new Integer(KeyEvent.VK_DOWN));
        keyCodes.put("PAGE_DOWN", new Integer(KeyEvent.VK_PAGE_DOWN));
        keyCodes.put("PAGE_UP", new Integer(KeyEvent.VK_PAGE_UP));
        keyCodes.put("SPACE", new Integer(KeyEvent.VK_SPACE));
        keyCodes.put("ESCAPE", new Integer(KeyEvent.VK_ESCAPE));
        keyCodes.put("CAPS_LOCK", new Integer(KeyEvent.VK_CAPS_LOCK));
        keyCodes.put("PAUSE", new Integer(KeyEvent.VK_PAUSE));
        keyCodes.put("TAB", new Integer(KeyEvent.VK_TAB));
        keyCodes.put("BACK_SPACE", new Integer(KeyEvent.VK_BACK_SPACE));
        keyCodes.put("ENTER", new Integer(KeyEvent.VK_ENTER));
        keyCodes.put("DEL", new Integer(KeyEvent.VK_DELETE));
    }
    
    //
    //
    // KEYBOARD ACCEL
    //
    //
    
    /**
     * Gets the keycode for a keyboard key string.
     * @param label The key string to map to a code.
     * @return The keycode for a keyboard key string.
     */
    public static final int getKeyboardKey(String label) {
        // The label must match a table key exactly, for example "F1", "DEL" or "PAGE_UP".
        initialize();
        return ((Integer)keyCodes.get(label)).intValue();
    }
}

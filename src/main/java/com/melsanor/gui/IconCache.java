package com.melsanor.gui;

import com.melsanor.util.Messages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads icons by name and shares them. Each {@link #loadIcon(String)} of a name must be matched by
 * a {@link #releaseIcon(String)}; an icon is dropped from the cache when its last user released it.
 * <p>
 * A name starting with "URL:" is followed by the URL of the image. Any other name is a class path
 * resource: an absolute path such as "/com/melsanor/vueframe/images/server.gif", or a path relative
 * to the com/melsanor folder such as "vueaction/blank.gif".
 */
public final class IconCache {
    /** Prefix of names that give the URL of the image */
    private static final String URL_PREFIX = "URL:";
    /** Folder that relative names are resolved against */
    private static final String BASE_PATH = "/com/melsanor/";

    /** Loaded icons by name */
    private static final Map<String, CIcon> icons = new HashMap<String, CIcon>();
    /** Number of loads not yet released, by name */
    private static final Map<String, Integer> useCounts = new HashMap<String, Integer>();

    /**
     * Holds only static state, so no instance is created.
     */
    private IconCache() {
    }

    /**
     * Returns the icon of the given name, loading it on first use.
     * @param name The name of the icon
     * @return The icon, or null if no image of that name could be loaded
     */
    public static synchronized CIcon loadIcon(String name) {
        // Empty and null names load nothing and count no use, so releaseIcon has nothing to undo
        // for them.
        if ((name == null) || (name.length() == 0)) {
            return null;
        }

        // The cache is keyed by the exact name, so a relative path and its absolute form load and
        // count apart.
        CIcon icon = icons.get(name);
        if (icon == null) {
            URL location = findImage(name);
            if (location == null) {
                // A failed load is neither cached nor counted. A later call tries again, and the
                // caller must not release it.
                return null;
            }
            icon = GUIFactory.createImageIcon(location);
            // an image that cannot be read has no size
            if ((icon == null) || (icon.getIconWidth() <= 0)) {
                return null;
            }
            icons.put(name, icon);
        }

        Integer count = useCounts.get(name);
        // The first load counts 1, so three loads need three releases before the icon is dropped.
        useCounts.put(name, (count == null) ? 1 : count + 1);
        return icon;
    }

    /**
     * Releases one use of an icon loaded by {@link #loadIcon(String)}.
     * @param name The name of the icon
     */
    public static synchronized void releaseIcon(String name) {
        Integer count = useCounts.get(name);
        // Releasing a name with no uses left, or once too often, does nothing.
        if (count == null) {
            return;
        }
        if (count > 1) {
            useCounts.put(name, count - 1);
        } else {
            useCounts.remove(name);
            // Users that still hold the icon keep their object. The next loadIcon reads the image
            // again.
            icons.remove(name);
        }
    }

    /**
     * @return The location of the image of the given icon name, or null if there is none
     */
    private static URL findImage(String name) {
        if (name.startsWith(URL_PREFIX)) {
            try {
                // For example, "URL:file:/x.gif" gives the URL "file:/x.gif".
                return new URL(name.substring(URL_PREFIX.length()));
            } catch (MalformedURLException e) {
                Messages.debugMsg(50, "Invalid icon URL " + name, e);
                return null;
            }
        }
        // "vueaction/blank.gif" becomes "/com/melsanor/vueaction/blank.gif". A name starting with
        // "/" is used as it is.
        return IconCache.class.getResource(name.startsWith("/") ? name : BASE_PATH + name);
    }
}

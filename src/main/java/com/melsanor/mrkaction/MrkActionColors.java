package com.melsanor.mrkaction;

import java.awt.Color;

/**
 * The preset colors offered for markup entities, layers and collaboration users, with the
 * resource keys (VueDialog bundle) of their names.
 */
public final class MrkActionColors {

    /**
     * Parallel to COLOR_NAME_KEYS: the same index gives a color and its name key, so both arrays
     * must change together and in the same order.
     */
    private static final Color[] COLORS = {
        Color.black, Color.white, Color.red, Color.green, Color.blue, Color.yellow,
        Color.magenta, Color.cyan, new Color(128, 0, 0), new Color(0, 128, 0),
        new Color(0, 0, 128), new Color(128, 128, 0), new Color(128, 0, 128),
        new Color(0, 128, 128), Color.gray, Color.lightGray,
    };

    private static final String[] COLOR_NAME_KEYS = {
        "COLOR_BLACK", "COLOR_WHITE", "COLOR_RED", "COLOR_GREEN", "COLOR_BLUE", "COLOR_YELLOW",
        "COLOR_MAGENTA", "COLOR_CYAN", "COLOR_DARKRED", "COLOR_DARKGREEN",
        "COLOR_DARKBLUE", "COLOR_OLIVE", "COLOR_PURPLE",
        "COLOR_TEAL", "COLOR_GRAY", "COLOR_SILVER",
    };

    /**
     * Colors given in turn to the users of a collaboration session: the preset colors that stand
     * out on a white page.
     */
    private static final Color[] DEFAULT_COLORS = {
        Color.red, Color.blue, Color.green, Color.magenta, Color.cyan,
        new Color(128, 0, 0), new Color(0, 0, 128), new Color(0, 128, 0),
        new Color(128, 0, 128), new Color(0, 128, 128),
    };

    private MrkActionColors() {
    }

    /**
     * @return a copy of the preset colors
     */
    public static Color[] getColors() {
        // Copies, so callers that change or extend the array cannot alter the shared presets.
        return COLORS.clone();
    }

    /**
     * @return the resource keys of the names of the preset colors, parallel to getColors()
     */
    public static String[] getColorNameKeys() {
        return COLOR_NAME_KEYS.clone();
    }

    /**
     * @return a copy of the colors given to collaboration users
     */
    public static Color[] getDefaultColors() {
        // Copied for the same reason as getColors.
        return DEFAULT_COLORS.clone();
    }
}

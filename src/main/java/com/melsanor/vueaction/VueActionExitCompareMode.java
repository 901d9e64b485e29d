package com.melsanor.vueaction;

/**
 * Context-menu action that leaves compare mode.
 */
public class VueActionExitCompareMode extends VueActionMultiMenu {

    /** The menu keys. */
    private static final String[] menuKeys = new String[] {"RMB_EXIT_COMPARE_MODE"};

    /**
     * Creates a new VueActionExitCompareMode object.
     */
    public VueActionExitCompareMode() {
        super(null, null, menuKeys, null);
        setCheckboxes(false);
        setExclusion(false);
    }

    /**
     * Exits compare mode.
     *
     * @param bChoice the choice number selected by the user
     */
    public void choiceAction(int bChoice) {
        // The choice number is ignored because there is only one menu entry.
        getFrame().getVueController().exitCompareMode();
    }
}

package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vuebean.VueBean;

import java.awt.Window;
import java.util.Hashtable;

/**
 * This dialog displays the available options for displaying intersections.
 */
class IntersectionOptionsDialog extends VueBasicDialog {
    /** Option value */
    private static final int OPTION_ONE = 1;
    /** Option value */
    private static final int OPTION_TWO = 2;
    /** Option value */
    private static final int OPTION_THREE = 3;

    /** Key used for the zoom to option. */
    private static final Integer ZOOM_TO_KEY = new Integer(0);
    /** Key used for the show intersection option. */
    private static final Integer SHOW_INTERSECTION_KEY = new Integer(1);
    /** Key used for the selected pair option. */
    private static final Integer SELECTED_PAIR_KEY = new Integer(2);
    /** Key used for the other parts option. */
    private static final Integer OTHER_PARTS_KEY = new Integer(3);

    /** When checked, the view is zoomed to the intersection region. */
    private CCheckBox zoomToCheckBox;
    /** When checked, the intersection region is shown in the view. */
    private CCheckBox showIntersectionCheckBox;
    /** Radio button used to make selected pair entities opaque. */
    private CRadioButton selectedPairOpaqueButton;
    /** Radio button used to make selected pair entities transparent. */
    private CRadioButton selectedPairTransparentButton;
    /** Radio button used to make selected pair entities invisible. */
    private CRadioButton selectedPairHideButton;
    /** Radio button used to make other parts transparent. */
    private CRadioButton otherPartsTransparentButton;
    /** Radio button used to make other parts invisible. */
    private CRadioButton otherPartsHideButton;
    /** An aggregation of user choices. */
    private Hashtable options = null;
    
    /**
     * IntersectionOptionsDialog constructor.
     *
     * @param owner the parent window
     * @param dialogLabel the dialog title key
     * @param options the cached options, or null to read them from the profile
     */
    public IntersectionOptionsDialog(Window owner, String dialogLabel, Hashtable options) {
        // Options may be passed in as a cache; when null, getOptions reads them from the profile
        // on first use.
        super(owner, dialogLabel);
        this.options = options;
        createControls();
        loadOptions();
    }

    /**
     * Method to build the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();

        CPanel rp = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        CPanel p = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        p.setBorder(null);

        CPanel p1 = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        p1.setBorder(GUIFactory.createTitledBorder(getResource("ACTIONS")));
        p1.add(zoomToCheckBox);
        p1.add(showIntersectionCheckBox);
        rp.add(p1);

        CPanel p2 = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        p2.setBorder(GUIFactory.createTitledBorder(getResource("SELECTED_PAIR")));
        p2.add(selectedPairOpaqueButton);
        p2.add(selectedPairTransparentButton);
        p2.add(selectedPairHideButton);
        rp.add(p2);

        CPanel p3 = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        p3.setBorder(GUIFactory.createTitledBorder(getResource("OTHER_PARTS")));
        p3.add(otherPartsTransparentButton);
        p3.add(otherPartsHideButton);
        rp.add(p3);

        addToCenter(rp);

        // When the collaboration view is locked, all state components, including OK, are disabled.
        setDialogEnabled(!isClbViewLocked());
    }

    /**
     * Create the controls used by this dialog.
     */
    protected void createControls() {
        this.zoomToCheckBox = buildCheckBox("ZOOM_TO");
        this.showIntersectionCheckBox = buildCheckBox("SHOW_INTERSECTION");

        CButtonGroup bg = GUIFactory.createButtonGroup();
        this.selectedPairOpaqueButton = buildRadioButton("OPAQUE", bg, null);
        // The two groups keep the selected-pair and other-parts choices independent, even where
        // the labels match.
        this.selectedPairTransparentButton = buildRadioButton("TRANSPARENT", bg, null);
        this.selectedPairHideButton = buildRadioButton("HIDE", bg, null);

        bg = GUIFactory.createButtonGroup();
        this.otherPartsTransparentButton = buildRadioButton("TRANSPARENT", bg, null);
        this.otherPartsHideButton = buildRadioButton("HIDE", bg, null);
    }

    /**
     * Handle the dialog's button actions.
     */
    protected void buttonAction(int button) {
        switch (button) {
        case 0:
            // Nothing is saved while the view is locked; the base class still handles the button
            // afterwards.
            if (!isClbViewLocked()) {
                saveOptions();
            }
            break;
        case 1:
            break;
        default:
            break;
        }
        super.buttonAction(button);
    }

    /**
     * Components whose enabled state follows the dialog.
     */
    protected CComponent[] getStateComponents() {
        return new CComponent[] {
             zoomToCheckBox,
             showIntersectionCheckBox,
             selectedPairOpaqueButton,
             selectedPairTransparentButton,
             selectedPairHideButton,
             otherPartsTransparentButton,
             otherPartsHideButton,
             getActionButtons()[0]
        };
    }

    /**
     * Read options from the profile.
     */
    private void loadOptions() {
        Hashtable options = getOptions();
        
        // The map must hold all four keys with Boolean and Integer values as built by readOptions;
        // a missing key throws a NullPointerException here.
        Boolean option1 = (Boolean) options.get(ZOOM_TO_KEY);
        zoomToCheckBox.setSelected(option1.booleanValue());

        option1 = (Boolean) options.get(SHOW_INTERSECTION_KEY);
        showIntersectionCheckBox.setSelected(option1.booleanValue());

        Integer option2 = (Integer) options.get(SELECTED_PAIR_KEY);
        switch (option2.intValue()) {
        case OPTION_ONE:
            selectedPairOpaqueButton.setSelected(true);
            break;
        case OPTION_THREE:
            selectedPairHideButton.setSelected(true);
            break;
        // Unknown selected-pair values fall back to transparent, which is also the profile
        // default.
        case OPTION_TWO:
        default:
            selectedPairTransparentButton.setSelected(true);
            break;
        }
        
        option2 = (Integer) options.get(OTHER_PARTS_KEY);
        switch (option2.intValue()) {
        case OPTION_TWO:
            otherPartsTransparentButton.setSelected(true);
            break;
        case OPTION_THREE:
        // Other parts have no opaque choice; any value other than 2 shows as hidden.
        default:
            otherPartsHideButton.setSelected(true);
            break;
        }
    }

    /**
     * Save options to the profile.
     */
    private void saveOptions() {
        getPerformer().getProfile().addBoolean("SMView", "IC_OPTS_ZOOM_TO", zoomToCheckBox.isSelected());
        getPerformer().getProfile().addBoolean("SMView", "IC_OPTS_SHOW_INTER", showIntersectionCheckBox.isSelected());

        // Opaque is 1, transparent 2 and hide 3, the same numbering loadOptions reads back.
        int i = OPTION_ONE;
        if (selectedPairTransparentButton.isSelected()) {
            i = OPTION_TWO;
        } else if (selectedPairHideButton.isSelected()) {
            i = OPTION_THREE;
        }
        getPerformer().getProfile().addInteger("SMView", "IC_OPTS_SEL_PAIR", i);

        // Other parts store only 2 for transparent or 3 for hide.
        if (otherPartsHideButton.isSelected()) {
            i = OPTION_THREE;
        } else {
            i = OPTION_TWO;
        }
        getPerformer().getProfile().addInteger("SMView", "IC_OPTS_THE_REST", i);
    }

    /**
     * Get the cached options or load them from profile.
     *
     * @return user choices as specified in the profile.
     */
    private Hashtable getOptions() {
        if (this.options == null) {
            options = readOptions(getPerformer());
        }
        return options;
    }

    /**
     * Get an aggregation of user choices from the profile.
     */
    static public Hashtable readOptions(VueBean lc) {
        boolean option1 = lc.getProfile().getBoolean("SMView", "IC_OPTS_ZOOM_TO", true);
        boolean option2 = lc.getProfile().getBoolean("SMView", "IC_OPTS_SHOW_INTER", true);
        int option3 = lc.getProfile().getInteger("SMView", "IC_OPTS_SEL_PAIR", OPTION_TWO);
        int option4 = lc.getProfile().getInteger("SMView", "IC_OPTS_THE_REST", OPTION_THREE);

        // Keys 0 to 3 map to zoom, show, selected pair and other parts; defaults are true, true,
        // transparent (2) and hide (3).
        Hashtable options = new Hashtable(4);
        options.put(ZOOM_TO_KEY, new Boolean(option1));
        options.put(SHOW_INTERSECTION_KEY, new Boolean(option2));
        options.put(SELECTED_PAIR_KEY, new Integer(option3));
        options.put(OTHER_PARTS_KEY, new Integer(option4));

        return options;
    }
}

/*
 * Provides a measurement page on which the user builds two sets of board entities by clicking in
 * the 2D view, then asks the 2D controller for the minimum distance between them. Clicks reach
 * EcadMouseListener, which calls onSnapClick; that method snaps to the entity types enabled for
 * the active set and passes the hit to selectHit, which adds the entity to firstSetEntities or
 * secondSetEntities (or toggles it out) and highlights it in that set's color. The compute button
 * packs both sets into a Vec2DMinimumDistance. The returned end points feed computeDeltas, which
 * fills the result fields and keeps the points that onViewEvent draws as a line. Per-set snap
 * flags and the zoom and across-layers options are read from the profile while the layout is
 * built, and written back when the page closes or measuring stops; setMeasuring(true) must run
 * before the page receives the view and model events that draw the line and refresh highlights.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.CollaborationEventListener;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.common.MeasureProfile;
import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.border.CEtchedBorder;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Computes the minimum distance between the two sets.
 */
public class MinimumDistancePage extends MeasureOptionsPanel
    implements CollaborationEventListener, VueModelListener, VueViewListener,
               ActionListener, ItemListener
{
    /**
     * Values held by activeSet and passed to updateSnapButtons; only these two are ever assigned
     * to activeSet.
     */
    private static final int FIRST_SET = 1;
    private static final int SECOND_SET = 2;

    /**
     * File names of icons that loadButtonIcon loaded successfully, kept so releaseIcons2 can
     * return each one to IconCache when the page closes.
     */
    private Vector loadedIconNames2 = new Vector();

    /**
     * Unit codes offered by the units combo; a combo index maps to the code at the same position,
     * which is how itemStateChanged and selectLengthUnit translate between index and code.
     */
    private static final int lengthUnitCodes[] = Constants.LENGTHUNITS_LIST;
    /**
     * Profile section and keys under which saveSnapProfile and createZoomPanel read the per-set
     * snap flags and the two check boxes, and under which saveProfileValues writes them back.
     */
    private static final String PROFILE_SECTION = "EcadMeasure";
    private static final String NET_SET1_KEY = "NetSet1";
    private static final String PIN_SET1_KEY = "PinSet1";
    private static final String VIA_SET1_KEY = "ViaSet1";
    private static final String TRACE_SET1_KEY = "TraceSet1";
    private static final String NET_SET2_KEY = "NetSet2";
    private static final String PIN_SET2_KEY = "PinSet2";
    private static final String VIA_SET2_KEY = "ViaSet2";
    private static final String TRACE_SET2_KEY = "TraceSet2";
    private static final String ZOOM_TO_RESULT_KEY = "ZOOMTORESULT";
    private static final String ACROSS_LAYERS_KEY = "MINDIST_ACROSSLAYERS";

    /**
     * Entity type names indexed like the snap flag arrays (0 net, 1 pin, 2 via, 3 trace); filled
     * at the end of buildLayout, and getSelectedSnapTypes looks names up by those indices.
     */
    private String[] entityTypeNames = null;

    /**
     * Column width given to each read-only result field.
     */
    static final int COLUMN_COUNT = 8;

    // results
    private double totalDistance;
    /**
     * Read-only fields that show the calibrated, formatted results; they show "0" after a reset.
     */
    private CTextField distanceField;
    private CTextField deltaXField;
    private CTextField deltaYField;
    private CTextField manhattanField;
    /**
     * Unit selector whose indices follow lengthUnitCodes.
     */
    private CComboBox unitsCombo;
    /**
     * Snap-mode toggle buttons whose selected state mirrors the flags of the active set;
     * actionPerformed keeps net exclusive of the other three.
     */
    private CButton netButton;
    private CButton traceButton;
    private CButton viaButton2;
    private CButton pinButton2;
    private CButton clearButton;
    private CButton computeButton;
    /**
     * Buttons that switch activeSet; the active one gets arrowIcon and selectedBorder, the other
     * gets arrowIconOff and unselectedBorder.
     */
    private CButton firstSetButton;
    private CButton secondSetButton;
    private CIcon arrowIconOff = null;
    private CIcon arrowIcon = null;
    private CCheckBox zoomToResultCheck;
    private CCheckBox acrossLayersCheck;
    /**
     * The raised bevel marks the active set's button; the etched border below marks the inactive
     * one.
     */
    private CBevelBorder selectedBorder = GUIFactory.createBevelBorder(
                        1, Color.white, Color.lightGray,
                        Color.black, Color.darkGray);
    private CEtchedBorder unselectedBorder = GUIFactory.createEtchedBorder();
    /**
     * Absolute axis differences, together with totalDistance, held in the current display units
     * before calibration; rescaleLength scales all three by the same factor.
     */
    private double deltaX;
    private double deltaY;

    /**
     * Entities picked for each set, in click order and without duplicates; selectHit changes
     * whichever one isEcadFile returns for activeSet.
     */
    private Vector firstSetEntities = new Vector();
    private Vector secondSetEntities = new Vector();
    /**
     * Snap flags per set in the order net, pin, via, trace, with only net on by default; each set
     * keeps its own flags, so switching sets restores that set's button states.
     */
    private boolean[] firstSetFlags = {true, false, false, false};
    private boolean[] secondSetFlags = {true, false, false, false};

    /**
     * Set that clicks add to and whose flags and color are in use.
     */
    private int activeSet = FIRST_SET;
    /**
     * Created lazily by usesSnapping, so every caller gets the same instance.
     */
    private EcadMouseListener mouseListener = null;

    /**
     * World-coordinate end points of the last computed minimum distance; the line is drawn only
     * while both are non-null, and every change to a set clears them.
     */
    private PAN_CtlPoint firstPoint = null;
    private PAN_CtlPoint secondPoint = null;

    // colors
    private Color firstSetColor;
    /**
     * Highlight colors of the two sets, loaded from EcadConfiguration by refreshSnapState.
     */
    private Color secondSetColor;

    /**
     * Snap hits whose entity selectHit could not yet resolve; they are retried on model event type
     * 3 and dropped on any button action.
     */
    private Vector pendingHits = new Vector();

    /** stroke used for drawing the measured lines */
    private CBasicStroke measureStroke = Graphics2DFactory.createBasicStroke(4.0f);

    /**
     * Unit code in which the stored results are expressed; it starts at 1 and is replaced by the
     * profile value when the units combo is built.
     */
    private int currentUnits = 1;


    /**
     * Creates the page.
     * @param parent window that owns this one
     */
    public MinimumDistancePage(VueBasicDialog parent)
    {
        // buildLayout runs right after the base constructor, so every widget field is set once the
        // page exists.
        super(parent);
        buildLayout();
    }

    /** Loads the colors of the two sets from the ECAD configuration. */
    private void refreshSnapState()
    {
        // A new configuration is bound to the current profile on every call, so a reload triggered
        // by view event 3040 picks up colors changed elsewhere.
        EcadConfiguration config = new EcadConfiguration();
        config.setProfile(getVueBean().getProfile());
        firstSetColor = new Color(config.getFirstSetColor());
        secondSetColor = new Color(config.getSecondSetColor());
    }

    /** Returns the mouse listener that picks entities for the sets. */
    public MouseListener usesSnapping()
    {
        // The listener is built on first request and then reused, so adding and later removing it
        // refer to the same object.
        if (mouseListener == null)
        {
            mouseListener = new EcadMouseListener();
        }
        return mouseListener;
    }

    /** Builds the layout of the page. */
    @Override
    protected void buildLayout()
    {
        // The snap panel is built first; besides creating widgets it reads the snap flags from the
        // profile and applies the first set's flags to the snap buttons.
        CPanel snapPanel = saveSnapProfile();
        // Building the results panel also creates the units combo and the zoom check box, which
        // later handlers use directly.
        CPanel resultsPanel = createResultsPanel();
        CPanel root = getRootPanel();
        root.setLayout(new StackLayout(1, 3, 5, 5));
        root.setBorder(null);
        root.add((Component) snapPanel);
        root.add((Component) resultsPanel);

        // first set is active, load the set colors
        activeSet = FIRST_SET;
        // Colors are loaded before any entity can be highlighted, because selectHit and
        // setSetHighlight pass them to the highlight.
        refreshSnapState();
        // The collaboration listener is registered only when a session is already active at build
        // time; setMeasuring(false) removes it under the same test.
        if (applyGeometryDefaults())
            getFrame2().getClbEventBroadcaster().addCollaborationEventListener(this);
        
        // fill snap type array
        entityTypeNames = new String[] {"Net", "Pin", "Via",
            (getController3().getEntityDefinition("Trace Segment") != null) ?
                "Trace Segment" : "Trace"};
    }

    /** Returns a panel used to set the viewer zoom preference. */
    protected CPanel createZoomPanel()
    {
        // Places the zoom-to-result check box at the trailing edge, disables it when
        // applySnapSettings reports a locked view for this user, and preselects it from the
        // profile with a default of off.
        CPanel panel = GUIFactory.createPanel(new BorderLayout());
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 0, 5)));
        zoomToResultCheck = createCheckBox("ECAD_ZOOMTORESULT");
        zoomToResultCheck.setEnabled(!applySnapSettings());
        // The section is given as the literal "EcadMeasure", the same value as PROFILE_SECTION, so
        // saveProfileValues writes back to the key read here.
        boolean zoom = getVueBean().getProfile().getBoolean("EcadMeasure",
                                                            ZOOM_TO_RESULT_KEY,
                                                            false);
        zoomToResultCheck.setSelected(zoom);
        panel.add((Component) zoomToResultCheck, BorderLayout.AFTER_LINE_ENDS);
        return panel;
    }
    
    /** Is the view locked by a collaboration session this user does not control? */
    private boolean applySnapSettings()
    {
        // Returns true only when a collaboration bean exists, a session is running, this user is
        // not the controller and the view is locked; with no bean or no session it returns false.
        CollaborationBean localCbean = getVueBean().getCollaborationBean();
        if ((localCbean != null) && localCbean.isInSession())
        {
            boolean isController = localCbean.isController();
            boolean viewLocked = localCbean.isViewLocked();
            if (!isController && viewLocked)
                return true;
        }
        return false;
    }
    
    /** Is a collaboration session active? */
    private boolean applyGeometryDefaults()
    {
        // Returns true exactly when a collaboration bean exists and reports an active session.
        CollaborationBean localCbean = getVueBean().getCollaborationBean();
        if ((localCbean != null) && localCbean.isInSession())
        {
            return true;
        }
        return false;
    }

    private CPanel saveSnapProfile()
    {
        // Builds the upper half of the page: the set selector next to the clear button, then the
        // snap-mode buttons beside the across-layers check and the compute button. It also reads
        // the per-set snap flags from the profile and applies the first set's flags to the buttons
        // before returning.
        CPanel snapPanel = GUIFactory.createPanel(
                              new StackLayout(1, 3, 0, 0));
        snapPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 0, 5, 0)));

        // clear button
        CPanel clearPanel = GUIFactory.createPanel(
                              new StackLayout(1, 5, 0, 0));
        clearPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
        // The clear button empties only the set that is active when it is pressed.
        clearButton = GUIFactory.createButton(Resources.loadDialogString("CLEAR_SET"));
        clearButton.addActionListener(this);
        clearPanel.add((Component) clearButton);

        // selections
        CPanel selectionsPanel = GUIFactory.createPanel(
                              new StackLayout(2, 3, 0, 0));
        selectionsPanel.setBorder(
                    GUIFactory.createTitledBorder(getResource2("ECAD_MINIMUM_DISTANCE_SELECTIONS")));
        selectionsPanel.add((Component) createSetSelectorPanel());
        selectionsPanel.add((Component) clearPanel);

        snapPanel.add((Component) selectionsPanel);

        // modes and "compute" button
        CPanel  modesPanel = GUIFactory.createPanel(
                                new StackLayout(2, 3, 0, 0));
        modesPanel.setBorder(null);
        CPanel  modesPanel2 = GUIFactory.createPanel(
                                new StackLayout(1, 5, 0, 0));
        modesPanel2.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));

        // The across-layers check starts from the profile value, default off; when it is checked,
        // compute switches the layer test off.
        acrossLayersCheck = createCheckBox("ECAD_MINIMUM_DISTANCE_ACROSSLAYERS");
        Profile appProfile = getVueBean().getProfile();
        boolean value = appProfile.getBoolean(PROFILE_SECTION, ACROSS_LAYERS_KEY,
                                            false);
        acrossLayersCheck.setSelected(value);
        modesPanel2.add((Component) acrossLayersCheck);

        // Compute stays disabled until both sets hold at least one entity; selectHit and clearSet
        // keep that rule.
        computeButton = GUIFactory.createButton(Resources.getText(Resources.loadDialogString("COMPUTE")));
        computeButton.addActionListener(this);
        computeButton.setEnabled(false);
        modesPanel2.add((Component) computeButton);

        // releaseIcons has to run before the flags are applied below, since updateSnapButtons uses
        // the buttons it creates.
        modesPanel.add((Component) releaseIcons());
        modesPanel.add((Component) modesPanel2);

        snapPanel.add((Component) modesPanel);

        // read profile values
        firstSetFlags[0] = appProfile.getBoolean(PROFILE_SECTION,
                                                 NET_SET1_KEY, firstSetFlags[0]);
        // Each flag falls back to its field default when the key is missing, so a fresh profile
        // gives net-only snapping for both sets.
        firstSetFlags[1] = appProfile.getBoolean(PROFILE_SECTION,
                                                 PIN_SET1_KEY, firstSetFlags[1]);
        firstSetFlags[2] = appProfile.getBoolean(PROFILE_SECTION,
                                                 VIA_SET1_KEY, firstSetFlags[2]);
        firstSetFlags[3] = appProfile.getBoolean(PROFILE_SECTION,
                                                 TRACE_SET1_KEY, firstSetFlags[3]);
        secondSetFlags[0] = appProfile.getBoolean(PROFILE_SECTION,
                                                  NET_SET2_KEY, secondSetFlags[0]);
        secondSetFlags[1] = appProfile.getBoolean(PROFILE_SECTION,
                                                  PIN_SET2_KEY, secondSetFlags[1]);
        secondSetFlags[2] = appProfile.getBoolean(PROFILE_SECTION,
                                                  VIA_SET2_KEY, secondSetFlags[2]);
        secondSetFlags[3] = appProfile.getBoolean(PROFILE_SECTION,
                                                  TRACE_SET2_KEY, secondSetFlags[3]);
        // The first set's flags are shown because activeSet starts as FIRST_SET.
        updateSnapButtons(FIRST_SET);
        return snapPanel;
    }

    /** Returns a panel with the snap selection buttons. */
    private CPanel releaseIcons()
    {
        // create buttons
        netButton = createSnapButton("ECAD_MINIMUM_DISTANCE_NET");
        // All four snap buttons share this page as their action listener; actionPerformed tells
        // them apart by identity.
        traceButton = createSnapButton("ECAD_MINIMUM_DISTANCE_TRACE");
        viaButton2 = createSnapButton("ECAD_MINIMUM_DISTANCE_VIA");
        pinButton2 = createSnapButton("ECAD_MINIMUM_DISTANCE_PIN");

        // box of buttons
        CPanel leftPanel = GUIFactory.createPanel(new GridBagLayout());
        leftPanel.setBorder(null);
        // One constraints object is reused; GridBagLayout copies the constraints on each add, so
        // changes made after an add affect only later adds.
        GridBagConstraints leftGbc = new GridBagConstraints();
        leftGbc.gridx = 0;
        leftGbc.gridy = 0;
        leftGbc.weightx = 1;
        leftGbc.insets.left = 5;
        leftGbc.insets.right = 10;
        leftGbc.insets.bottom = 3;
        leftPanel.add((Component) netButton, leftGbc);
        leftGbc.gridx = 1;
        leftGbc.insets.right = 3;
        leftGbc.insets.left = 5;
        leftPanel.add((Component) pinButton2, leftGbc);
        leftGbc.gridx = 2;
        leftGbc.insets.right = 3;
        leftGbc.insets.left = 5;
        leftPanel.add((Component) viaButton2, leftGbc);
        // -1 is GridBagConstraints.RELATIVE, which places the trace button right after the
        // previously added component in the row.
        leftGbc.gridx = -1;
        leftGbc.insets.right = 3;
        leftGbc.insets.left = 5;
        leftPanel.add((Component) traceButton, leftGbc);
        // The button row is wrapped in a panel titled with the snapping-mode resource.
        CPanel cp = GUIFactory.createPanel(new GridBagLayout());
        cp.setBorder(GUIFactory.createTitledBorder(getResource2("ECAD_SNAPPING_MODE")));
        leftGbc.gridx = 0;
        leftGbc.gridy = 0;
        leftGbc.weightx = 0;
        cp.add((Component) leftPanel, leftGbc);
        leftGbc.gridx = 1;
        leftGbc.insets.right = 5;
        leftGbc.anchor = GridBagConstraints.EAST;
        leftGbc.weightx = 1;
        return cp;
    }

    /** Returns a snap selection button associated with the specified resource. */
    private CButton createSnapButton(String resourceName)
    {
        // The icon may be null when the resource's file cannot be loaded, and the tooltip is set
        // only when the resource supplies one.
        CButton button = GUIFactory.createButton();
        Object[] disabledIcon = loadButtonIcon(resourceName);
        button.setIcon((CIcon) disabledIcon[0]);
        if (disabledIcon[1] != null)
            button.setToolTipText((String) disabledIcon[1]);
        button.addActionListener(this);
        // Fixed 25x25 size; the button starts deselected and updateSnapButtons later applies the
        // stored flag.
        button.setPreferredSize(new Dimension(25, 25));
        setButtonSelected(button, false);
        return button;
    }

    /**
     * Creates a panel with the buttons that select the first or second sets.
     * @return container for the buttons
     */
    private CPanel createSetSelectorPanel()
    {
        // Each set gets a 25x25 button and a label; the first starts with the selected border and
        // the active arrow, matching the initial activeSet.
        CPanel panel1 = GUIFactory.createPanel(new StackLayout(
                         2, 3, 0, 0));
        panel1.setBorder(null);
        firstSetButton = GUIFactory.createButton();
        firstSetButton.setBorder(selectedBorder);
        firstSetButton.setPreferredSize(new Dimension(25, 25));
        CLabel setLabel = GUIFactory.createLabel(
                            getResource2("ECAD_MINIMUM_DISTANCE_FIRSTSET"));
        arrowIcon = IconCache.loadIcon(getResource2("DIST_ARROW_ICON"));
        // When the icon cannot be loaded the button falls back to a text label.
        if (arrowIcon != null)
        {
            firstSetButton.setIcon(arrowIcon);
        }
        else
        {  // if icon is not available then use text
            firstSetButton.setText(Resources.loadDialogString("FROM"));
        }
        firstSetButton.addActionListener(this);
        panel1.add((Component) firstSetButton);
        panel1.add((Component) setLabel);
        CPanel panel2 = GUIFactory.createPanel(new StackLayout(
                         2, 3, 0, 0));
        panel2.setBorder(null);
        secondSetButton = GUIFactory.createButton();
        secondSetButton.setBorder(unselectedBorder);
        secondSetButton.setPreferredSize(new Dimension(25, 25));
        CLabel secondSetLabel = GUIFactory.createLabel(
                            getResource2("ECAD_MINIMUM_DISTANCE_SECONDSET"));
        arrowIconOff = IconCache.loadIcon(getResource2("DIST_ARROW_ICON_OFF"));
        if (arrowIconOff != null)
        {
            secondSetButton.setIcon(arrowIconOff);
        }
        else
        {  // if icon is not available then use text
            secondSetButton.setText(Resources.loadDialogString("TO"));
        }
        secondSetButton.addActionListener(this);
        panel2.add((Component) secondSetButton);
        panel2.add((Component) secondSetLabel);
        CPanel panel = GUIFactory.createPanel(new StackLayout(
                         3, 3, 0, 0));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 5, 0)));
        panel.add((Component) panel1);
        panel.add((Component) panel2);
        return panel;
    }

    /** Stores the settings in the profile. */
    private void saveProfileValues()
    {
        // Writes every snap key read during construction plus both check-box states, so the next
        // page opened starts with these choices; needs zoomToResultCheck and acrossLayersCheck to
        // exist already.
        Profile appProfile = getVueBean().getProfile();
        appProfile.addBoolean(PROFILE_SECTION, NET_SET1_KEY, firstSetFlags[0]);
        appProfile.addBoolean(PROFILE_SECTION, PIN_SET1_KEY, firstSetFlags[1]);
        appProfile.addBoolean(PROFILE_SECTION, VIA_SET1_KEY, firstSetFlags[2]);
        appProfile.addBoolean(PROFILE_SECTION, TRACE_SET1_KEY, firstSetFlags[3]);
        appProfile.addBoolean(PROFILE_SECTION, NET_SET2_KEY, secondSetFlags[0]);
        appProfile.addBoolean(PROFILE_SECTION, PIN_SET2_KEY, secondSetFlags[1]);
        appProfile.addBoolean(PROFILE_SECTION, VIA_SET2_KEY, secondSetFlags[2]);
        appProfile.addBoolean(PROFILE_SECTION, TRACE_SET2_KEY, secondSetFlags[3]);
        appProfile.addBoolean(PROFILE_SECTION, ZOOM_TO_RESULT_KEY,
                              zoomToResultCheck.isSelected());
        appProfile.addBoolean(PROFILE_SECTION, ACROSS_LAYERS_KEY,
                               acrossLayersCheck.isSelected());
    }

    /**
     * Updates the snap selections.
     * @param setNum the index of the set whose buttons we want to update
     */
    private void updateSnapButtons(int setNum)
    {
        // Pushes the chosen set's flags onto the buttons in the fixed order net, pin, via, trace;
        // any value other than FIRST_SET selects the second set.
        boolean[] flags = (setNum == FIRST_SET) ? firstSetFlags : secondSetFlags;
        setButtonSelected(netButton, flags[0]);
        setButtonSelected(pinButton2, flags[1]);
        setButtonSelected(viaButton2, flags[2]);
        setButtonSelected(traceButton, flags[3]);
    }

    /**
     * Reads a dialog resource made of parts: the first part is skipped, the second names the icon
     * file and the third is the tooltip. Returns the pair {icon, tooltip}, either of which may be
     * null; only names of icons that actually loaded are recorded for release.
     */
    private final Object[] loadButtonIcon(String iconName)
    {
        // get icon name and tooltip from resource file
        CIcon icon;
        StringBuffer buf = Resources.loadDialogStringBuffer(iconName);
        Resources.nextPart(buf); // skip first part
        String iconFileName = Resources.nextPart(buf);
        icon = IconCache.loadIcon(iconFileName);
        if (icon != null)
            loadedIconNames2.addElement(iconFileName);
        String tooltip = Resources.nextPart(buf); 
        return new Object[] {icon, tooltip};
    }    

    private void releaseIcons2()
    {   // release icons
        // Releases each recorded icon once and then empties the list, so a second call releases
        // nothing.
        Enumeration enu = loadedIconNames2.elements();
        while (enu.hasMoreElements())
        {
            String iconFileName = (String)enu.nextElement();
            IconCache.releaseIcon(iconFileName);
        }
        loadedIconNames2.removeAllElements();
    }

    // store the snapping selection in UI
    private void storeSnapSelection()
    {
        // Copies the button states back into the active set's flags after a toggle; apart from the
        // profile read at construction this is the only place flags change, so saveProfileValues
        // stores each set's last choices.
        boolean[] flags = (activeSet == FIRST_SET) ?
                                            firstSetFlags : secondSetFlags;
        flags[0] = netButton.isSelected();
        flags[1] = pinButton2.isSelected();
        flags[2] = viaButton2.isSelected();
        flags[3] = traceButton.isSelected();
    }

    /** buildPage must be overridden instead. */
    @Override
    protected CPanel buildContentPanel()
    {
        // Always throws; this page builds its content in buildLayout, which the constructor calls.
        throw new IllegalArgumentException("Not implemented, buildPage()" +
            " is overriden instead");
    }

    /** creates the portion where distances are shown */
    private CPanel createResultsPanel()
    {
        // Five-pixel margin shared by the result rows.
        Insets zeroInsets = new Insets(5, 5, 5, 5);
        distanceField = GUIFactory.createTextField();
        distanceField.setColumns(COLUMN_COUNT);
        distanceField.setEditable(false);
        // Creating the combo also sets currentUnits from the profile.
        unitsCombo = getSelectPrompt();
        // distance, units
        CPanel distancePanel = GUIFactory.createPanel(new BorderLayout());
        distancePanel.setBorder(null);
        distancePanel.add((Component) createLabel("UNITS_"), BorderLayout.BEFORE_LINE_BEGINS);
        distancePanel.add((Component) unitsCombo, BorderLayout.AFTER_LINE_ENDS);
        CPanel distancePanel2 = GUIFactory.createPanel(new BorderLayout());
        distancePanel2.setBorder(GUIFactory.createEmptyBorder(zeroInsets));
        distancePanel2.add((Component) distanceField, BorderLayout.BEFORE_LINE_BEGINS);
        distancePanel2.add((Component) distancePanel, BorderLayout.AFTER_LINE_ENDS);
        // delta X
        CPanel xPanel = GUIFactory.createPanel(new BorderLayout());
        xPanel.setBorder(null);
        CLabel deltaXLabel = GUIFactory.createLabel(getResource2("ECAD_DELTA_X"));
        deltaXField = GUIFactory.createTextField();
        deltaXField.setColumns(COLUMN_COUNT);
        deltaXField.setEditable(false);
        xPanel.add((Component) deltaXLabel, BorderLayout.BEFORE_FIRST_LINE);
        xPanel.add((Component) deltaXField, BorderLayout.AFTER_LAST_LINE);
        // delta Y
        CPanel yPanel = GUIFactory.createPanel(new BorderLayout());
        yPanel.setBorder(null);
        CLabel deltaYLabel = GUIFactory.createLabel(getResource2("ECAD_DELTA_Y"));
        deltaYField = GUIFactory.createTextField();
        deltaYField.setColumns(COLUMN_COUNT);
        deltaYField.setEditable(false);
        yPanel.add((Component) deltaYLabel, BorderLayout.BEFORE_FIRST_LINE);
        yPanel.add((Component) deltaYField, BorderLayout.AFTER_LAST_LINE);
        // delta values
        CPanel deltaPanel = GUIFactory.createPanel(new BorderLayout());
        deltaPanel.setBorder(GUIFactory.createEmptyBorder(zeroInsets));
        deltaPanel.add((Component) xPanel, BorderLayout.BEFORE_LINE_BEGINS);
        deltaPanel.add((Component) yPanel, BorderLayout.AFTER_LINE_ENDS);
        // manhattan distance
        CPanel manhattanPanel = GUIFactory.createPanel(new BorderLayout());
        manhattanPanel.setBorder(GUIFactory.createEmptyBorder(zeroInsets));
        CLabel manhattanLabel = GUIFactory.createLabel(getResource2(
                                               "ECAD_MANHATTAN_DISTANCE"));
        manhattanField = GUIFactory.createTextField();
        manhattanField.setColumns(COLUMN_COUNT);
        manhattanField.setEditable(false);
        manhattanPanel.add((Component) manhattanLabel, BorderLayout.BEFORE_FIRST_LINE);
        manhattanPanel.add((Component) manhattanField, BorderLayout.CENTER);

        CPanel optionsPanel =
                   GUIFactory.createPanel(new StackLayout(
                            2, 3, 0, 0));
        optionsPanel.setBorder(null);

        // The zoom check box is created inside createZoomPanel, so it exists only once this panel
        // has been built.
        CPanel zoomPanel = createZoomPanel();
        optionsPanel.add((Component) manhattanPanel);
        optionsPanel.add((Component) zoomPanel);

        // result panel
        CPanel distanceResultsPanel =
                   GUIFactory.createPanel(new StackLayout(
                          1, 3, 0, 0));
        distanceResultsPanel.setBorder(
                     GUIFactory.createTitledBorder(
                                      getResource2("MEASURED_MINDISTANCE")));
        distanceResultsPanel.add((Component) distancePanel2);
        distanceResultsPanel.add((Component) deltaPanel);
        distanceResultsPanel.add((Component) optionsPanel);
        return distanceResultsPanel;
    }

    /** sets the distance values to 0 */
    private void resetMeasurements()
    {
        // Clearing both points stops onViewEvent from drawing the previous line; the fields show
        // "0" until the next compute.
        firstPoint = null;
        secondPoint = null;
        totalDistance = 0;
        deltaX = 0;
        deltaY = 0;
        clearResultFields();
    }

    /** clears text fields in the "Measurement" portion */
    private void clearResultFields()
    {
        // Only the displayed text is reset here; the stored totals are cleared by
        // resetMeasurements.
        distanceField.setText("0");
        deltaXField.setText("0");
        deltaYField.setText("0");
        manhattanField.setText("0");
    }

    /**
     * Updates the Measurement display with the calculated values.
     */
    private void updateResultFields()
    {
        // distance
        String tempString = formatValue(applyCalibration(totalDistance));
        // Calibration is applied only for display, so stored values stay uncalibrated and
        // rescaling never compounds it; setting the caret to 0 keeps the start of a long number
        // visible.
        distanceField.setText(tempString);
        distanceField.setCaretPosition(0);
        // delta x
        tempString = formatValue(applyCalibration(deltaX));
        deltaXField.setText(tempString);
        deltaXField.setCaretPosition(0);
        // delta y
        tempString = formatValue(applyCalibration(deltaY));
        deltaYField.setText(tempString);
        deltaYField.setCaretPosition(0);
        // manhattan distance
        tempString = formatValue(applyCalibration(deltaX + deltaY));
        // The Manhattan value is the sum of the two absolute deltas: for deltas 3 and 4 it shows 7
        // while the distance shows 5, each multiplied by the calibration.
        manhattanField.setText(tempString);
        manhattanField.setCaretPosition(0);
    }

    /**
     * Rescales the distance results and updates the display.
     * @param factor the rescaling factor
     */
    @Override
    public void rescaleLength(double factor)
    {
        // All three stored values are multiplied by the same factor and the fields redisplayed;
        // with factor 2 a distance of 5 becomes 10. The drawn points stay unchanged because they
        // are in world coordinates.
        totalDistance *= factor;
        deltaX *= factor;
        deltaY *= factor;
        updateResultFields();
    }

    /**
     * Returns the combo-box that lists the measurement units.
     * @return the combo box
     */
    protected CComboBox getSelectPrompt()
    {
        // Lists one entry per code in lengthUnitCodes, each labelled by Units.getUnitString, and
        // preselects the code stored under Options/MEASUREMENTUNITS with a default of 1; if codes
        // repeat, the last match wins. Three rows show before scrolling.
        CComboBox combo = GUIFactory.createComboBox();
        combo.setMaximumRowCount(3);

        int numItems = 0;
        int unitsSet = 0;
        if (getVueBean().getFileInfo().getInsertion().units == 65535)
        {
            unitsSet = 1;
        }
        int bestMU = getProfile3().getInteger(
              "Options", "MEASUREMENTUNITS",
              1);

        for (int i = 0; i < lengthUnitCodes.length; i++)
        {
            combo.addItem(Units.getUnitString(1,
                                lengthUnitCodes[i], getUnits()));
            if (lengthUnitCodes[i] == bestMU)
            {
                numItems = i;
            }
        }
        combo.setSelectedIndex(numItems);
        // currentUnits takes the profile value so later unit changes compute their ratio from it.
        currentUnits = bestMU;
        combo.setEditable(false);
        combo.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // The listener is added last, so the preselection above does not trigger a rescale.
        combo.addItemListener(this);
        return combo;
    }

    /**
     * Returns the measurement units currently selected.
     * @return the measurement units
     */
    public int isEcadHidden()
    {
        // Returns currentUnits, the unit code the results are expressed in.
        return currentUnits;
    }

    /**
     * Sets the current measurement unit.
     * @param unit the measurement unit
     */
    @Override
    public void selectLengthUnit(int unit)
    {
        // Does nothing when the code is absent from lengthUnitCodes. Otherwise it selects the
        // matching entry and calls itemStateChanged directly, which rescales from the old unit and
        // records the new one before this method returns.
        for (int i = 0; i < lengthUnitCodes.length; i++)
        {
            if (lengthUnitCodes[i] == unit)
            {
                unitsCombo.setSelectedIndex(i);
                itemStateChanged(null);
                currentUnits = unit;
                return;
            }
        }
    }

    /**
     * Called when the units change in the combo.
     * @param e the item event
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        // The event argument is never read, so null is accepted; the new unit comes from the combo
        // index. Returning when the unit is unchanged keeps repeated notifications from rescaling
        // twice.
        int newUnit = lengthUnitCodes[unitsCombo.getSelectedIndex()];
        if (newUnit == currentUnits)
            return;
        int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;
        // The ratio converts stored values from the old unit to the new one: if the factor is 1000
        // for the new unit and 1 for the old, a distance of 2.5 becomes 2500.
        double ratio = Util.getConversionFactor(newUnit, dpi, getUnits()) /
                       Util.getConversionFactor(currentUnits, dpi, getUnits());
        rescaleLength(ratio);
        // The choice is saved in the Options section, so getSelectPrompt preselects it next time.
        getProfile3().addInteger("Options", "MEASUREMENTUNITS",
                                  newUnit);
        currentUnits = newUnit;
    }

    /** Returns the flags for the active set. */
    private boolean[] getActiveFlags()
    {
        // Any value other than FIRST_SET selects the second set's flags.
        return activeSet == FIRST_SET ? firstSetFlags : secondSetFlags;
    }

    /** Is the "Net" snap mode selected? */
    private boolean isNetSnapMode()
    {
        // Reads the button rather than the flags; the two agree because every snap toggle calls
        // storeSnapSelection and every set switch calls updateSnapButtons.
        return netButton.isSelected();
    }

    /** Returns the entity types that are capable of having nets. */
    private String[] getNetEntityTypes()
    {
        // build array first
        final Vector names = new Vector();
        // The enumerator only collects: each definition the controller passes to nextDefinition
        // contributes its type when it defines a "Net" attribute, while getNumTypes and getType
        // just return -1 and null.
        Vue2DEntityDefinitionEnumerator defEnum = new Vue2DEntityDefinitionEnumerator() {
            @Override
            public int getNumTypes() { return -1; }

            @Override
            public String getType(int whichType) {
                return null;
            }

            @Override
            public void nextDefinition(Vue2DEntityDefinition defi) {
                if (defi.isAttributeDefined("Net"))
                {
                    names.addElement(defi.getType());
                }
            }
        };
        // Result order follows the controller's enumeration; an empty array makes onSnapClick
        // return without snapping.
        getController3().enumEntityDefinitions(defEnum);
        String[] netTypeNames = new String[names.size()];
        names.copyInto(netTypeNames);
        return netTypeNames;
    }

    /** Returns the set of selected entity type names. */
    private String[] getSelectedSnapTypes()
    {
        // Maps each set flag of the active set to the name at the same index; flags {false, true,
        // false, true} give {"Pin", trace name}.
        boolean[] flags = getActiveFlags();
        Vector names = new Vector();
        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i])
            {
                names.addElement(entityTypeNames[i]);
            }
        }
        String[] selectedNames = new String[names.size()];
        names.copyInto(selectedNames);
        return selectedNames;
    }

    private void zoomToDistance(Vec2DMinimumDistance result)
    {
        // The range spans the two result points; its size and orientation drive the two cases
        // below.
        PAN_CtlRange range = new PAN_CtlRange(result.getSecondPoint(),
                                              result.getFirstPoint());

        // Points are identical so we should pan
        if (result.getMinimumDistance() == 0.0)
        {
            // A zero distance gives a degenerate range, so the view becomes the point widened on
            // every side by 1.5% of the page size; on a page 1000 wide that adds 15 on the left
            // and 15 on the right.
            PAN_CtlRange pageSize = getVueBean().getPageSize();
            double overscanPct = 0.015;

            range.setRange(new PAN_CtlRange(
                                   (range.getMinX() - (pageSize.getWidth() *
                                                       overscanPct)),
                                   (range.getMaxY() + (pageSize.getHeight() *
                                                       overscanPct)),
                                   (range.getMaxX() + (pageSize.getWidth() *
                                                       overscanPct)),
                                   (range.getMinY() - (pageSize.getHeight() *
                                                       overscanPct))));
            getVueBean().setViewExtents(range);
        }
        else if(!range.isEmpty())
        {
            // In this case the range's center becomes the new view center.
            PAN_CtlRange viewExtents = getVueBean().getViewExtents();
            PAN_CtlPoint center = new PAN_CtlPoint((range.getMinX() + range.getMaxX()) / 2.0,
                                                   (range.getMinY() + range.getMaxY()) / 2.0);
            double w, h;
            w = range.getWidth();
            h = range.getHeight();
            // A purely horizontal or vertical result has zero size on one axis; borrowing the
            // other axis keeps the ratios below finite, so a 0 x 8 range is treated as 8 x 8.
            if (Math.abs(w) < 1e-6)
                w = h;
            else if (Math.abs(h) < 1e-6)
                h = w;
            double w2 = viewExtents.getWidth();
            double h2 = viewExtents.getHeight();
            boolean zoomFlag = true;
            double corAmount = 4.0d;
            // deltaW and deltaH say how many times larger the current view is than the distance on
            // each axis.
            double deltaW = w2 / w;
            double deltaH = h2 / h;
            // The current view size is kept when at least one axis ratio lies in [1, 4]; a 30 x 20
            // view against a 10 x 5 distance gives 3 and 4, so the view only pans.
            if (!((deltaW >= 1.0d) && (deltaW <= corAmount)) &&
                !((deltaH >= 1.0d) && (deltaH <= corAmount)))
            {
                zoomFlag = false;
            }
            if (zoomFlag)
            {   // distance fits the current view size, keep it and center on the distance
                range.setRange(new PAN_CtlRange(center.getX() - w2 / 2.0,
                                                center.getY() + h2 / 2.0,
                                                center.getX() + w2 / 2.0,
                                                center.getY() - h2 / 2.0));
            }
            else
            {   // otherwise show the distance widened by the correction amount
                // A 100 x 100 view against a 10 x 5 distance gives ratios 10 and 20, both outside
                // the band, so the new view is 40 x 20 around the center.
                range.setRange(new PAN_CtlRange(center.getX() - (w / 2.0) * corAmount,
                                                center.getY() + (h / 2.0) * corAmount,
                                                center.getX() + (w / 2.0) * corAmount,
                                                center.getY() - (h / 2.0) * corAmount));
            }
            PAN_CtlRange pageSize = getVueBean().getPageSize();
            // When the product of the signed widths (or heights) is negative, the computed range
            // runs opposite to the page on that axis, so the axis is swapped to keep the page's
            // orientation.
            if ((pageSize.width() * range.width()) < 0)
                range.swapX();
            if ((pageSize.height() * range.height()) < 0)
                range.swapY();
            getVueBean().setViewExtents(range);
        }
    }

    /**
     * Shows a result minimum distance.
     * @param result the minimum distance result object resulting
     * from the previous operation on two sets
     */
    protected void showDistance(Vec2DMinimumDistance result)
    {
        // create point objects representing the minimum distance
        firstPoint = result.getFirstPoint();
        // Stores the result points for drawing, derives the displayed numbers from them and
        // repaints so onViewEvent draws the new line.
        secondPoint = result.getSecondPoint();
        computeDeltas(firstPoint, secondPoint);
        getVueBean().getViewer().requestRepaint();
    }

    /**
     * Handles the page commands: 0 computes, 1 closes the page, 2 shows help.
     * @param command the command identifier
     */
    protected void handleCommand(int command)
    {
        // Command 0 sends both sets to the controller and shows the result when one is returned; 1
        // saves the profile, detaches from collaboration events, disposes and releases the icons;
        // 2 opens help; other values are ignored.
        switch (command)
        {
            case 0:
            {
                Vec2DMinimumDistance minDistance = new Vec2DMinimumDistance();
                // first note the two sets, as a group of keys
                for (int i = 0; i < firstSetEntities.size(); ++i)
                {
                    Vue2DEntity entity = (Vue2DEntity)
                                          firstSetEntities.elementAt(i);
                    minDistance.addEntityToFirstSet(entity.getType(),
                                                    entity.getName());
                }
                for (int i = 0; i < secondSetEntities.size(); ++i)
                {
                    Vue2DEntity entity = (Vue2DEntity)
                                          secondSetEntities.elementAt(i);
                    minDistance.addEntityToSecondSet(entity.getType(),
                                                     entity.getName());
                }

                // now ask Vue for the minimum distance
                Vec2DMinimumDistance result = getController3().getMinimumDistance(minDistance);
                // A null result or a distance of -1 counts as no result, and nothing on the page
                // changes.
                if ((result != null) && (result.getMinimumDistance() != -1))
                {
                    if(zoomToResultCheck.isSelected())
                    {
                        zoomToDistance(result);
                    }
                    showDistance(result);
                }
                break;
            }

            case 1:
                // dispose runs setMeasuring(false), which clears both sets and their highlights;
                // releaseIcons2 runs after it.
                saveProfileValues();
                getFrame2().getClbEventBroadcaster().removeCollaborationEventListener(this);
                dispose();
                releaseIcons2();
                break;

            case 2:
                getFrame2().help();
                break;

            default:
                break;
        }
    }

    /** Enforces some options. */
    @Override
    public void onCollaborationEvent(CollaborationEvent event)
    {
        // Events 6, 11 and 13 recompute from the session state whether the zoom check is allowed,
        // event 7 re-enables it, and all other events are ignored.
        switch (event.getEvent())
        {
            default:
                break;

            case 6:
            case 11:
            case 13:
                zoomToResultCheck.setEnabled(!applySnapSettings());
                break;

            case 7:
                zoomToResultCheck.setEnabled(true);
                break;
        }
    }

    /** Sets the highlight color of the given set. */
    private void setHighlightColor(Vue2DHighlight highlight,
                                   Vector set, int color)
    {
        // Recolors only entities that already have a highlight; entities without one are skipped,
        // not added.
        for (int i = 0; i < set.size(); ++i)
        {
            Vec2DShowEntity show =
                        highlight.getHighlight((Vue2DEntity) set.elementAt(i));
            if (show != null)
            {
                show.setColor(color);
            }
        }
    }

    /** Updates the UI. */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Dispatches on the source by identity; every path ends by clearing pendingHits, so a
        // pending snap never carries over a set switch, mode change, clear or compute.
        Object source = e.getSource();
        if (source == firstSetButton)
        {
            // Switching sets changes only activeSet and the buttons; entities already in either
            // set stay where they are.
            activeSet = FIRST_SET;
            firstSetButton.setIcon(arrowIcon);
            secondSetButton.setIcon(arrowIconOff);
            firstSetButton.setBorder(selectedBorder);
            secondSetButton.setBorder(unselectedBorder);
            updateSnapButtons(FIRST_SET);
        }
        else if (source == secondSetButton)
        {
            activeSet = SECOND_SET;
            firstSetButton.setIcon(arrowIconOff);
            secondSetButton.setIcon(arrowIcon);
            firstSetButton.setBorder(unselectedBorder);
            secondSetButton.setBorder(selectedBorder);
            updateSnapButtons(SECOND_SET);
        }
        else if (source == clearButton)
        {
            // Only the active set and its highlights are cleared; the fields are zeroed because a
            // shown distance no longer matches both sets.
            clearSet(activeSet == FIRST_SET ? firstSetEntities : secondSetEntities);
            clearResultFields();
        }
        else if (source == computeButton)
        {
            Vec2DMinimumDistance minDistance = new Vec2DMinimumDistance();
            // The layer test stays on unless across-layers is checked.
            minDistance.setLayerTest(!acrossLayersCheck.isSelected());

            // first note the two sets, as a group of keys
            for (int i = 0; i < firstSetEntities.size(); ++i)
            {
                // Each entity is passed as its type and name, and the controller resolves them on
                // its side.
                Vue2DEntity entity = (Vue2DEntity)
                                      firstSetEntities.elementAt(i);
                minDistance.addEntityToFirstSet(entity.getType(),
                                                entity.getName());
            }
            for (int i = 0; i < secondSetEntities.size(); ++i)
            {
                Vue2DEntity entity = (Vue2DEntity)
                                      secondSetEntities.elementAt(i);
                minDistance.addEntityToSecondSet(entity.getType(),
                                                 entity.getName());
            }

            // now ask Vue for the minimum distance
            Vec2DMinimumDistance result = getController3().getMinimumDistance(minDistance);
            // Any failed compute is reported with the different-physical-layers warning.
            if ((result != null) && (result.getMinimumDistance() != -1))
            {
                if(zoomToResultCheck.isSelected())
                    zoomToDistance(result);
                showDistance(result);
            }
            else
            {
                getDialog().showWarning("MSG_SETS_ON_DIFFERENT_PHYSICALLAYERS", null);
            }
        }
        else if (source == netButton)
        {
            // Net snapping excludes the other modes: toggling it also clears trace, via and pin.
            setButtonSelected(netButton, !netButton.isSelected());
            setButtonSelected(traceButton, false);
            setButtonSelected(viaButton2, false);
            setButtonSelected(pinButton2, false);
            storeSnapSelection();
        }
        else if (source == traceButton)
        {
            // Trace, via and pin can be combined with each other, but each turns net off.
            setButtonSelected(traceButton, !traceButton.isSelected());
            setButtonSelected(netButton, false);
            storeSnapSelection();
        }
        else if (source == viaButton2)
        {
            setButtonSelected(viaButton2, !viaButton2.isSelected());
            setButtonSelected(netButton, false);
            storeSnapSelection();
        }
        else if (source == pinButton2)
        {
            setButtonSelected(pinButton2, !pinButton2.isSelected());
            setButtonSelected(netButton, false);
            storeSnapSelection();
        }
        // drop the hits still waiting to be selected
        pendingHits.removeAllElements();
    }

    /**
     * Returns the active set.
     * @return the active set
     */
    public Vector isEcadFile()
    {
        // Returns the live vector, so selectHit's additions and removals change the set directly.
        switch (activeSet)
        {
            case FIRST_SET:
                return firstSetEntities;
            case SECOND_SET:
                return secondSetEntities;
            default:
                // assume the first set
                return firstSetEntities;
        }
    }

    /**
     * Removes all entries from the given set and their highlighting.
     * @param set the set to clear
     */
    private void clearSet(Vector set)
    {
        // The highlight's remove takes an array, so the set is copied first; an empty set skips
        // the call.
        if (set.size() > 0)
        {
            Vue2DEntity[] entities = new Vue2DEntity[set.size()];
            set.copyInto(entities);
            getController3().getHighlight().remove(entities);
            set.removeAllElements();
        }
        // Compute is disabled because one set is now empty, and the points are dropped so no stale
        // line is drawn.
        computeButton.setEnabled(false);
        firstPoint = null;
        secondPoint = null;
    }

    /**
     * Computes deltas between two points in world coordinates. New
     * values replace the old deltas.
     * @param first the first point
     * @param second the second point
     */
    protected void computeDeltas(PAN_CtlPoint first, PAN_CtlPoint second)
    {
        // Each axis difference is divided by the scale from getScale and made absolute: points
        // (0,0) and (6,8) with scale (2,2) give deltas 3 and 4 and a total of 5.
        PAN_CtlPoint mu = getScale();
        double dX, dY;
        dX = Math.abs((first.x - second.x) / mu.x);
        dY = Math.abs((first.y - second.y) / mu.y);
        deltaX = dX;
        deltaY = dY;
        totalDistance = Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2));

        int toUnits = getUnits();
        int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;
        // The ratio built from Util.getConversionFactor then scales all three values and refreshes
        // the fields through rescaleLength.
        double ratio = Util.getConversionFactor(currentUnits, dpi,
                                                toUnits) /
                       Util.getConversionFactor(toUnits, dpi);
        rescaleLength(ratio);
    }

    /**
     * Enables or disables measurement mode.
     * @param enable if true puts in measure mode, if false takes out
     */
    @Override
    public void setMeasuring(boolean enable)
    {
        // Enabling only registers for view and model events and shows the active set's flags;
        // disabling undoes that, saves the profile, clears both sets and queues a model
        // simplification.
        if (enable)
        {
            // set-up color of selection
            Color color = (activeSet == FIRST_SET ? firstSetColor
                                                  : secondSetColor);
            // show the snap selection of the active set
            updateSnapButtons(activeSet);
            // get events from view
            getFrame2().getVueEventBroadcaster().addViewListener(this);
            // get notifications of model events
            getFrame2().getVueEventBroadcaster().addModelListener(this);
        }
        else
        {
            // Matches buildLayout: the collaboration listener is removed when a session is active
            // at this moment.
            if (applyGeometryDefaults())
                getFrame2().getClbEventBroadcaster().removeCollaborationEventListener(this);
            getFrame2().getVueEventBroadcaster().removeModelListener(this);
            getFrame2().getVueEventBroadcaster().removeViewListener(this);
            saveProfileValues();
            // clear sets and un-hilight
            clearSet(firstSetEntities);
            clearSet(secondSetEntities);
            firstPoint = null;
            secondPoint = null;
            // simplify the model in the background
            getVueBean().getRootJobGroup().add(new Job("Simplify Model")
            {
                @Override
                public void doWork()
                {
                    // The job runs in the bean's root job group and reaches the controller through
                    // the enclosing page.
                    PAN_CtlReleaseData rdata = new PAN_CtlReleaseData(
                        2,
                        2,
                        null);
                    MinimumDistancePage.this.getController3().simplifyModel(rdata);
                }
            });
        }
    }

    /** Disposes the object. */
    @Override
    public void dispose()
    {
        // Stops measuring before the base class disposes, so listeners are removed and highlights
        // cleared first.
        setMeasuring(false);
        super.dispose();
    }

    /** Draw the measured distances. */
    @Override
    public void onViewEvent(VueEvent e)
    {
        // Draws only for event 3012 carrying a Graphics, and only after a compute has left both
        // points set.
        if ((e.getEvent() == 3012) &&
            (e.getParameter() instanceof Graphics) &&
            (firstPoint != null) && (secondPoint != null))
        {
            CGraphics2D g2D = Graphics2DFactory.createGraphics2D((Graphics)
                                                            e.getParameter());
            g2D.setStroke(measureStroke);
            // The measure color is read from the profile again on every draw.
            EcadConfiguration config = new EcadConfiguration();
            config.setProfile(getVueBean().getProfile());
            g2D.setColor(new Color(config.getMeasureColor()));
            // Copies are converted to client coordinates so the stored world points stay as they
            // are for later paints.
            PAN_CtlPoint first = new PAN_CtlPoint(firstPoint);
            PAN_CtlPoint second = new PAN_CtlPoint(secondPoint);
            getVueBean().worldToClient(first);
            getVueBean().worldToClient(second);
            g2D.drawLine(first, second);
        }
        if (e.getEvent() == 3040)
        {   // reload the set colors and reapply them to the highlights
            refreshSnapState();
            Vue2DHighlight gfx = getController3().getHighlight();
            Color color = (activeSet == FIRST_SET) ? firstSetColor
                                                   : secondSetColor;
            // Colors pass through Util.jToWinRGB, the same conversion setSetHighlight uses when it
            // compares highlight colors.
            setHighlightColor(gfx, firstSetEntities,
                              Util.jToWinRGB(firstSetColor.getRGB()));
            setHighlightColor(gfx, secondSetEntities,
                              Util.jToWinRGB(secondSetColor.getRGB()));
            getVueBean().getViewer().requestRepaint();
        }
    }

    /** Updates the highlighted set. */
    @Override
    public void onModelEvent(VueModelEvent e)
    {
        // Type 3 retries pending hits, type 7 reapplies both set highlights, and other types are
        // ignored.
        switch (e.getType())
        {
            default:
                break;
            case 3:
            {
                int size = pendingHits.size();
                if (size > 0)
                {
                    // Walking from the end lets removeElementAt drop a resolved hit without
                    // shifting the hits still to be visited; retries pass false, so they never
                    // remove an entity from a set.
                    for (int i = size - 1; i >= 0; --i)
                    {
                        Pan2DHitInfo info = (Pan2DHitInfo) pendingHits.elementAt(i);
                        if (selectHit(info, false))
                            pendingHits.removeElementAt(i);
                    }
                }
                break;
            }

            case 7:
            {
                // highlight selected set
                setSetHighlight(firstSetEntities, firstSetColor);
                setSetHighlight(secondSetEntities, secondSetColor);
                break;
            }
        }
    }

    /** Refreshes the highlight for the given set. */
    private void setSetHighlight(Vector set, Color color)
    {
        // Re-adds the whole set only when some entity has no highlight, another color or a mode
        // other than 2; when all match, the highlight is left alone.
        int size = set.size();
        Vue2DHighlight gfx = getController3().getHighlight();

        int winRGB = Util.jToWinRGB(color);
        if (size > 0)
        {
            Vue2DEntity[] entities = new Vue2DEntity[size];
            set.copyInto(entities);
            boolean all2D = true;
            for (int i = 0; i < size; ++i)
            {
                Vec2DShowEntity show = gfx.getHighlight(entities[i]);
                if ((show == null) || (show.getColor() != winRGB) ||
                    (show.getMode() != 2))
                {
                    all2D = false;
                    break;
                }
            }
            if (!all2D)
            {
                gfx.add(entities, 2, color);
            }
        }
    }

    /** Called when user clicks the mouse over a snap item in measure state. */
    protected void onSnapClick(MouseEvent e)
    {
        // check entities to snap to
        String[] typeNames = isNetSnapMode() ? getNetEntityTypes()
                                             : getSelectedSnapTypes();

        // Nothing is snapped when the active set enables no type, or when net mode finds no type
        // with a Net attribute.
        if ((typeNames == null) || (typeNames.length == 0))
        {
            return;
        }

        // if user has set up a search radius, use it to make a box for searching entities
        int searchRadius = getController3().getSelector().getSnapRadius();
        // The click is converted to world coordinates, while the snap radius and limit come from
        // the selector in pixels.
        PAN_CtlPoint click = new PAN_CtlPoint(e.getPoint());
        getVueBean().clientToWorld(click);
        double snapRadius = 0.0;
        // A pixel radius becomes a world distance by offsetting the click by (r, r) and measuring
        // from the click, so the result is the diagonal: r = 3 at one world unit per pixel gives
        // about 4.24.
        if (searchRadius > 0)
        {
            PAN_CtlPoint off = new PAN_CtlPoint(e.getPoint());
            off.translate(searchRadius, searchRadius);
            getVueBean().clientToWorld(off);
            snapRadius = off.distanceFrom(click);
        }
        int limit = getController3().getSelector().getSnapLimit();
        double snapLimit = (double) limit;
        // The limit gets the same conversion; when it is 0 or negative, its raw value is passed on
        // unchanged.
        if (limit > 0)
        {
            PAN_CtlPoint off = new PAN_CtlPoint(e.getPoint());
            off.translate(limit, limit);
            getVueBean().clientToWorld(off);
            snapLimit = off.distanceFrom(click);
        }
        PAN_Snap spec = new PAN_Snap(click, snapRadius, snapLimit, 0,
                0,
                255, typeNames,
                false);
        // Only the first hit is used; when selectHit cannot resolve its entity, the hit waits in
        // pendingHits for a later model event, and holding Ctrl takes an entity already in the set
        // out of it.
        Pan2DHitInfo[] hits = getController3().getSnap().getHits(spec);
        if ((hits != null) && (hits.length > 0))
        {
            Pan2DHitInfo info = hits[0];
            if ((info != null) &&
                !selectHit(info, e.isControlDown()))
            {
                pendingHits.addElement(info);
            }
        }
    }

    /** Selects the entity given by the hit. */
    private boolean selectHit(Pan2DHitInfo hit, boolean removeIfPresent)
    {
        // Returns true when the hit was handled, including the case where net mode finds no string
        // Net attribute and the hit is dropped; returns false only for a null hit or an entity the
        // controller cannot find yet.
        boolean done = false;
        if (hit != null)
        {
            Vue2DEntity entity = getController3().getEntity(hit.getEntityType(),
                                                             hit.getEntityName());
            if (entity != null)
            {
                if (isNetSnapMode())
                {
                    // In net mode the clicked entity is replaced by the Net entity named in its
                    // "Net" attribute.
                    Object net = entity.getAttribute("Net");
                    if (!(net instanceof String))
                    {
                        return true;
                    }
                    entity = getController3().getEntity("Net", (String) net);
                }
                if (entity != null)
                {
                    // clear old measurement if any
                    resetMeasurements();
                    // add entity to current set as long as it is valid
                    boolean contains = isEcadFile().contains(entity);
                    // A new entity is added and highlighted in the active set's color; an existing
                    // one is removed only when removeIfPresent is set, and otherwise the click
                    // changes nothing except clearing the old result.
                    if (!contains)
                    {
                        isEcadFile().addElement(entity);
                        getController3().getHighlight().add(entity, 2,
                                  (activeSet == FIRST_SET ? firstSetColor : secondSetColor));
                    }
                    else if (removeIfPresent)
                    {
                        isEcadFile().removeElement(entity);
                        // remove entity from current set
                        getController3().getHighlight().remove(entity);
                    }
                    // enable compute button
                    boolean enable = ((firstSetEntities.size() > 0) &&
                                      (secondSetEntities.size() > 0));
                    computeButton.setEnabled(enable);
                }
                // done is true even when the net lookup returned null, so such a hit is not
                // queued.
                done = true;
            }
        }
        return done;
    }

    /**
     * Returns a reference to the 2D controller.
     * @return the 2D controller.
     */
    private Vue2DController getController3()
    {
        // Every controller call on this page goes through this chain, so it always uses the bean's
        // current controller.
        return getVueBean().getController().get2DController();
    }

    /**
     * Returns the calibration value set in the measurement profile.
     * @return calibration value
     */
    @Override
    protected double getCalibration()
    {
        // A calibration of 0 is replaced by 1, so shown results never collapse to zero; a
        // calibration of 0.5 halves every shown value.
        MeasureProfile profile = new MeasureProfile();
        profile.setProfile(getFrame2().getProfile());
        double cal = profile.getCalibration();
        if (cal == 0)
            cal = 1;
        return cal;
    }

    /**
     * Applies the calibration to a given value.
     * @param value the value to be calibrated
     * @return calibrated value
     */
    protected double applyCalibration(double value)
    {
        // Used only by updateResultFields, so calibration affects the text and never the stored
        // values.
        return value * getCalibration();
    }

    /**
     * Returns the page name.
     * @return page name
     */
    @Override
    public String getPanelName()
    {
        // The page title comes from the MIN_DISTANCE resource.
        return getResource2("MIN_DISTANCE");
    }

    /**
     * Does nothing on this page.
     * @param points the ending points of the measured line
     */
    @Override
    public void applyPoints(Vector points)
    {
    }

    /**
     * Returns the measurement type.
     * @return 0 (distance)
     */
    @Override
    protected int getMeasureType()
    {
        // Reports type 0 to the base class.
        return 0;
    }

    /** Returns the length combo. */
    @Override
    protected CComboBox getLengthCombo()
    {
        // Returns null; this page manages units through its own unitsCombo.
        return null;
    }

    /** Clears the results and the highlighting. */
    @Override
    protected void resetMeasurement()
    {
        // Clears the values and points, then both sets with their highlights, then lets the base
        // class reset its own state.
        resetMeasurements();
        clearSet(firstSetEntities);
        clearSet(secondSetEntities);
        super.resetMeasurement();
    }

    /**
     * Routes unconsumed left clicks to onSnapClick.
     */
    private class EcadMouseListener extends MouseAdapter
    {
        /** Mouse was clicked. */
        @Override
        public void mouseClicked(MouseEvent e)
        {
            // Clicks already consumed are skipped, and handled ones are consumed so later
            // listeners can tell they were used.
            if (e.isConsumed()) return;  // event consumed
            if (Util.isLeftButtonPressed(e))
            {
                onSnapClick(e);
                e.consume();
            }
        }

    }
}

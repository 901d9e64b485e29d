package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueFaceInfo;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.SMActionPartAlignment;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;

/**
 * This class allows the user to specify a part alignment.  This is done by
 *  selecting mobile part/feature that will get a fixed part/feature.<br>
 *  Where the mobile part is the one that gets moved, a fixed part is the one 
 *  (or one of the ones) that will stay put.  A mobile feature is a vertex, edge
 *  or face on a mobile part, and likewise a fixed feature is a portion of a
 *  fixed part.<br>
 *  One single transformation is calculated from all the constraint pairs (Mobile/Fixed feature).<br>
 *  The constraint pairs themselves are not saved.  The user may loop through
 *  the constraint pair building procedure as many times as needed to position
 *  the mobile part correctly, but in the end, only the transformation will be 
 *  saved.<br>
 *  
 */
public class PartAlignmentDialog
    extends VueBasicDialog
    implements CListSelectionListener, SnapListener, VueModelListener, VueViewListener {

    //==========================================
    //   Dialog Constants
    //==========================================

    private static final String  VERTEX_RESOURCE = "SM_PARTALIGN_VERTEX";
    private static final String  EDGE_RESOURCE = "SM_PARTALIGN_EDGE";
    private static final String  FACE_RESOURCE = "SM_PARTALIGN_FACE";
    private static final String  PARALLEL_LABEL = "PARALLEL";
    private static final String  PERPENDICULAR_LABEL = "PERPENDICULAR";
    private static final String  CONCENTRIC_LABEL = "CONCENTRIC";
    private static final String  COINCIDENT_LABEL = "COINCIDENT";
    private static final String[] BUTTON_LABELS = {"APPLY", "CLOSE", "HELP"};
    private static final int BUTTON_APPLY = 0, BUTTON_CLOSE = 1, BUTTON_HELP = 2;

    //Alignment Types
    private static final int ALIGN_TYPE_ALIGNED = 1;
    private static final int ALIGN_TYPE_ANTIALIGNED = 2;

    private static final int DEFAULT_SELECTION_MODE = 0; // 0 = Mobile, 1 = Fixed

    private static final int FIRST_COLUMN_WIDTH = 125;

    private static final int DEFAULT_STEP = 1; 
    private static final int SECOND_COLUMN_WIDTH = 75;

    //insets to separate interface controls
    private static final int BORDER_GAP = 5, PANEL_INSET = 5;

    //==========================================
    //   Interface Controls
    //==========================================
    private CTextArea infoArea; //shows what the user is expected to do next
    private CButton mobileButton, mobileVertexButton, mobileEdgeButton, mobileFaceButton,
        fixedButton, fixedVertexButton, fixedEdgeButton, fixedFaceButton; //mode and feature buttons
    private CIcon arrowIconOn, arrowIconOff;// shown on the mobile and fixed buttons
    private CRadioButton parallelButton, perpendicularButton, concentricButton,
        coincidentButton, alignedButton, antiAlignedButton; //constraint and alignment types     
    private CTable constraintTable;// shows the constraint pairs, allows some editing   
    private CButton removeButton, removeAllButton;
    private CCheckBox showPreviewCheckBox;
    private Vector iconKeys = new Vector();

    //==========================================
    //   Instance Data
    //==========================================
    private SMActionPartAlignment action;
    private SnapTool snapTool;

    //toggled with the mobileButton and fixedButton
    private VueEntity[] mobileEntities;
    private VueEntity mobileFeature; //the feature on the mobilePart
    private HighlightOptions mobileHighlight;
    private HighlightOptions previewHighlight;
    private VueEntity fixedFeature;
    private HighlightOptions fixedHighlight;
    final private Object lock = new Object();
    private boolean snapActive = false;
    private int mode;

    //==========================================
    //Calculation Variables
    //==========================================
    private Vector constraints = new Vector(); // holds Constraints
    private boolean previewValid = false; //true if preview is shown
    //these two save the transformation matrix before and after preview, so 
    //if necessary, the original position can be restored
    private HMatrix[] originalTransforms;
    private HMatrix[] alignedTransforms;
    private HMatrix previewMatrix = null;

    // Points by vue entity
    private Hashtable pointsByEntity = new Hashtable();

    //==========================================
    //   Animation Variables
    //==========================================
    CTimer animationTimer = null;

    /**
     * Constructor
     * 
     * @param owner
     *               the parent window
     * @param action
     *               the action that started the dialog
     */
    public PartAlignmentDialog(Window owner, SMActionPartAlignment action) {
        super(owner, "PARTALIGNMENT", BUTTON_LABELS, null, true);
        setModal(false);
        this.action = action;
        getFrame().getVueEventBroadcaster().addModelListener(this);
        getFrame().getVueEventBroadcaster().addViewListener(this);
    }

    /**
     * This method  builds the various controls (buttons etc.) on the dialog
     */
    private void buildControls() {
        infoArea = GUIFactory.createTextArea();
        infoArea.setEditable(false);
        infoArea.setPreferredSize(new Dimension(300, 50));
        infoArea.setBackground(getCenterPanel().getBackground());
        infoArea.setLineWrap(true);
        infoArea.setWrapStyleWord(true);

        String iconKeyOff = getResource("DIST_ARROW_ICON_OFF");
        arrowIconOff = IconCache.loadIcon(iconKeyOff);
        String iconKeyOn = getResource("DIST_ARROW_ICON");
        arrowIconOn = IconCache.loadIcon(iconKeyOn);
        if (arrowIconOff != null) {
            iconKeys.addElement(iconKeyOff);
        }
        if (arrowIconOn != null) {
            iconKeys.addElement(iconKeyOn);
        }

        mobileButton = GUIFactory.createButton();
        // The fixed button has no listener, so fixed mode is entered only after a mobile feature
        // is picked.
        mobileButton.addActionListener(this);
        fixedButton = GUIFactory.createButton();

        mobileVertexButton = createModeButton(VERTEX_RESOURCE);
        mobileEdgeButton = createModeButton(EDGE_RESOURCE);
        mobileFaceButton = createModeButton(FACE_RESOURCE);
        fixedVertexButton = createModeButton(VERTEX_RESOURCE);
        fixedEdgeButton = createModeButton(EDGE_RESOURCE);
        fixedFaceButton = createModeButton(FACE_RESOURCE);

        CButtonGroup typeGroup = GUIFactory.createButtonGroup();
        parallelButton = buildRadioButton(PARALLEL_LABEL, typeGroup, null);
        parallelButton.addActionListener(this);
        perpendicularButton = buildRadioButton(PERPENDICULAR_LABEL, typeGroup, null);
        perpendicularButton.addActionListener(this);
        concentricButton = buildRadioButton(CONCENTRIC_LABEL, typeGroup, null);
        concentricButton.addActionListener(this);
        coincidentButton = buildRadioButton(COINCIDENT_LABEL, typeGroup, null);
        coincidentButton.addActionListener(this);
        Font radioFont = parallelButton.getFont();
        if (radioFont != null) {
            infoArea.setFont(radioFont);
        }

        CButtonGroup alignGroup = GUIFactory.createButtonGroup();
        alignedButton = buildRadioButton("ALIGNED", alignGroup, null);
        antiAlignedButton = buildRadioButton("ANTIALIGNED", alignGroup, null);

        constraintTable = GUIFactory.createTable();
        constraintTable.addActionListener(this);
        // Selection mode 2 allows several rows to be selected, which removeSelectedConstraints
        // handles.
        constraintTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        removeButton = buildButton("REMOVE");
        removeButton.addActionListener(this);
        removeAllButton = buildButton("REMOVEALL");
        removeAllButton.addActionListener(this);

        showPreviewCheckBox = buildCheckBox("SHOW_PREVIEW");
        showPreviewCheckBox.addActionListener(this);
    }

    /**creates a button out of a button string
     * @param name
     * @return CButton
     */
    private CButton createModeButton(String name) {
        CButton rv = GUIFactory.createButton();
        // Only the icon and tooltip are used here. The resource text is split into parts in the
        // order ignored, icon key, tooltip.
        Object[] o = loadButtonIconAndTip(name);
        rv.setIcon((CIcon) o[0]);
        if (o[1] != null)
            rv.setToolTipText((String) o[1]);
        rv.addActionListener(this);
        rv.setPreferredSize(new Dimension(30, 30));
        styleButton(rv, false);
        return rv;
    }
    /**
     * @param name
     * @return the icon and tip in an Object array:<br> index 0: the icon
     * key is registered in iconKeys<br>index 1: the tooltip string
     */
    private final Object[] loadButtonIconAndTip(String name) {
        StringBuffer buffer = Resources.loadDialogStringBuffer(name);

        //skip the first part
        Resources.nextPart(buffer);

        String iconKey = Resources.nextPart(buffer);
        CIcon icon = IconCache.loadIcon(iconKey);
        if (icon != null) {
            // Only keys whose icon loaded are recorded, so releaseIcons releases each loaded icon
            // once per load. entityTypeName calls this again and records further keys.
            iconKeys.addElement(iconKey);
        }
        String toolTip = Resources.nextPart(buffer);

        return new Object[] { icon, toolTip };
    }

    /** 
     * iterates through iconKeys, releasing each icon using the key and then 
     * clears iconKeys
     */
    private void releaseIcons() {
        Enumeration e;
        for (e = iconKeys.elements(); e.hasMoreElements();) {
            IconCache.releaseIcon((String) e.nextElement());
        }
        iconKeys.removeAllElements();
    }

    /** 
     * sets the button's appearance according to whether it is selected
     * @param button
     * @param selected
     */
    private void styleButton(CAbstractButton button, boolean selected) {
        button.setSelected(selected);
        //only plain buttons get a selection border
        if (button instanceof CButton) {
            if (selected) {
                button.setBorder(
                    GUIFactory.createBevelBorder(
                        1,
                        Color.white,
                        Color.lightGray,
                        Color.black,
                        Color.darkGray));
            } else {
                button.setBorder(GUIFactory.createEtchedBorder());
            }
        }
        button.setBorderPainted(true);
    }

    /**
     * builds the dialog and calls loadProfileSettings()
     */
    protected void buildDialog() {
        super.buildDialog();
        buildControls();

        CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.fill = GridBagConstraints.HORIZONTAL;
        constraint.insets.top = BORDER_GAP;

        mainPanel.add(infoArea, constraint);
        constraint.insets.bottom = PANEL_INSET / 2;
        constraint.insets.top = 0;
        constraint.gridy = 1;
        mainPanel.add(buildConstraintPanel(), constraint);
        constraint.gridy = 2;
        constraint.insets.bottom = PANEL_INSET / 2;
        mainPanel.add(buildConstraintsPanel(), constraint);

        addToCenter(mainPanel);
        loadProfileSettings();
    }
    /**
     * @return the Constraint Definition Panel
     */
    private CPanel buildConstraintPanel() {
        CPanel panel = buildBorderedPanel("CONSTRAINT_DEFINITION");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();

        CPanel geoPanel = buildGeometryPanel();
        CPanel typePanel = buildConstraintTypePanel();
        CPanel alignPanel = buildAlignmentTypePanel();

        constraint.gridx = 0;
        constraint.gridy = 3;
        constraint.fill = GridBagConstraints.BOTH;
        constraint.weightx = 1.0;
        constraint.gridwidth = 2;
        constraint.insets.left = BORDER_GAP;
        constraint.insets.right = BORDER_GAP;
        panel.add(geoPanel, constraint);
        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.gridwidth = 1;
        panel.add(typePanel, constraint);
        constraint.gridx = 1;
        panel.add(alignPanel, constraint);

        return panel;
    }
    /**
     * @return the geometry panel
     */
    private CPanel buildGeometryPanel() {
        CPanel panel = buildBorderedPanel("GEOMETRY");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constraint = new GridBagConstraints();

        constraint.gridx = 0;
        constraint.gridy = 0;
        constraint.anchor = GridBagConstraints.CENTER;
        constraint.insets.bottom = PANEL_INSET / 2;
        constraint.insets.right = 25;
        constraint.weightx = 1.0;
        panel.add(buildEntityPanel(0), constraint);
        constraint.gridy = 1;
        panel.add(buildFeatureButtonPanel(0), constraint);
        constraint.gridy = 0;
        constraint.gridx = 1;
        constraint.insets.right = 3;
        panel.add(buildEntityPanel(1), constraint);
        constraint.gridy = 1;
        panel.add(buildFeatureButtonPanel(1), constraint);

        return panel;
    }
    /**
     * @return the panel that contains mobile or fixed button
     */
    private CPanel buildEntityPanel(int modeType) {
        CPanel panel = GUIFactory.createPanel();
        CButton button = (modeType == 0) ? mobileButton : fixedButton;
        CLabel label =
            GUIFactory.createLabel(
                (modeType == 0) ? getResource("MOBILE") : getResource("FIXED"));
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constr = new GridBagConstraints();
        constr.gridx = 0;
        constr.gridy = 0;
        constr.anchor = GridBagConstraints.EAST;
        panel.add(button);
        constr.anchor = GridBagConstraints.WEST;
        constr.gridx = 1;
        panel.add(label);
        return panel;
    }
    /**
     * @return the panel with vertex, edge and face buttons
     * @param mode 0 for the mobile buttons, else the fixed buttons
     */
    private CPanel buildFeatureButtonPanel(int mode) {
        boolean isMobile = mode == 0;
        CPanel feaPanel = GUIFactory.createPanel();
        feaPanel.setBorder(null);
        feaPanel.setLayout(new GridBagLayout());
        GridBagConstraints fcb = new GridBagConstraints();
        fcb.gridx = 0;
        fcb.gridy = 0;
        fcb.insets.left = 2;
        fcb.insets.right = 2;
        feaPanel.add((Component) (isMobile ? mobileVertexButton : fixedVertexButton), fcb);
        fcb.gridx = 1;
        feaPanel.add((Component) (isMobile ? mobileEdgeButton : fixedEdgeButton), fcb);
        fcb.gridx = 2;
        feaPanel.add((Component) (isMobile ? mobileFaceButton : fixedFaceButton), fcb);
        return feaPanel;
    }
    /**
     * @return the constraint type panel
     */
    private CPanel buildConstraintTypePanel() {
        CPanel panel = buildBorderedPanel("CONSTRAINT_TYPE");
        panel.setLayout(
            new StackLayout(
                1,
                16,
                3,
                2));
        panel.add(coincidentButton);
        panel.add(parallelButton);
        panel.add(perpendicularButton);
        panel.add(concentricButton);
        return panel;
    }
    /**
     * @return the alignment panel
     */
    private CPanel buildAlignmentTypePanel() {
        CPanel panel = buildBorderedPanel("ALIGNMENT_TYPE");
        panel.setLayout(
            new StackLayout(
                1,
                16,
                3,
                2));
        panel.add(alignedButton);
        panel.add(antiAlignedButton);
        return panel;
    }
    /**
     * @return the panel containing constraint table
     */
    private CPanel buildConstraintsPanel() {
        CPanel panel = buildBorderedPanel("CONSTRAINTS");
        panel.setLayout(new GridBagLayout());
        GridBagConstraints constrPanelConstr = new GridBagConstraints();

        CScrollPane scrollPane = GUIFactory.createScrollPane(constraintTable);
        scrollPane.setPreferredSize(new Dimension(205, 80));
        constrPanelConstr.gridx = 0;
        constrPanelConstr.gridy = 0;
        constrPanelConstr.gridheight = 2;
        constrPanelConstr.insets.left = BORDER_GAP;
        constrPanelConstr.insets.right = BORDER_GAP;
        constrPanelConstr.fill = GridBagConstraints.HORIZONTAL;
        panel.add(scrollPane, constrPanelConstr);
        constrPanelConstr.gridx = 1;
        constrPanelConstr.gridheight = 1;
        panel.add(removeButton, constrPanelConstr);
        constrPanelConstr.gridy = 1;
        panel.add(removeAllButton, constrPanelConstr);
        constrPanelConstr.gridx = 0;
        constrPanelConstr.gridy = 2;
        constrPanelConstr.anchor = GridBagConstraints.WEST;
        panel.add(showPreviewCheckBox, constrPanelConstr);

        return panel;

    }
    /**
     * Loads all the user's presets from the profile
     */
    private void loadProfileSettings() {
        Profile profile = getPerformer().getProfile();

        // The stored value 0..3 matches getSelectedConstraintType. The default of 3 selects
        // coincident, and other values leave no type selected.
        switch (profile
            .getInteger("SMView", "SM_PARTALIGN_CONSTRAINT_TYPE", 3)) {
            case 0 :
                parallelButton.setSelected(true);
                break;
            case 1 :
                perpendicularButton.setSelected(true);
                break;
            case 2 :
                concentricButton.setSelected(true);
                break;
            case 3 :
                coincidentButton.setSelected(true);
                break;
            default :
                break;
        }

        switch (profile
            .getInteger("SMView", "SM_PARTALIGN_ALIGN_TYPE", ALIGN_TYPE_ALIGNED)) {
            case ALIGN_TYPE_ALIGNED :
                alignedButton.setSelected(true);
                break;
            case ALIGN_TYPE_ANTIALIGNED :
                antiAlignedButton.setSelected(true);
                break;
            default :
                break;
        }

        styleButton(
            mobileVertexButton,
            profile.getBoolean("SMView", "SM_PARTALIGN_MOBILE_VERTEX", true));
        styleButton(mobileEdgeButton, profile.getBoolean("SMView", "SM_PARTALIGN_MOBILE_EDGE", true));
        styleButton(mobileFaceButton, profile.getBoolean("SMView", "SM_PARTALIGN_MOBILE_FACE", true));
        styleButton(fixedVertexButton, profile.getBoolean("SMView", "SM_PARTALIGN_FIXED_VERTEX", true));
        styleButton(fixedEdgeButton, profile.getBoolean("SMView", "SM_PARTALIGN_FIXED_EDGE", true));
        styleButton(fixedFaceButton, profile.getBoolean("SMView", "SM_PARTALIGN_FIXED_FACE", true));
        showPreviewCheckBox.setSelected(
            profile.getBoolean("SMView", "SM_PARTALIGN_SELECT_PREVIEW", true));

        // The snap tool is created after the feature buttons are styled, because reset() below
        // builds snap options from their state.
        snapTool = new SnapTool(getFrame(), true);
        snapTool.addSnapListener(this);
        // reset() takes the current 3D selection as the mobile parts and starts in mobile mode if
        // there is one.
        reset();
    }

    protected void dialogAction(ActionEvent event) {
        Object source = event.getSource();
        if (source == mobileButton) {
            onMobileButtonPressed((CButton) source);
            resetSelection();
        } else if (
            (source == mobileVertexButton)
                || (source == mobileEdgeButton)
                || (source == mobileFaceButton)) {
            onFeatureButtonPressed((CButton) source);
            resetSelection();
        } else if (
            (source == fixedVertexButton)
                || (source == fixedEdgeButton)
                || (source == fixedFaceButton)) {
            onFeatureButtonPressed((CButton) source);
            // In fixed mode, candidate highlights and snap filters depend on the fixed feature
            // buttons, so they are rebuilt. Mobile buttons reset the whole selection instead.
            if (mode == 1) {
                updateFixedHighlight();
            }
        } else if (source == removeButton) {
            removeSelectedConstraints();
            resetSelection();
        } else if (source == removeAllButton) {
            clearConstraints();
            resetSelection();
        } else if (source == showPreviewCheckBox) {
            updatePreview();
        } else if (
            (source == parallelButton)
                || (source == perpendicularButton)
                || (source == concentricButton)
                || (source == coincidentButton)) {

            // Without a mobile feature there is nothing to derive fixed candidates from, so the
            // selection is reset.
            if (getMobileFeature() == null) { // Don't highlight if no mobile geometry
                resetSelection();
            } else {
                updateInfoText();
                updateFixedHighlight();
            }

        } else if (source == constraintTable) {
            // Enable/Disable Remove Button if constraints are selected
            updateRemoveButton();
        }
    }
    /**
     * activates the mobile mode
     * @param button
     */
    private void onMobileButtonPressed(CButton button) {
        if (getMobileEntities() == null) {
            return;
        }

        if (button == mobileButton) {
            setMode(0);
        }
    }
    /**
     * toggles the feature button as toggle button
     * @param button
     */
    private void onFeatureButtonPressed(CButton button) {
        styleButton(button, !button.isSelected());
    }

    /**
     * @param mod is the mode
     */
    private void setMode(int mod) {
        mode = mod;
        updateModeButton(0, mode == 0);
        updateModeButton(1, mode == 1);
        emptyHook();
    }
    /**
     * updates to mobile or fixed modeButton
     * @param mode 0 for the mobile button, else the fixed button
     * @param onOff a flag indicating iff the mode is active
     */
    private void updateModeButton(int mode, boolean onOff) {
        boolean isMobile = mode == 0;
        CAbstractButton button = isMobile ? mobileButton : fixedButton;
        boolean hasIcon = false;
        if (onOff) {
            if (arrowIconOn != null) {
                button.setIcon(arrowIconOn);
                hasIcon = true;
            }
        } else {
            if (arrowIconOff != null) {
                button.setIcon(arrowIconOff);
                hasIcon = true;
            }
        }
        if (!hasIcon) {
            button.setText(isMobile ? getResource("MOBILE") : getResource("FIXED"));
        }

        if (onOff) {
            button.setBorder(
                GUIFactory.createBevelBorder(
                    1,
                    Color.white,
                    Color.lightGray,
                    Color.black,
                    Color.darkGray));
        } else {
            button.setBorder(GUIFactory.createEtchedBorder());
        }
        button.setBorderPainted(true);
    }
    /**
     * adds a new constraint if a mobile feature and a fixed feature exists
     */
    private void addConstraint() {
        if (!(mobileFeature != null && fixedFeature != null)) {
            return;
        }

        Constraint cp =
            new Constraint(
                getSelectedConstraintType(),
                mobileFeature,
                fixedFeature,
                isAntiAligned());

        // A pair the solver cannot satisfy, together with the existing list, is rejected. This
        // keeps the list solvable so previewAlignment and apply can succeed.
        if (!trySolve(cp)) { // can't solve. don't add
            showWarning("MSG_UNABLETOALIGN");
        } else {
            constraints.addElement(cp);
            refreshConstraintTable();
        }
        resetSelection();
    }
    /**
     * @param cp  is the constraint pair
     * @return true iff the pair can be solved, else false
     */
    private boolean trySolve(Constraint cp) {
        VueConstraintSystem constraintSystem = getConstraintSystem2();
        // The constraint system belongs to the shared 3D controller, so it is emptied and rebuilt
        // from the full list on every solve.
        constraintSystem.removeAllConstraints();

        addPointPairs(constraintSystem, previewMatrix);

        for (int i = 0; i < constraints.size(); i++) {
            Constraint constraint = (Constraint) constraints.elementAt(i);
            constraintSystem.addConstraint(
                constraint.getType4(),
                constraint.getFixedEntity(),
                constraint.getMobileEntity(),
                constraint.isEnabled());
        }

        constraintSystem.addConstraint(
            cp.getType4(),
            cp.getFixedEntity(),
            cp.getMobileEntity(),
            cp.isEnabled());

        // A non-null matrix is the only success test. The result itself is discarded, because
        // previewAlignment solves again from the stored list.
        HMatrix mx = constraintSystem.solve(Vue3DUtil.getBoundingBox(getMobileEntities()).center());

        return mx != null;
    }
    /**
     * @return the selected constraint type
     */
    private int getSelectedConstraintType() {
        return parallelButton.isSelected()
            ? 0
            : perpendicularButton.isSelected()
            ? 1
            : concentricButton.isSelected()
            ? 2
            : coincidentButton.isSelected() ? 3 : -1;
    }
    /**
     * @return true iff anti aligned is selected
     */
    private boolean isAntiAligned() {
        return antiAlignedButton.isSelected();
    }

    /**
     * cancels the current selection, highlighting and preview
     */
    private void resetSelection() {
        mobileFeature = null;
        fixedFeature = null;

        VueHighlight highlight = getHighlight3();
        if (mobileHighlight != null) {
            highlight.removeHighlight(mobileHighlight);
            mobileHighlight = null;
        }
        if (fixedHighlight != null) {
            highlight.removeHighlight(fixedHighlight);
            fixedHighlight = null;
        }
        clearPreviewHighlight();

        setSnapActive(false);
        updateInfoText();
        // Type -1 means no constraint radio button is selected. In that case no mode is entered
        // and the type buttons are left as they are.
        if (getSelectedConstraintType() == -1) {
            setMode(2); // neither mobile nor fixed, so no modes apply
        } else {
            // An empty list reports the model as clean. Any selection made since then is discarded
            // above.
            if (constraints.size() <= 0) {
                notifyChanged(false); // no constraints left, so the model is clean
            }
            // Buttons disabled by updateConstraintTypes for the previous mobile feature are
            // enabled again, since no feature is selected now.
            parallelButton.setEnabled(true);
            perpendicularButton.setEnabled(true);
            concentricButton.setEnabled(true);
            coincidentButton.setEnabled(true);
            if (getMobileEntities() != null) {
                setMode(0);
                highlightMobileSelection();
            } else { //nothing specific to do
                setMode(2);
            }
        }
    }
    /**
     * removes the selected constraint pairs
     */
    private void removeSelectedConstraints() {
        int[] selectedItems = constraintTable.getSelectedRows();
        if (selectedItems != null && selectedItems.length > 0) {
            // Rows are removed from the highest index down, so earlier removals do not shift the
            // indices still to be removed. This assumes getSelectedRows returns ascending indices.
            for (int i = selectedItems.length - 1; i >= 0; i--) {
                constraints.removeElementAt(selectedItems[i]);
            }
            refreshConstraintTable();
        }
    }
    /**
     * updates the remove button according to the current constraint table selection
     * The remove button is enabled iff a row is selected and the table contains rows
     */
    private void updateRemoveButton() {
        int index = constraintTable.getSelectedRow();
        // Remove is enabled only when a row is selected and the list is not empty.
        removeButton.setEnabled(index >= 0 && constraints.size() > 0);
    }
    /**
     * removes all constraint pairs
     */
    private void clearConstraints() {
        constraints.removeAllElements();
        refreshConstraintTable();
    }
    /**
     * enables the removeAllButton iff the table contains entries
     */
    private void updateRemoveAllButton() {
        removeAllButton.setEnabled(constraints.size() > 0);
    }
    /**
     * enables the apply button iff the table contains entries
     */
    private void updateApplyButton() {
        // Apply is possible only with at least one constraint.
        getActionButtons()[BUTTON_APPLY].setEnabled(constraints.size() > 0);
    }
    /**
     * creates the table model if needed and refreshes the table, buttons and preview
     */
    private void refreshConstraintTable() {
        if (constraintTable.getTableModel() == null) {
            String[] columnNames = new String[] { getResource("CONSTRAINTS"), getResource("ANTIALIGNED")};
            // The model wraps the same constraints Vector as the dialog, so later add and remove
            // calls appear after updateLayout without rebuilding the model.
            ConstraintTableModel tableModel = new ConstraintTableModel(constraints, columnNames);
            constraintTable.setModel(tableModel);
            constraintTable.setPreferredColumnWidth(0, FIRST_COLUMN_WIDTH);
            constraintTable.setPreferredColumnWidth(1, SECOND_COLUMN_WIDTH);
        }

        constraintTable.updateLayout();
        updateRemoveButton();
        updateRemoveAllButton();
        // Any change to the list invalidates the shown preview. updatePreview then restores the
        // original pose and re-solves if the preview is on.
        previewValid = false;
        updateApplyButton();
        updatePreview();
    }

    /**
     * @param constraintType the entity type
     * @return the name of the entity type
     */
    private String entityTypeName(int constraintType) {
        // The type codes are the entity types 7 face, 8 edge and 9 vertex. The name comes from the
        // tooltip of the matching feature button, with an English fallback.
        String rval = null;
        String Face = null;
        String Edge = null;
        String Vertex = null;
        switch (constraintType) {
            case 7 :
                Face = (String) loadButtonIconAndTip(FACE_RESOURCE)[1];
                rval = Face != null ? Face : "Face";
                break;
            case 8 :
                Edge = (String) loadButtonIconAndTip(EDGE_RESOURCE)[1];
                rval = Edge != null ? Edge : "Edge";
                break;
            case 9 :
                Vertex = (String) loadButtonIconAndTip(VERTEX_RESOURCE)[1];
                rval = Vertex != null ? Vertex : "Vertex";
                break;
            default :
                rval = "";
                break;
        }
        return rval;
    }

    /**
     * restores the original transforms and shows the preview if requested
     */
    private void updatePreview() {
        // The parts are always returned to the saved baseline first, so turning the preview off,
        // or emptying the list, leaves them unmoved.
        restoreTransforms();
        previewMatrix = null;
        if (showPreviewCheckBox.isSelected() && constraints.size() > 0) {
            previewAlignment();
        }
    }

    protected void buttonAction(int buttonNumber) {
        switch (buttonNumber) {
            case BUTTON_APPLY :
                applyConstraints();
                break;
            case BUTTON_CLOSE :
                close();
                break;
            case BUTTON_HELP :
                getFrame().help();
                break;
        }
    }
    /**
     * applies all constraints
     */
    private void applyConstraints() {
        // Clearing previewMatrix makes later solves use the stored face points unmapped.
        previewMatrix = null; //Force recalc
        previewAlignment();
        // Copying the aligned transforms into originalTransforms makes the result the new
        // baseline, so a later restoreTransforms keeps it instead of undoing it.
        saveTransforms();
        notifyChanged(false);
        constraints.removeAllElements();
        // Stored face points belong to the applied constraints, so they are dropped with them.
        pointsByEntity.clear();
        constraintTable.updateLayout();
        updateRemoveButton();
        updateRemoveAllButton();
        updateApplyButton();
    }
    /**
     * saves the transformations 
     */
    private void saveTransforms() {
        for (int i = 0; i < originalTransforms.length; i++) {
            // A copy is taken so that later writes to alignedTransforms do not alter the saved
            // baseline.
            originalTransforms[i] = new HMatrix(alignedTransforms[i]);
        }
    }
    /**
     * solves all constraints and animates the mobile parts to the result
     */
    private void previewAlignment() {
        // previewValid is cleared by restoreTransforms, refreshConstraintTable and table edits.
        // Any change to constraints must clear it, or the old preview stays on screen.
        if (previewValid) {
            return;
        }
        // If an earlier preview is still animating, its end pose is written directly. The new
        // solve and the following animation then start from a finished pose instead of an
        // intermediate one.
        if (animationTimer != null) {
            animationTimer.stop();
            animationTimer = null;

            VueEntity[] mobileParts = getMobileEntities();
            if (mobileParts != null) {
                for (int i = 0; i < mobileParts.length; i++) {
                    mobileParts[i].getEntityTransform().setUserTransform(alignedTransforms[i]);
                }
            }
        }

        VueConstraintSystem cSys = getConstraintSystem2();
        cSys.removeAllConstraints();

        addPointPairs(cSys, null);

        for (int i = 0; i < constraints.size(); i++) {
            Constraint constraint = (Constraint) constraints.elementAt(i);
            cSys.addConstraint(
                constraint.getType4(),
                constraint.getFixedEntity(),
                constraint.getMobileEntity(),
                constraint.isEnabled());
        }

        HMatrix previewMx = cSys.solve(Vue3DUtil.getBoundingBox(getMobileEntities()).center());

        if (previewMx != null) {
            applyTransforms(previewMx);
            animateTo(previewMx);
            previewValid = true;
            if (showPreviewCheckBox.isSelected()) {
                // previewMatrix is kept only while the preview is visible. trySolve then maps
                // stored face points through it.
                previewMatrix = previewMx;
            }
        } else { // preview needed, but can't do it
            showWarning("MSG_UNABLETOALIGN");
        }
    }
    /**
     * Adds all point pairs to constraintSystem.<br>
     * Used by trySolve() and previewAlignment().<br>
     * @param constraintSystem
     * @param previewMx
     */
    private void addPointPairs(VueConstraintSystem constraintSystem, HMatrix previewMx) {
        Hashtable ht = pointsByEntity;
        Enumeration e = ht.keys();
        while (e.hasMoreElements()) {
            VueEntity ent = (VueEntity) e.nextElement();
            PAN_CtlPoint[] pnts = (PAN_CtlPoint[]) ht.get(ent);

            // A non-null previewMx means the mobile parts are currently displayed at the previewed
            // pose. The stored snap point is mapped as a position and the normal as a direction,
            // with transformRelative dropping translation. previewAlignment passes null and uses
            // the stored values as recorded.
            if (previewMx != null) {
                constraintSystem.addUnknowFaceGeometry(
                    ent,
                    previewMx.transform(pnts[0], null),
                    previewMx.transformRelative(pnts[1], null));
            } else {
                constraintSystem.addUnknowFaceGeometry(ent, pnts[0], pnts[1]);
            }
        }
    }
    /**
     * computes the aligned transform of each mobile entity
     * @param mx
     */
    private void applyTransforms(HMatrix mx) {
        VueEntity[] entities = getMobileEntities();

        for (int i = 0; i < entities.length; i++) {
            // The solver's matrix is shared by all mobile entities. Each one gets its own copy,
            // which toLocalTransform and mult replace rather than modify.
            HMatrix matrix = new HMatrix(mx); //duplicate the base matrix                                            

            if (entities[i].getParent() != null) //if part, transform to parents coordinate system
                {
                matrix = toLocalTransform(entities[i], matrix);
            }

            HMatrix userTransform = entities[i].getEntityTransform().getUserTransform(null);
            if (userTransform != null) {
                // The alignment is applied on top of the current user transform, not in place of
                // it.
                matrix = matrix.mult(userTransform); //multiply
            }
            alignedTransforms[i] = matrix;
        }
    }
    /**
     * brings a transform into the coordinate system of the entity's parent
     * @param entity
     * @param mx
     * @return MX
     */
    private HMatrix toLocalTransform(VueEntity entity, HMatrix mx) {
        if (entity.getParent() != null) {
            HMatrix mx2 = new HMatrix();
            HMatrix parentComplete =
                entity.getParent().getEntityTransform().getCompleteTransform(mx2);
            if (parentComplete != null) {
                //so first, we make an intermediate local stuff without parents                 
                HMatrix imatrix = mx.mult(parentComplete);
                //and then we bring that local stuff into parent coordinate system                 
                mx = parentComplete.invert().mult(imatrix);
            }
        }
        return mx;
    }
    /**
     * animates to the new MX
     * @param target
     */
    private void animateTo(final HMatrix target) {
        if (animationTimer != null) {
            animationTimer.stop();
        }

        final long startTime = System.currentTimeMillis();

        final VueEntity[] entities = getMobileEntities();

        final HMatrix[] initialTransforms = new HMatrix[entities.length];
        for (int index = 0; index < initialTransforms.length; index++) {
            initialTransforms[index] = entities[index].getEntityTransform().getUserTransform(null);
        }

        animationTimer = GUIFactory.createTimer(15, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // alpha grows by 0.002 per elapsed millisecond, so the move completes 500 ms after
                // startTime, about 33 ticks of the 15 ms timer.
                double alpha = .002 * (double) (System.currentTimeMillis() - startTime);

                // A tick in the same millisecond as the start would give alpha 0 and no visible
                // motion, so the first step is forced to 4 %.
                if (alpha == 0.)
                    alpha = .04;

                if (alpha > 1.0)
                    alpha = 1.0;

                for (int index = 0; index < entities.length; index++) {
                    HMatrix interpolation = new HMatrix();
                    // The interpolation runs from identity toward the world-space target. It is
                    // converted to the entity's parent frame and then applied on top of the
                    // transform held when the animation started, matching what applyTransforms
                    // computes for alpha 1.
                    target.slerp(alpha, interpolation);
                    HMatrix toLocalTrans = toLocalTransform(entities[index], interpolation);

                    if (initialTransforms[index] != null)
                        toLocalTrans = toLocalTrans.mult(initialTransforms[index]);

                    entities[index].getEntityTransform().setUserTransform(toLocalTrans);
                }
                // The timer stops itself only once the final pose has been written. A new
                // animateTo or previewAlignment may stop it earlier.
                if (alpha >= 1.0
                    && animationTimer != null) {
                    animationTimer.stop();
                    animationTimer = null;
                }
            }
        });
        animationTimer.setRepeats(true);
        animationTimer.restart();
    }
    /**
     * puts the original transforms back on the mobile entities
     */
    private void restoreTransforms() {
        previewValid = false;
        VueEntity[] entities = getMobileEntities();

        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                // This relies on originalTransforms being index-parallel to the mobile entities,
                // which refreshMobileSelection establishes. A null entry resets the user transform
                // to the null value read at selection time.
                entities[i].getEntityTransform().setUserTransform(originalTransforms[i]);
            }
        }
    }
    /**
     * clears the constraints and closes the dialog on some file events
     * @param event
     *                is the FileEvent
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            // For these file event codes the constraint list is emptied before close(), so close
            // neither asks to apply nor restores transforms.
            case 6 :
            case 16 :
            case 19 :
                constraints.removeAllElements();
                close();
                break;
        }
    }
    /**
     * closes the dialog
     */
    public void close() {
        // The model is reported clean on close even when constraints remain unapplied.
        if (constraints.size() > 0 || mobileFeature != null) {
            notifyChanged(false);
        }
        // Listeners are removed first so that events raised while highlights are cleared or
        // transforms restored do not reach the closing dialog.
        getFrame().getVueEventBroadcaster().removeModelListener(this);
        getFrame().getVueEventBroadcaster().removeViewListener(this);

        VueHighlight highlight = getHighlight3();
        if (mobileHighlight != null) {
            highlight.removeHighlight(mobileHighlight);
            mobileHighlight = null;
        }
        if (fixedHighlight != null) {
            highlight.removeHighlight(fixedHighlight);
            fixedHighlight = null;
        }
        clearPreviewHighlight();

        setSnapActive(false);
        getSnapTool().clear();
        // Yes applies the constraints. If the preview is off, the parts have not been moved yet,
        // so the solve and animation run now. No puts the saved transforms back.
        if (constraints.size() > 0) {
            if (askApplyConstraints()) {
                if (!showPreviewCheckBox.isSelected()) {
                    previewAlignment();
                }
            } else { // User Cancelled
                restoreTransforms();
            }
        }
        saveProfileSettings();
        super.close();
        // Icons are released after super.close(), once the dialog's buttons no longer show them.
        releaseIcons();
    }
    /** 
     * opens an option dialog asking whether the constraints should be applied
     * @return true iff yes was chosen, else false
     */
    private boolean askApplyConstraints() {
        COptionPane op = GUIFactory.createOptionPane();
        String msg = getResource("MSG_APPLY_CONSTRAINTS");
        Object[] options = new Object[] {
            getResource("YES"), getResource("NO")
        };
        int ans =
            op.showOptionDialog(
                getPerformersGraphicsSource(),
                msg,
                Resources.loadFrameString("JVUE_SHORTNAME"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        // Index 0 is the YES option, and closing the dialog returns another value, which counts as
        // no.
        return ans == JOptionPane.YES_OPTION;
    }
    /**
     * Saves all user settings in the profile
     */
    private void saveProfileSettings() {
        Profile prof = getPerformer().getProfile();
        // This may store -1, which loadProfileSettings treats as no selection.
        prof.addInteger("SMView", "SM_PARTALIGN_CONSTRAINT_TYPE", getSelectedConstraintType());
        prof.addInteger(
            "SMView",
            "SM_PARTALIGN_ALIGN_TYPE",
            alignedButton.isSelected() ? ALIGN_TYPE_ALIGNED : ALIGN_TYPE_ANTIALIGNED);
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_MOBILE_VERTEX",
            mobileVertexButton.isSelected());
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_MOBILE_EDGE",
            mobileEdgeButton.isSelected());
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_MOBILE_FACE",
            mobileFaceButton.isSelected());
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_FIXED_VERTEX",
            fixedVertexButton.isSelected());
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_FIXED_EDGE",
            fixedEdgeButton.isSelected());
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_FIXED_FACE",
            fixedFaceButton.isSelected());
        prof.addBoolean(
            "SMView",
            "SM_PARTALIGN_SELECT_PREVIEW",
            showPreviewCheckBox.isSelected());
    }

    /**
     * refreshes the mobile selection and resets the current selection on model event type 9
     */
    public void onModelEvent(VueModelEvent e) {
        switch (e.getType()) {
            // Model event 9 takes the current selection as the new set of mobile parts and
            // discards the feature selection.
            case 9 :
                constraints.removeAllElements();
                pointsByEntity.clear();
                refreshConstraintTable();
                refreshMobileSelection();
                resetSelection();
                updateInfoText();
                break;

        }
    }

    /** 
     * analyses the event and draws the snap tool
     */
    public void onViewEvent(VueEvent e) {
        switch (e.getEvent()) {
            case 3011 :
                SnapTool st = getSnapTool();
                // Only paint events from this dialog's own performer draw the snap tool.
                if (st != null && e.getSource() == getPerformer()) {
                    if (e.getParameter() instanceof Graphics) {
                        st.draw((Graphics) e.getParameter());
                    }
                }
                break;

        }
    }
    /**
     * This method is called when the selection changes
     */
    public void valueChanged(EventObject e) {
        updateRemoveButton();
    }
    /**
     * @param entities
     *               the entities to highlight
     * @return HighlightOptions
     */
    private HighlightOptions createMobileHighlight(VueEntity[] entities) {
        // The current mode selects which side's feature buttons and supported shapes are used.
        // updateFixedHighlight reuses this method for the fixed candidates after setMode(1).
        int[] selectedTypes = selectedShapeTypes(mode, false);
        HighlightOptions hlp = null;
        // With no vertex or edge button selected, no highlight is created and null is stored.
        if ((selectedTypes != null) && (selectedTypes.length > 0)) {
            hlp =
                new ColorHighlightOptions(
                    entities,
                    true,
                    shapeColor(selectedTypes[0]).getRGB(),
                    selectedTypes,
                    supportedShapes(mode));
            getHighlight3().addHighlight(hlp);
        }
        return hlp;
    }
    /**
     * @param type, is the entity type
     * @return the color of a shape according to its type
     */
    private Color shapeColor(int type) {
        // This maps the entity type to an SMColorsConfiguration slot: face 9, edge 8, vertex and
        // anything else 7.
        int index;
        switch (type) {
            case 7 :
                index = 9;
                break;
            case 8 :
                index = 8;
                break;
            default :
                index = 7;
                break;
        }
        return SMColorsConfiguration.getColor(getFrame().getProfile(), index);
    }
    /**
     * @param shouldLookForFace
     * @param mode
     * @return the types of the selected shapes
     */
    private int[] selectedShapeTypes(int mode, boolean shouldLookForFace) {
        // Codes: 9 vertex, 8 edge, 7 face, matching entity.getType(). Faces are added only when
        // shouldLookForFace is true, so highlights cover vertices and edges while snapping can
        // also hit faces. Returns null when nothing is selected.
        Vector Vect = new Vector();
        if (mode == 0) {//for mobile
            if (mobileVertexButton.isSelected()) {
                Vect.addElement(new Integer(9));
            }
            if (mobileEdgeButton.isSelected()) {
                Vect.addElement(new Integer(8));
            }

            if (shouldLookForFace) { // e.g. for selection, not for Highlight
                if (mobileFaceButton.isSelected()) {
                    Vect.addElement(new Integer(7));
                }
            }
        } else {//for fixed
            if (fixedVertexButton.isSelected()) {
                Vect.addElement(new Integer(9));
            }
            if (fixedEdgeButton.isSelected()) {
                Vect.addElement(new Integer(8));
            }
            if (shouldLookForFace) { // e.g. for selection, not for Highlight
                if (fixedFaceButton.isSelected()) {
                    Vect.addElement(new Integer(7));
                }
            }
        }
        if (Vect.size() == 0) {
            return null;
        }
        int out[] = new int[Vect.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ((Integer) Vect.elementAt(i)).intValue();
        }
        return out;
    }
    /**
     * @param mode
     * @return the supported shapes
     */
    private int[] supportedShapes(int mode) {
        int supportedShapes[] = null;
        if (mode == 0) {
            supportedShapes = supportedGeometryForMobile();
        } else {
            supportedShapes = supportedGeometryForFixed();
        }
        return supportedShapes;
    }
    /**
     * @return supported geometries for mobile feature
     */
    private int[] supportedGeometryForMobile() {
        // Shape codes from the solver are deduplicated for the mobile side. Unlike the fixed side,
        // the pairing is ignored and any shape appearing in any pair is accepted.
        int[] out = getConstraintSystem2().getSupportedGeometry(getSelectedConstraintType());
        if (out == null) {
            return null;
        }
        Vector shapes = new Vector();
        for (int i = 0; i < out.length; i++) {
            Integer j = new Integer(out[i]);
            if (!shapes.contains(j)) {
                shapes.addElement(j);
            }
        }
        if (shapes.size() == 0) {
            return null;
        }
        // a supported plane also allows faces without a known shape (0)
        for (int i = 0; i < shapes.size(); i++) {
            int j = ((Integer) shapes.elementAt(i)).intValue();
            if (j == 8) {
                shapes.addElement(new Integer(0));
            }
        }
        int[] ans = new int[shapes.size()];
        for (int i = 0; i < ans.length; i++) {
            ans[i] = ((Integer) shapes.elementAt(i)).intValue();
        }
        return ans;
    }
    /**
     * @return the supported geometry for fixed feature
     */
    private int[] supportedGeometryForFixed() {

        // This is reached only with a mobile feature set. The callers check getMobileFeature() or
        // call it after selectMobileEntity.
        int mobileShape = shapeTypeOf(getMobileFeature());
        if (mobileShape == 0
            && getMobileFeature().getType() == 7) {
            // The solver has no entry for a face of unknown shape, so it is matched as a plane.
            // This is the same mapping that the "add 0 for 8" loops apply in the other direction.
            mobileShape = 8; // a face without a known shape is treated as a plane
        }
        int[] out = getConstraintSystem2().getSupportedGeometry(getSelectedConstraintType());
        if (out == null) {
            return null;
        }
        Vector shapes = new Vector();

        for (int i = 0; i < out.length; i++) {
            if (out[i] == mobileShape) {
                // getSupportedGeometry returns pairs laid out flat, so an even index pairs with
                // the next slot and an odd index with the one before. For example, out = {1, 8, 5,
                // 5} with mobileShape 8 yields {1}, and mobileShape 5 yields {5}. This relies on
                // the array having an even length.
                Integer pairedShape = new Integer((i % 2 == 0) ? out[i + 1] : out[i - 1]);
                if (!shapes.contains(pairedShape)) {
                    shapes.addElement(pairedShape);
                }
            }
        }
        if (shapes.size() == 0) {
            return null;
        }
        // a supported plane also allows faces without a known shape (0)
        for (int i = 0; i < shapes.size(); i++) {
            int j = ((Integer) shapes.elementAt(i)).intValue();
            if (j == 8) {
                shapes.addElement(new Integer(0));
            }
        }
        int[] ans = new int[shapes.size()];
        for (int i = 0; i < ans.length; i++) {
            ans[i] = ((Integer) shapes.elementAt(i)).intValue();
        }
        return ans;
    }
    /**
     * 
     * @param entity
     * @return the shape of the entity, 0 if unknown
     */
    private int shapeTypeOf(VueEntity entity) {
        int rval = 0;
        if (entity == null) {
            return rval;
        }

        // Vertices always report shape 1, listed as SHAPE_POINT in shapeNames. For faces and
        // edges, missing info leaves 0 (unknown).
        switch (entity.getType()) {
            case 7 :
                VueFaceInfo finfo = (VueFaceInfo) entity.getEntityInfo();
                if (finfo != null) {
                    rval = finfo.getShape();
                }
                break;
            case 8 :
                VueEdgeInfo einfo = (VueEdgeInfo) entity.getEntityInfo();
                if (einfo != null) {
                    rval = einfo.getShape();
                }
                break;
            case 9 :
                rval = 1;
                break;
        }
        return rval;
    }
    /**
     * @param mode
     * @param rayTraceHits
     */
    private void setupSnap(int mode, VueEntity[] rayTraceHits) {
        RayTraceOptionsImpl rasterOptions;
        int[] snappable = selectedShapeTypes(mode, true);
        // With no feature button selected, {0} is used so snap options are still built rather than
        // given a null type list.
        if (snappable == null)
            snappable = new int[] { 0 };
        int[] timeRawFilterEntryShapes = supportedShapes(mode);
        boolean canSnapToFaces = false;
        for (int i = 0; (snappable != null && i < snappable.length); i++) {
            if (7 == snappable[i]) {
                canSnapToFaces = true;
                break;
            }
        }

        boolean canSnapToEdges = false;
        for (int i = 0; (snappable != null && i < snappable.length); i++) {
            if (8 == snappable[i]) {
                canSnapToEdges = true;
                break;
            }
        }
        // 5.0 and 1 are passed through to the ray tracer as given. Face hits are enabled only when
        // the face button for this side is selected.
        rasterOptions =
            new RayTraceOptionsImpl(
                rayTraceHits,
                null,
                5.0,
                1,
                canSnapToFaces,
                false,
                snappable,
                timeRawFilterEntryShapes);
        getSnapTool().setSnapOptions(rasterOptions, false, canSnapToEdges ? SnapTool.SNAP_EDGE_MASK : 0);
    }
    /**
     * This method activates or deactivates the rayTrace mouse tool.
     * @param active
     *                a flag indicating iff the rayTrace tool should be active
     */
    private void setSnapActive(boolean active) {
        // The flag comparison makes repeated calls with the same state harmless, so mouse
        // listeners are never added or removed twice.
        synchronized (lock) {
            if (snapActive != active) {
                snapActive = active;

                SnapTool snap = getSnapTool();
                VueMouseToolManager mouseToolManager = getPerformer().getMouseToolManager();
                // Both the add and the remove use layer 2, so listeners added here are removed
                // from the same layer.
                int mouseLayer = 2;
                if (active) {
                    mouseToolManager.setMouseListener(mouseLayer, snap);
                    mouseToolManager.setMouseMotionListener(mouseLayer, snap);
                } else {
                    mouseToolManager.removeMouseListener(mouseLayer, snap);
                    mouseToolManager.removeMouseMotionListener(mouseLayer, snap);
                }
            }
        }
    }

    private void emptyHook() {

    }
    /**
     * resets the part alignment
     */
    public void reset() {
        constraints.removeAllElements();
        refreshConstraintTable();
        refreshMobileSelection();
        resetSelection();
        updateInfoText();
    }
    /**
     * highlights the current mobile selection
     */
    private void highlightMobileSelection() {
        VueEntity[] mobileEntities = getMobileEntities();

        if (mobileEntities != null) {
            // Stale highlights are removed before a new one is added, so at most one mobile or
            // fixed highlight exists at a time.
            if (mobileHighlight != null) {
                getHighlight3().removeHighlight(mobileHighlight);
            }
            if (fixedHighlight != null) {
                getHighlight3().removeHighlight(fixedHighlight);
            }
            mobileHighlight = createMobileHighlight(mobileEntities);
            setupSnap(0, mobileEntities);
            setSnapActive(true);
        }
    }
    /**
     * @param vueEntity
     */
    private void selectMobileEntity(VueEntity vueEntity) {
        setMobileFeature(vueEntity);
        highlightHover(vueEntity);
        updateInfoText();
        if (getMobileFeature() != null) {
            notifyChanged(true);
            // Once the mobile feature is chosen, the mobile-side highlight is removed. The hover
            // highlight added above stays to mark the choice until resetSelection.
            if (mobileHighlight != null) {
                getHighlight3().removeHighlight(mobileHighlight);
            }
            updateConstraintTypes();
            setMode(1);

            updateFixedHighlight();
        }
    }
    /**
     * enables the constraint types supported by the mobile feature
     */
    private void updateConstraintTypes() {
        // Only constraint types the solver supports for this mobile feature stay enabled. A
        // selected button that becomes disabled remains selected.
        int[] supportedTypes =
            getConstraintSystem2().getSupportedConstraintTypes(getMobileFeature());

        parallelButton.setEnabled(containsType(supportedTypes, 0));
        perpendicularButton.setEnabled(
            containsType(supportedTypes, 1));
        concentricButton.setEnabled(containsType(supportedTypes, 2));
        coincidentButton.setEnabled(containsType(supportedTypes, 3));
    }
    /**
     * @param array
     * @param value
     * @return true iff the value is contained in array
     */
    private boolean containsType(int[] array, int value) {
        boolean ans = false;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                ans = true;
                break;
            }
        }
        return ans;
    }

    /**
     * clears the preview highlight
     */
    private void clearPreviewHighlight() {
        if (previewHighlight != null) {
            getHighlight3().removeHighlight(previewHighlight);
            previewHighlight = null;
        }
    }
    /**
     * @param ent is a VueEntity
     */
    private void highlightHover(VueEntity ent) {
        if (ent == null)
            return;
        Color c = SMColorsConfiguration.getColor(getFrame().getProfile(), 10);
        previewHighlight =
            new ColorHighlightOptions(
                ent,
                true,
                c.getRGB(),
                null,
                null);
        getHighlight3().addHighlight(previewHighlight);
    }

    /**
     * takes the selected entities as mobile entities and stores their transforms
     */
    private void refreshMobileSelection() {
        if (animationTimer != null) {
            animationTimer.stop();
            animationTimer = null;
        }
        restoreTransforms();

        VueEntity[] entities = getVue3DController().getSelector().get();
        if (entities != null && entities.length > 0) {
            setMobileEntities(entities);
            // Both arrays are parallel to entities by index. alignedTransforms starts equal to the
            // current pose, so a restore or apply before any solve leaves parts unchanged.
            originalTransforms = new HMatrix[entities.length];
            alignedTransforms = new HMatrix[entities.length];
            for (int i = 0; i < entities.length; i++) {
                VueEntityTransform entityTransform = entities[i].getEntityTransform();
                originalTransforms[i] = entityTransform.getUserTransform(null);
                alignedTransforms[i] = entityTransform.getUserTransform(null);
            }
        } else {
            // With no selection, every path guarded by getMobileEntities() == null does nothing.
            setMobileEntities((VueEntity[]) null);
            originalTransforms = null;
            alignedTransforms = null;
        }
    }
    /**
     * @return the mobile entities
     */
    private VueEntity[] getMobileEntities() {
        return mobileEntities;
    }
    /**
     * sets the mobile entities
     * @param entities
     */
    private void setMobileEntities(VueEntity[] entities) {
        mobileEntities = entities;
    }
    /**
     * @param ent is a vue entity
     */
    private void setMobileFeature(VueEntity ent) {
        mobileFeature = ent;
    }
    /**
     * @return the mobile feature
     */
    private VueEntity getMobileFeature() {
        return mobileFeature;
    }
    /**
     * updates the fixed feature highlight
     */
    private void updateFixedHighlight() {
        VueEntity[] fixedCandidates = findFixedCandidates();
        if (fixedCandidates != null && fixedCandidates.length > 0) {
            // If no candidates exist, the old highlights stay in place but snapping is switched
            // off.
            if (fixedHighlight != null) {
                getHighlight3().removeHighlight(fixedHighlight);
            }
            if (mobileHighlight != null) {
                getHighlight3().removeHighlight(mobileHighlight);
            }
            fixedHighlight = createMobileHighlight(fixedCandidates);
            setupSnap(1, fixedCandidates);

        } else {
            setSnapActive(false);
        }
    }
    /**
     * @param vueEntity is the selected feature
     */
    private void selectFixedEntity(VueEntity vueEntity) {
        setFixedFeature(vueEntity);
        updateInfoText();
        if (getFixedFeature() != null) {
            if (fixedHighlight != null) {
                getHighlight3().removeHighlight(fixedHighlight);
            }

            // When both features exist, the pair is turned into a constraint at once.
            // addConstraint then resets the selection for the next pair.
            if (getMobileFeature() != null) {
                setMode(2); //Done
                addConstraint();
            } else { // Only Fixed Selected
                setMode(0); // Mobile Mode
                highlightMobileSelection(); //reset to mobile selection
            }
        }
    }

    /**
     * @return the parts that are not mobile or below a mobile entity
     */
    private VueEntity[] findFixedCandidates() {
        EntityFilter filter = new EntityFilter() {
            public boolean ok(VueEntity vueEntity) {
                // Only entities of type 4 can supply the fixed feature. Anything that is a mobile
                // entity or lies below one is excluded, so a part cannot be aligned to itself.
                if (vueEntity.getType() != 4) {
                    return false;
                }
                return !isMobileRelated(vueEntity);
            }
        };
        return getVue3DController().getVueEntity().getDescendants(filter);
    }

    /**
     * @param ent
     * @return true iff its mobile related
     */
    private boolean isMobileRelated(VueEntity ent) {
        VueEntity[] mobileEntities = getMobileEntities();
        boolean related = false;
        // This requires mobile entities to be set, which holds in fixed mode because the mobile
        // feature is picked from them.
        for (int i = 0; i < mobileEntities.length; i++) {
            if (mobileEntities[i] == ent || isDescendantOf(ent, mobileEntities[i])) {
                related = true;
                break;
            }
        }
        return related;
    }
    /**
     * 
     * @param descendant
     * @param ancestor
     * @return true iff the descendant is a descendant of the ancestor
     */
    private boolean isDescendantOf(VueEntity descendant, VueEntity ancestor) {
        // The search starts at the parent, so an entity is never its own descendant here. The
        // exact match is tested separately by the caller.
        VueEntity candidate = descendant.getParent();
        while (candidate != null) {
            if (candidate == ancestor) {
                return true;
            }
            candidate = candidate.getParent();
        }
        return false;
    }
    /**
     * @param ent
     */
    private void setFixedFeature(VueEntity ent) {
        fixedFeature = ent;
    }
    /**
     * @return the fixedFeature VueEntity
     */
    private VueEntity getFixedFeature() {
        return fixedFeature;
    }
    /**
     * updates the info text
     */
    private void updateInfoText() {
        String text = "";

        if (getMobileEntities() == null) {
            text = getResource("MSG_SELECTMOBILEPARTS");
        } else {
            // With no constraint type selected, the text stays empty.
            if (getSelectedConstraintType() == -1) { //no constraint type selected
            } else if (getMobileFeature() == null) {
                String rawMessage = getResource("MSG_SELECTMOBILEFEATURE");
                MessageFormat formatter = new MessageFormat(rawMessage);
                String acceptedTypes = shapeNames(supportedGeometryForMobile());
                text = formatter.format(new String[] { acceptedTypes });
            } else if (getFixedFeature() == null) {
                String rawMessage = getResource("MSG_SELECTFIXEDFEATURE");
                MessageFormat formatter = new MessageFormat(rawMessage);
                String acceptedTypes = shapeNames(supportedGeometryForFixed());
                text = formatter.format(new String[] { acceptedTypes });
            }
        }

        // The area is made editable only for the duration of setText, then locked again.
        infoArea.setEditable(true);
        infoArea.setText(text);
        infoArea.setEditable(false);
    }
    /**
     * @param shapes
     * @return the names of shapes
     */
    private String shapeNames(int[] shapes) {
        String out = "";
        for (int i = 0; i < shapes.length; i++) {
            // A separator goes before every non-zero entry after the first. Code 0 adds no text,
            // so {8, 0} gives just the plane name. An unlisted code adds nothing, and a leading 0
            // makes the following entry's separator start the text.
            if (i != 0 && shapes[i] != 0) { // 0 is a special case
                if (out != null && out.length() > 0) {
                    out = out + ", ";
                }
            }
            switch (shapes[i]) {
                case 1 :
                    out = out + getResource("SHAPE_POINT");
                    break;
                case 2 :
                    out = out + getResource("SHAPE_LINE");
                    break;
                case 3 :
                    out = out + getResource("SHAPE_ARC");
                    break;
                case 4 :
                    out = out + getResource("SHAPE_SPHERE");
                    break;
                case 5 :
                    out = out + getResource("SHAPE_CYLINDER");
                    break;
                case 6 :
                    out = out + getResource("SHAPE_CONE");
                    break;
                case 7 :
                    out = out + getResource("SHAPE_TORUS");
                    break;
                case 8 :
                    out = out + getResource("SHAPE_PLANE");
                    break;
            }
        }
        return out;
    }
    /**
     * tells the action whether the model is dirty or clean
     * @param state
     *             is true iff the model is dirty else false
     */
    private void notifyChanged(boolean state) {
        // This maps to the action's codes: true sends 2 (dirty) and false sends 3 (clean).
        action.notifyOperationChanged(state ? 2 : 3);
    }
    /**
     * @return the 3D controller of the performer
     */
    private Vue3DController getVue3DController() {
        return getPerformer().getController().get3DController();
    }
    /**
     * @return the highlight of the 3D controller
     */
    private VueHighlight getHighlight3() {
        return getVue3DController().getHighlight();
    }
    /**
     * @return the constraint system of the 3D controller
     */
    private VueConstraintSystem getConstraintSystem2() {
        return getVue3DController().getConstraintSystem();
    }
    /**
     * @return the snapTool
     */
    private SnapTool getSnapTool() {
        return snapTool;
    }

    /** 
     * @param options
     */
    public void onSnap(RayTraceOptions options) {
    }
    /** 
     * retrieves the hitEntities from the "options", stores snap point and normal of a hit face
     * without a known shape in pointsByEntity, then selects the first hit entity
     * 
     * @param options
     * @param selectionFlag
     *                is a flag indicating iff the selection was final (using key modifiers)
     */
    public void onSelection(RayTraceOptions options, boolean selectionFlag) {
        RayTraceOptionsImpl raster = (RayTraceOptionsImpl) options;
        VueEntity[] entities = raster.getHitEntities();
        if (entities != null && entities.length > 0) {
            // remember point and normal of faces without a known shape
            if (entities[0].getType() == 7) {
                VueFaceInfo info = (VueFaceInfo) entities[0].getEntityInfo();
                // Faces of unknown shape (0) have no analytic geometry the solver can use. The
                // snap point and normal are kept per face and fed to the solver as extra geometry
                // on every solve. A later hit on the same face replaces the earlier pair.
                if (info.getShape() == 0) {
                    pointsByEntity.put(
                        entities[0],
                        new PAN_CtlPoint[] {
                            raster.getSnapPoint(entities[0], null),
                            raster.getNormal(entities[0], null)
                        });
                }
            }
            // The current mode decides whether the first hit becomes the mobile or the fixed
            // feature. Other hits are ignored.
            if (mode == 0) { // mobile selection
                selectMobileEntity(entities[0]);
            } else { // fixed selection
                selectFixedEntity(entities[0]);
            }
        }
    }
    /**
     * class used by the constraint table to display its model
     * the model displays the constraints as string and whether they are anti-aligned
     */
    private class ConstraintTableModel implements CTableModel {
        private Vector constraints = null;
        private String[] columnNames = null;

        /**
         * Constructor(vector, String[]) to initialize constraints and columnNames
         * @param vect
         * @param column
         */
        public ConstraintTableModel(Vector vect, String[] column) {
            constraints = vect;
            columnNames = column;

        }
        /** 
         * @return row count
         */
        public int getRowCount() {
            return constraints.size();
        }
        /**
         * @return column count
         */
        public int getColumnCount() {
            return columnNames.length;
        }
        /**
         * @param column
         * @return column name
         */
        public String getColumnName(int column) {
            return columnNames[column];
        }
        /** 
         * @param column
         * @return class of column value, for example Boolean or String
         */
        public Class getColumnClass(int column) {
            // The class is read from row 0, which requires at least one row to exist when the
            // table asks.
            return getValueAt(0, column).getClass();
        }

        /**
         * @param row
         * @param column
         * @return true iff the column is 1
         */
        public boolean isCellEditable(int row, int column) {
            // Only the anti-aligned column is editable; the description column is built by
            // Constraint.toString.
            return column == 1;
        }
        /**
         * @param row
         * @param column
         * @return value at (row/column)
         */
        public Object getValueAt(int row, int column) {
            Constraint cp = (Constraint) constraints.elementAt(row);
            switch (column) {
                case 0 :
                    return cp.toString();
                case 1 :
                    return new Boolean(cp.isEnabled());
                default :
                    return null;
            }
        }

        /**
         * sets the anti-aligned flag and updates the preview if it changed
         * @param value
         * @param row
         * @param column
         */
        public void setValueAt(Object value, int row, int column) {
            if (column == 1 && value instanceof Boolean) {
                Constraint cp = (Constraint) constraints.elementAt(row);
                if (cp != null) {
                    boolean e1 = cp.isEnabled();
                    boolean e2 = ((Boolean) value).booleanValue();
                    cp.setEnabled2(e2);
                    // The preview is recomputed only when the flag actually changes, avoiding a
                    // solve and animation on a no-op edit.
                    if (e1 != e2) {
                        previewValid = false;
                        updatePreview();
                    }
                }
            }
        }
    }

    /**
     * stores a constraint
     */
    private class Constraint {
        private int type;
        private VueEntity fixedEntity;
        private VueEntity mobileEntity;
        private boolean enabled;

        /**
         * Constructor to initialize values of type and entity
         * @param cType
         * @param mobile
         * @param fixed
         * @param enable the anti-aligned flag
         */
        public Constraint(int cType, VueEntity mobile, VueEntity fixed, boolean enable) {
            this.type = cType;
            this.fixedEntity = fixed;
            this.mobileEntity = mobile;
            this.enabled = enable;
        }
        /**
         * @return the constraint type
         */
        public int getType4() {
            return type;
        }
        /**
         * returns the mobile entity
         * @return VueEntity, is the mobile entity
         */
        public VueEntity getMobileEntity() {
            return mobileEntity;
        }

        /**
         * returns the fixed entity
         * @return VueEntity, is the fixed entity
         */
        public VueEntity getFixedEntity() {
            return fixedEntity;
        }
        /**
         * @return true iff the constraint is anti-aligned
         */
        public boolean isEnabled() {
            return enabled;
        }
        /**
         * sets the anti-aligned flag
         * @param b
         */
        public void setEnabled2(boolean b) {
            enabled = b;
        }
        /**
         * @return a string representation of the constraint 
         */
        public String toString() {
            String out = "";
            int type = getType4();
            String constraintName = null;
            String entity1Type = null;
            String entity2Type = null;

            switch (type) {
                case 0 :
                    constraintName = getResource(PARALLEL_LABEL);
                    constraintName = constraintName != null ? constraintName : "Parallel";
                    break;
                case 1 :
                    constraintName = getResource(PERPENDICULAR_LABEL);
                    constraintName = constraintName != null ? constraintName : "Perpendicular";
                    break;
                case 2 :
                    constraintName = getResource(CONCENTRIC_LABEL);
                    constraintName = constraintName != null ? constraintName : "Concentric";
                    break;
                case 3 :
                    constraintName = getResource(COINCIDENT_LABEL);
                    constraintName = constraintName != null ? constraintName : "Coincient";
                    break;
                default :
                    constraintName = "";
                    break;
            }
            out = out + constraintName;

            // Both entities are non-null, because addConstraint builds a Constraint only when both
            // features exist.
            VueEntity entity = getMobileEntity();
            entity1Type = entityTypeName(entity.getType());

            out = out + "(" + entity1Type + ",";

            entity = getFixedEntity();
            entity2Type = entityTypeName(entity.getType());
            out = out + entity2Type + ")";
            return out;
        }
    }
}

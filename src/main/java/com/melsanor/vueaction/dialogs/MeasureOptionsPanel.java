package com.melsanor.vueaction.dialogs;

import com.melsanor.common.MeasureProfile;
import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.MarkupMeasure;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vueaction.ClosableDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class provides a user interface to change the options and/or indicate the current state of various features for each measure
 * tool. The class is used in conjunction with <code>MeasureToolDialog</code>, which displays a common dialog used for all measure
 * tools.
 */
public abstract class MeasureOptionsPanel implements ActionListener, ItemListener {

    // profile keys of the snapping options
    private static final String END_POINT_KEY = "EndPoint";
    private static final String MID_POINT_KEY = "MidPoint";
    private static final String CENTER_POINT_KEY = "CenterPoint";
    private static final String PIN_KEY = "Pin";
    private static final String VIA_KEY = "Via";
    private static final String ORIGIN_KEY = "Origin";
    private static final String FREE_SNAP_KEY = "FreeSnap";
    private static final String SNAP_TO_VERTEX_KEY = "SnapToVertex";

    protected static final int TYPE_DISTANCE = 0;
    protected static final int TYPE_LENGTH = 1;

    protected static final String ECAD_MEASURE_SECTION = "EcadMeasure";
    protected static final String LENGTH_UNIT_KEY = "LengthUnit";
    protected static final String MIN_DIST_LENGTH_UNIT_KEY = "MinDistLengthUnit";
    protected static final String ANGLE_UNIT_KEY = "AngleUnit";
    protected static final String PERIMETER_UNIT_KEY = "PerimeterUnit";

    private static final String SNAP_BUTTON_PANEL_NAME = "SNAP_BUTTON_PANEL";
    private static final String GEO_PROMPT_PANEL_NAME = "GEO_PROMPT_PANEL";
    // length units which can be displayed in a combo box
    protected static final int[] LENGTH_UNITS = Constants.LENGTHUNITS_LIST;
    // angle units which can be displayed in a combo box
    protected static final int[] ANGLE_UNITS = ClosableDialog.visibleModes;
    // default font size for components
    static final int FONT_SIZE = 12;
    // indicates to use the units specified in the file
    private static final int UNITS_FROM_FILE = 16;

    private CButton endPointButton;
    private CButton midPointButton;
    private CButton centerPointButton;
    private CButton pinButton;
    private CButton viaButton;
    private CButton originButton;
    private CButton freeSnapButton;
    private CButton allOnButton;
    private CButton allOffButton;
    private CRadioButton vertexRadio;
    private CRadioButton geometryRadio;

    private CPanel firstPanel;
    private CPanel snapModePanel;

    protected int lengthUnit = 1;
    protected int secondaryUnit = 1;
    protected int angleUnit = TYPE_DISTANCE;
    private Pan2DGeometry geometry = null;
    private boolean snapToVertex = true;

    // names of icons loaded from the icon cache which must be released
    private Vector loadedIconNames = new Vector();

    private CPanel rootPanel;
    // the dialog which hosts the panel
    private VueBasicDialog dialog;

    // has measurement changed?
    private boolean modified = false;

    /**
     * Constructor.
     * 
     * @param dialog
     *            the dialog parent
     */
    public MeasureOptionsPanel(VueBasicDialog dialog) {
        this.dialog = dialog;
        rootPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
        rootPanel.setName(getPanelName());
    }

    /**
     * Set the current measure dialog state. This method is invoked when a dialog is becoming active.
     * 
     * @param measuring
     *            Indicates whether the user is entering measurements as opposed to the case where the measure dialog has been
     *            activated/deactivated
     */
    public void setMeasuring(boolean measuring) {
        if (measuring) {
            getSettings().setMeasureType(getMeasureType());
            refreshSnapState();
        } else {
            // when coming out of measurea mode make sure theres no lingering stuff.
            resetMeasurement();
        }
    }

    // layout GUI components on top of rootPanel
    protected void buildLayout() {
        CPanel panel = getRootPanel();
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 5, 5, 5)));

        CPanel contentPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
        contentPanel.setBorder(null);

        firstPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
        firstPanel.setBorder(null);

        // Only measure types 2, 3 and 4 (area, angle, arc, going by their resource keys) offer the
        // vertex/geometry choice; distance and length always snap to vertices.
        if (getMeasureType() == 4 || getMeasureType() == 3 || getMeasureType() == 2) {
            if (isEcadFile()) {
                // The saved vertex mode is read only for ECAD files, because geometry picking
                // relies on ECAD entities; the current field value serves as the default.
                snapToVertex = getProfile3().getBoolean(getProfileSection(), SNAP_TO_VERTEX_KEY, snapToVertex);
            } else {
                // outside ECAD files the vertex mode is always used
                snapToVertex = true;
            }

            CPanel geom = buildGeometryPanel();
            firstPanel.add(geom);
        }

        // The snap buttons exist only for ECAD files. Code that touches them unconditionally, such
        // as setSnapButtonsEnabled or the actionPerformed radio branches, relies on them having
        // been built here first.
        if (isEcadFile()) {
            snapModePanel = buildSnapPanel();
            firstPanel.add(snapModePanel);
            contentPanel.add(firstPanel, BorderLayout.PAGE_START);
            // Disables the snap buttons when geometry mode was restored from the profile, so the
            // controls match the loaded mode.
            setSnapButtonsEnabled(snapToVertex);
        }

        CPanel innerPanel = buildContentPanel();
        contentPanel.add(innerPanel);

        CPanel extraPanel = getExtraPanel();
        if (extraPanel != null) {
            contentPanel.add(extraPanel);
        }

        panel.add(contentPanel, BorderLayout.CENTER);
    }

    protected void setButtonSelected(CAbstractButton button, boolean selected) {
        button.setSelected(selected);

        if (button instanceof CButton) {
            if (selected) {
                // A lowered bevel marks a selected toggle button and an etched border marks an
                // unselected one. The selected state on a plain button is shown only through this
                // border.
                button.setBorder(GUIFactory.createBevelBorder(1, Color.white, Color.lightGray, Color.black, Color.darkGray));
            } else {
                button.setBorder(GUIFactory.createEtchedBorder());
            }
        }
        // Forces the border to paint, because a plain button may not draw it, and then the toggle
        // state would be invisible.
        button.setBorderPainted(true);
    }

    protected CPanel buildGeometryPanel() {
        CPanel ret = GUIFactory.createPanel(new StackLayout(1, 3, 0, 0));
        ret.setBorder(null);

        CPanel snapMode = GUIFactory.createPanel(new StackLayout(1, 3, 0, 0));
        snapMode.setBorder(null);
        CButtonGroup group = GUIFactory.createButtonGroup();

        String vertexLabel = "";
        String geomLabel = "";
        String snapModeLabel = "";
        if (getMeasureType() == 4) {
            vertexLabel = "ARC_VERTEX";
            geomLabel = "ARC_GEOMETRY";
            snapModeLabel = "ARC_DEFINITION";
        } else if (getMeasureType() == 3) {
            vertexLabel = "ANGLE_VERTEX";
            geomLabel = "ANGLE_GEOMETRY";
            snapModeLabel = "ANGLE_DEFINITION";
        } else if (getMeasureType() == 2) {
            vertexLabel = "AREA_VERTEX";
            geomLabel = "AREA_GEOMETRY";
            snapModeLabel = "AREA_DEFINITION";
        }

        String prompt = getResource2(snapModeLabel);
        vertexRadio = createRadioButton(vertexLabel, group, this);
        geometryRadio = createRadioButton(geomLabel, group, this);

        vertexRadio.setSelected(snapToVertex);
        geometryRadio.setSelected(!snapToVertex);
        snapMode.setBorder(GUIFactory.createTitledBorder(prompt));
        snapMode.add(vertexRadio);
        snapMode.add(geometryRadio);

        ret.add(snapMode);

        return ret;
    }

    private boolean usesSnapping() {
        int mtype = getMeasureType();
        return (mtype == 4 || mtype == 3 || mtype == 2);
    }

    private String getSelectPrompt() {
        int mtype = getMeasureType();
        String text = "";

        switch (mtype) {
        case 2:
            text = getResource2("SELECT_SHAPE_MSG");
            break;
        case 3:
            text = getResource2("SELECT_TWO_LINES_MSG");
            break;
        case 4:
            text = getResource2("SELECT_ARC_ENTITY_MSG");
            break;
        default:
            break;
        }

        return text;
    }

    // builds the panel holding the snap controls
    protected CPanel buildSnapPanel() {
        //
        // Create buttons for snapping toggles
        //
        endPointButton = createSnapButton("ECAD_SNAP_ENDPOINT");
        midPointButton = createSnapButton("ECAD_SNAP_MIDPOINT");
        centerPointButton = createSnapButton("ECAD_SNAP_CENTERPOINT");

        pinButton = createSnapButton("ECAD_SNAP_PIN");
        viaButton = createSnapButton("ECAD_SNAP_VIA");
        originButton = createSnapButton("ECAD_SNAP_ORIGIN");

        freeSnapButton = createSnapButton("ECAD_SNAP_FREE");

        //
        // Set up the panel that will contain the snapping buttons.
        //
        CPanel ret = GUIFactory.createPanel(new GridBagLayout());
        ret.setBorder(null);

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 0;
        c.insets.left = 10;
        c.insets.bottom = 5;
        c.insets.right = 2;

        c.gridy = 0;
        c.gridx = 0;
        ret.add(endPointButton, c);
        // The extra left inset applies only to the first cell. Later buttons in the group use a
        // 2-pixel gap, and each new group starts with 8 pixels.
        c.insets.left = 2;

        c.gridx = 1;
        ret.add(midPointButton, c);

        c.gridx = 2;
        ret.add(centerPointButton, c);

        // only shown on visible ECAD pages
        if (getVueBean().isEcadPage() && !isEcadHidden()) {
            c.insets.left = 8;
            c.gridx = 3;
            ret.add(pinButton, c);
            c.insets.left = 2;

            c.gridx = 4;
            ret.add(viaButton, c);

            c.gridx = 5;
            ret.add(originButton, c);
        }

        c.gridx = 6;
        c.insets.left = 8;
        c.insets.right = 10;
        ret.add(freeSnapButton, c);

        allOnButton = createButton("ECAD_ALL_ON");
        allOnButton.addActionListener(this);
        allOffButton = createButton("ECAD_ALL_OFF");
        allOffButton.addActionListener(this);

        CPanel bottom = GUIFactory.createPanel(new StackLayout(2, 5, 6, 6));
        bottom.setBorder(null);
        bottom.add(allOnButton);
        bottom.add(allOffButton);

        CPanel snappingPanel = GUIFactory.createPanel(new StackLayout(1));
        snappingPanel.add(ret);
        snappingPanel.add(bottom);

        CPanel allTogether = GUIFactory.createPanel();
        allTogether.setBorder(GUIFactory.createTitledBorder(getResource2("ECAD_SNAPPING_MODE")));

        // For measures that support geometry picking, a card layout swaps the snap buttons for a
        // selection prompt while geometry mode is active. Other measures get a plain border
        // layout, so the card-flipping code in actionPerformed must stay guarded by usesSnapping.
        if (usesSnapping()) {
            CPanel promptPanel = GUIFactory.createPanel();
            promptPanel.add(GUIFactory.createLabel(getSelectPrompt()));
            CardLayout layout = new CardLayout();

            allTogether.setLayout(layout);
            allTogether.add(snappingPanel, SNAP_BUTTON_PANEL_NAME);
            allTogether.add(promptPanel, GEO_PROMPT_PANEL_NAME);

            // The card layout shows the first card added, the snap buttons, by default, so only
            // geometry mode needs an explicit switch.
            if (!snapToVertex) {
                layout.show((java.awt.Container) allTogether, GEO_PROMPT_PANEL_NAME);
            }
        } else {
            allTogether.setLayout(new BorderLayout());
            allTogether.add(snappingPanel);
        }

        // load initial state
        Profile p = getProfile3();

        // Endpoint, midpoint and center snapping default to on. Pin, via, origin and free snapping
        // default to off.
        boolean endPoint = p.getBoolean(getProfileSection(), END_POINT_KEY, true);
        boolean midPoint = p.getBoolean(getProfileSection(), MID_POINT_KEY, true);
        boolean centerPoint = p.getBoolean(getProfileSection(), CENTER_POINT_KEY, true);
        boolean pin = p.getBoolean(getProfileSection(), PIN_KEY, false);
        boolean via = p.getBoolean(getProfileSection(), VIA_KEY, false);
        boolean origin = p.getBoolean(getProfileSection(), ORIGIN_KEY, false);
        boolean freePoint = p.getBoolean(getProfileSection(), FREE_SNAP_KEY, false);

        // update GUI
        setButtonSelected(endPointButton, endPoint);
        setButtonSelected(midPointButton, midPoint);
        setButtonSelected(centerPointButton, centerPoint);
        setButtonSelected(pinButton, pin);
        setButtonSelected(viaButton, via);
        setButtonSelected(originButton, origin);
        setButtonSelected(freeSnapButton, freePoint);

        // copy GUI state into the measure settings
        refreshSnapState();

        return allTogether;
    }

    private CButton createSnapButton(String resName) {
        CButton button = GUIFactory.createButton();
        // loadButtonIcon returns the icon in slot 0, which may be null, and the tooltip in slot 1.
        Object[] stuff = loadButtonIcon(resName);
        CIcon icon = (CIcon) stuff[0];
        button.setIcon(icon);
        if (stuff[1] != null) {
            button.setToolTipText((String) stuff[1]);
        }

        button.addActionListener(this);
        button.setPreferredSize(new Dimension(25, 25));
        setButtonSelected(button, false);
        return button;
    }

    protected CPanel getExtraPanel() {
        return null;
    }

    /**
     * sub classes implement this method to add their main controls to <code>rootPanel</code>
     */
    protected abstract CPanel buildContentPanel();

    private boolean isEcadHidden() {
        PAN_CtlFileInfo fi = getVueBean().getFileInfo();
        if (fi != null) {
            // Hint bit 0x80000 of the file info marks hidden ECAD content; with no file info the
            // page counts as not hidden, so the pin, via and origin buttons may still be shown.
            return (fi.getHints() & 0x80000) != 0;
        } else {
            return false;
        }
    }

    private boolean isEcadFile() {
        PAN_CtlFileInfo fi = getVueBean().getFileInfo();
        // An ECAD file is file type 2 with hint bit 2 clear. The file info is dereferenced without
        // a null check, so a file must be open before the layout is built or snapping is
        // refreshed.
        boolean ecadPage = ((fi.getType() == 2) && (fi.getHints() & 2) == 0);
        return ecadPage;
    }

    // Loads the icon named in the given dialog resource. The first part of the resource
    // is skipped, the second is the icon name served by IconCache and the third is the
    // button's tooltip.
    private final Object[] loadButtonIcon(String aName) {
        StringBuffer buf = Resources.loadDialogStringBuffer(aName);
        // skip first part
        Resources.nextPart(buf);
        // get icon name
        String iconName = Resources.nextPart(buf);
        CIcon icon = IconCache.loadIcon(iconName);
        if (icon != null) {
            // Only icons that actually loaded are recorded, so releaseIcons releases exactly what
            // this panel took from the cache.
            loadedIconNames.addElement(iconName);
        }

        // extract tooltip
        String tooltip = Resources.nextPart(buf);

        return new Object[] { icon, tooltip };
    }

    private void refreshSnapState() {
        if (getSettings() != null) {
            if (snapToVertex) {
                applySnapSettings();
            } else {
                applyGeometryDefaults();
            }
        }
    }

    private void applySnapSettings() {

        // Snap element bit flags: 1 for endpoint, 2 for midpoint, 4 for center point. For example,
        // endpoint plus center gives 1 | 4 = 5.
        int snapping = 0;
        String[] layers = null;
        // For non-ECAD files the result is snapping 0, no layers and free point on, so any point
        // can be picked.
        boolean freePoint = true;

        // settings of non-ECAD files are left at their defaults
        if (isEcadFile()) {
            if (endPointButton.isSelected()) {
                snapping |= 1;
            }

            if (midPointButton.isSelected()) {
                snapping |= 2;
            }

            if (centerPointButton.isSelected()) {
                snapping |= 4;
            }

            Vector layersTmp = new Vector();
            // Layer names are collected only when the buttons are shown. A hidden button's stale
            // selection never adds a layer.
            if (getVueBean().isEcadPage() && !isEcadHidden()) {
                if (pinButton.isSelected()) {
                    layersTmp.addElement("Pin");
                }

                if (viaButton.isSelected()) {
                    layersTmp.addElement("Via");
                }

                if (originButton.isSelected()) {
                    layersTmp.addElement("Component Instance");
                }
            }

            // An empty selection passes null, not an empty array, as the layer list.
            if (layersTmp.size() > 0) {
                layers = new String[layersTmp.size()];
                layersTmp.copyInto(layers);
            }

            freePoint = freeSnapButton.isSelected();
        }

        // Vertex mode always passes 0xFF as the dimension settings and false for geometry
        // measurement.
        applyMeasureSettings(snapping, layers, freePoint, false, 0xFF);
    }

    private void applyGeometryDefaults() {
        int snapping = 0;
        // Geometry mode snaps to endpoints and centers (1 | 4 = 5) on all three ECAD layers. Area
        // also adds bit 0x10, giving 0x15 = 21.
        snapping |= 1;
        snapping |= 4;
        String layers[] = new String[] { "Pin", "Via", "Component Instance" };
        int dimensionSettings = 0;

        // Dimension settings are fixed per measure type: 4 for arc, 42 for angle and 172 for area.
        if (getMeasureType() == 4) {
            dimensionSettings = 4;
        } else if (getMeasureType() == 3) {
            dimensionSettings = 42;
        } else if (getMeasureType() == 2) {
            dimensionSettings = 172;
            snapping |= 0x10;
        }

        applyMeasureSettings(snapping, layers, false, true, dimensionSettings);
    }

    // event handling
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();

        // Every snap button acts as a toggle: each click flips its state, and the new state is
        // shown through setButtonSelected.
        if (source == this.endPointButton) {
            setButtonSelected(endPointButton, !endPointButton.isSelected());
        } else if (source == this.midPointButton) {
            setButtonSelected(midPointButton, !midPointButton.isSelected());
        } else if (source == this.centerPointButton) {
            setButtonSelected(centerPointButton, !centerPointButton.isSelected());
        } else if (source == this.pinButton) {
            setButtonSelected(pinButton, !pinButton.isSelected());
        } else if (source == this.viaButton) {
            setButtonSelected(viaButton, !viaButton.isSelected());
        } else if (source == this.originButton) {
            setButtonSelected(originButton, !originButton.isSelected());
        } else if (source == this.freeSnapButton) {
            setButtonSelected(freeSnapButton, !freeSnapButton.isSelected());
        } else if (source == this.allOnButton) {
            setButtonSelected(endPointButton, true);
            setButtonSelected(midPointButton, true);
            setButtonSelected(centerPointButton, true);

            setButtonSelected(pinButton, true);
            setButtonSelected(viaButton, true);
            setButtonSelected(originButton, true);
            setButtonSelected(freeSnapButton, true);
        } else if (source == this.allOffButton) {
            setButtonSelected(endPointButton, false);
            setButtonSelected(midPointButton, false);
            setButtonSelected(centerPointButton, false);

            setButtonSelected(pinButton, false);
            setButtonSelected(viaButton, false);
            setButtonSelected(originButton, false);
            setButtonSelected(freeSnapButton, false);
        } else if (source == this.vertexRadio) {
            // Switching mode is ignored when the mode is already active. Otherwise the pending
            // measurement is reset first, so points picked under the old mode are not carried into
            // the new one.
            if (!snapToVertex) {
                resetMeasurement();
                snapToVertex = true;
                setSnapButtonsEnabled(true);
                if (usesSnapping()) {
                    // snapModePanel uses a CardLayout only when usesSnapping() is true; this guard
                    // keeps the cast valid.
                    CardLayout layout = (CardLayout) (snapModePanel.getLayout());
                    layout.show((java.awt.Container) snapModePanel, SNAP_BUTTON_PANEL_NAME);
                }
            }
        } else if (source == this.geometryRadio) {
            if (snapToVertex) {
                resetMeasurement();
                snapToVertex = false;
                setSnapButtonsEnabled(false);

                if (usesSnapping()) {
                    CardLayout layout = (CardLayout) (snapModePanel.getLayout());
                    layout.show((java.awt.Container) snapModePanel, GEO_PROMPT_PANEL_NAME);
                }
            }
        }

        // Every action, including mode switches, pushes the current state to the measure settings
        // and persists it. Snap button states are written only for ECAD files.
        refreshSnapState();
        saveSnapProfile();
    }

    private void setSnapButtonsEnabled(boolean enable) {
        endPointButton.setEnabled(enable);
        midPointButton.setEnabled(enable);
        centerPointButton.setEnabled(enable);
        pinButton.setEnabled(enable);
        viaButton.setEnabled(enable);
        originButton.setEnabled(enable);
        freeSnapButton.setEnabled(enable);
        allOnButton.setEnabled(enable);
        allOffButton.setEnabled(enable);
    }

    protected void applyMeasureSettings(int snapToElements, String[] sortedLayers, boolean freePoint, boolean geometryMeasure,
            int dimensionSettings) {
        getSettings().setSnapToElements(snapToElements);
        getSettings().setSnapLayers(sortedLayers);
        getSettings().setFreePoint(freePoint);
        getSettings().setGeometryMeasure(geometryMeasure);
        getSettings().setDimensionSettings(dimensionSettings);
    }

    private void saveSnapProfile() {
        Profile p = getProfile3();
        if (isEcadFile()) {
            p.addBoolean(getProfileSection(), END_POINT_KEY, endPointButton.isSelected());
            p.addBoolean(getProfileSection(), MID_POINT_KEY, midPointButton.isSelected());
            p.addBoolean(getProfileSection(), CENTER_POINT_KEY, centerPointButton.isSelected());
            p.addBoolean(getProfileSection(), PIN_KEY, pinButton.isSelected());
            p.addBoolean(getProfileSection(), VIA_KEY, viaButton.isSelected());
            p.addBoolean(getProfileSection(), ORIGIN_KEY, originButton.isSelected());
            p.addBoolean(getProfileSection(), FREE_SNAP_KEY, freeSnapButton.isSelected());
        }
        // The vertex mode is saved for all files, but buildLayout reads it back only for ECAD
        // files.
        p.addBoolean(getProfileSection(), SNAP_TO_VERTEX_KEY, snapToVertex);
    }

    // release all icons
    private void releaseIcons() {
        Enumeration enums = loadedIconNames.elements();
        while (enums.hasMoreElements()) {
            String dirName = (String) enums.nextElement();
            IconCache.releaseIcon(dirName);
        }
        loadedIconNames.removeAllElements();
    }

    // builds up a combo box of the current locale's units for the given measure type
    protected CComboBox createUnitCombo(int measureType) {
        CComboBox lengthCombo = GUIFactory.createComboBox();
        // Limits the visible drop-down rows to three.
        lengthCombo.setMaximumRowCount(3);
        String title = "";
        switch (measureType) {
        case 2:
            title = getResource2("MEASURE_AREA");
            String prefix = (title != null) ? title : "";
        }

        int[] source;
        int measure;

        // Angle types 3 and 4 list angle units with measure kind 0. Area (2) lists length units as
        // kind 3, presumably squared. All other types list length units as kind 1.
        if (measureType == 4 || measureType == 3) {
            source = ANGLE_UNITS;
            measure = 0;
        } else if (measureType == 2) {
            source = LENGTH_UNITS;
            measure = 3;
        } else {
            source = LENGTH_UNITS;
            measure = 1;
        }

        // Combo indices match positions in the source array. The unit handlers map the selected
        // index back through LENGTH_UNITS or ANGLE_UNITS, so the order must not change.
        for (int i = 0; i < source.length; i++) {
            int unit = source[i];
            String unitString = Units.getUnitString(measure, unit, getUnits());
            lengthCombo.addItem(unitString);
        }

        lengthCombo.setEditable(false);
        lengthCombo.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));
        lengthCombo.addItemListener(this);

        return lengthCombo;
    }

    /**
     * What is our current length unit? In other words what units am I showing the dimensions in?
     */
    public int getIndex() {
        // A length unit of 16 means the file's own units are used, resolved here through getUnits.
        return (lengthUnit == UNITS_FROM_FILE) ? getUnits() : lengthUnit;
    }

    /**
     * Dimension properties access function.
     */
    protected void setDimensionSettings(Object dimSettings) {
        MarkupBean markupBean = getVueBean().getMarkupBean();
        if (markupBean != null) {
            markupBean.setProperty("DimensionSettings", dimSettings);
        }
    }

    /**
     * Selects the given angle unit in the combo box
     */
    public void selectAngleUnit(int unit) {
        if (getAngleCombo() == null) {
            return;
        }
        // Scans the whole array without stopping. If a unit appeared twice, the last match would
        // win. If the unit is not listed, nothing changes.
        for (int i = 0; i < ANGLE_UNITS.length; ++i) {
            if (ANGLE_UNITS[i] == unit) {
                getAngleCombo().setSelectedIndex(i);
                // The handler runs before angleUnit is updated, so it still sees the old unit and
                // computes the conversion from it.
                onAngleUnitChanged();
                angleUnit = unit;
            }
        }
    }

    /**
     * Selects the given secondary unit in the combo box
     */
    public void selectSecondaryUnit(int unit) {
        if (getSecondaryCombo() == null) {
            return;
        }
        for (int i = 0; i < LENGTH_UNITS.length; ++i) {
            if (LENGTH_UNITS[i] == unit) {
                getSecondaryCombo().setSelectedIndex(i);
                onSecondaryUnitChanged();
                secondaryUnit = unit;
            }
        }
    }

    /**
     * Sets the current length unit to the given unit. This does not convert display markups, it just sets the state in the options.
     */
    protected void setLengthUnit(int unit) {
        lengthUnit = unit;
        selectLengthUnit(lengthUnit);
    }

    /**
     * Sets the current angle unit to the given unit.
     */
    protected void setAngleUnit(int unit) {
        angleUnit = unit;
        selectAngleUnit(angleUnit);
    }

    /**
     * Selects the given length unit in the combo box
     */
    public void selectLengthUnit(int unit) {
        if (getLengthCombo() == null)
            return;
        for (int i = 0; i < LENGTH_UNITS.length; ++i) {
            if (LENGTH_UNITS[i] == unit) {
                getLengthCombo().setSelectedIndex(i);
                onLengthUnitChanged();
                lengthUnit = unit;
            }
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        if (getLengthCombo() != null && (e.getSource() == getLengthCombo())) {
            onLengthUnitChanged();
        } else if (getAngleCombo() != null && (e.getSource() == getAngleCombo())) {
            onAngleUnitChanged();
        } else if (getSecondaryCombo() != null && (e.getSource() == getSecondaryCombo())) {
            onSecondaryUnitChanged();
        }
    }

    /**
     * Invoked by implementors when the user has selected a new length unit.
     */
    protected void onLengthUnitChanged() {
        if (getLengthCombo() == null)
            return;
        int selectedIndex = getLengthCombo().getSelectedIndex();
        if (selectedIndex < 0)
            return;

        // The selected index maps directly into LENGTH_UNITS, so the combo must have been filled
        // from that array in the same order.
        int unit = LENGTH_UNITS[selectedIndex];

        // scale the length
        if (getVueBean() != null && getVueBean().getFileInfo() != null) {
            // The ratio of the new and old conversion factors rescales the shown lengths. For
            // example, old factor 1 and new factor 25.4 give a scale change of 25.4. The rescale
            // is skipped when no file is loaded.
            int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;
            double oldScale = Util.getConversionFactor(lengthUnit, dpi, getUnits());
            double newScale = Util.getConversionFactor(unit, dpi, getUnits());
            double scaleChange = newScale / oldScale;
            rescaleLength(scaleChange);
        }

        // save changes
        lengthUnit = unit;
        Profile p = getProfile3();
        p.addInteger("Options", "MEASUREMENTUNITS", lengthUnit);
    }

    /**
     * Invoked by implementors when the user has selected a new secondary length unit.
     */
    protected void onSecondaryUnitChanged() {
        if (getSecondaryCombo() == null)
            return;
        int selectedIndex = getSecondaryCombo().getSelectedIndex();
        if (selectedIndex < 0)
            return;

        int unit = LENGTH_UNITS[selectedIndex];

        // scale the length
        if (getVueBean() != null && getVueBean().getFileInfo() != null) {
            int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;
            double oldScale = Util.getConversionFactor(secondaryUnit, dpi, getUnits());
            double newScale = Util.getConversionFactor(unit, dpi, getUnits());
            double scaleChange = newScale / oldScale;
            rescaleSecondary(scaleChange);
        }

        // save changes
        secondaryUnit = unit;
        Profile p = getProfile3();
        // The secondary unit has its own key, so the primary length unit that
        // loadMeasurementUnits restores from MEASUREMENTUNITS is left as it is.
        p.addInteger(getProfileSection(), PERIMETER_UNIT_KEY, secondaryUnit);
    }

    /**
     * Invoked by implementors when the user has selected a new angle unit.
     */
    protected void onAngleUnitChanged() {
        if (getAngleCombo() == null)
            return;
        int selectedIndex = getAngleCombo().getSelectedIndex();
        if (selectedIndex < 0)
            return;

        int unit = ANGLE_UNITS[selectedIndex];

        double scale = 1.0;
        // The angle scale uses the stored angle unit as the "from" unit. Unit 0 gives degrees to
        // radians (π/180, about 0.01745) and unit 1 gives radians to degrees (about 57.2958). Any
        // other change leaves the scale at 1.0.
        if (unit == angleUnit) {
            scale = 1.0;
        } else if (unit == TYPE_DISTANCE) {
            scale = Math.PI / 180;
        } else if (unit == TYPE_LENGTH) {
            scale = 180 / Math.PI;
        }

        rescaleAngle(scale);

        // save changes
        angleUnit = unit;
        Profile p = getProfile3();
        p.addInteger(getProfileSection(), ANGLE_UNIT_KEY, angleUnit);
    }

    /**
     * Resets any pending measurements.
     */
    protected void resetMeasurement() {
        if (getSettings() != null) {
            getSettings().reset();
        }
    }

    /**
     * Returns the length combo box
     */
    protected abstract CComboBox getLengthCombo();

    /**
     * Rescales the display by the given factor
     */
    protected abstract void rescaleLength(double scaleFactor);

    /**
     * Returns the current measurement type
     */
    protected abstract int getMeasureType();

    /**
     * Rescales the display by the given factor
     */
    protected void rescaleSecondary(double scaleFactor) {
    }

    /**
     * Returns the secondary combo box
     */
    protected CComboBox getSecondaryCombo() {
        return null;
    }

    /**
     * Returns the angle combo box
     */
    protected CComboBox getAngleCombo() {
        return null;
    }

    /**
     * Rescales the display by the given factor
     */
    protected void rescaleAngle(double scaleFactor) {
    }

    /**
     * Disposes this panel
     */
    public void dispose() {
        releaseIcons();
    }

    public void setSelectedPoints(Vector points, boolean fromWorkspace) {
        applyPoints(points);
    }

    /**
     * Implementors apply new points into the display.
     */
    public abstract void applyPoints(Vector points);

    /**
     * Computes the distance between the co-ordinates in a points tuple
     */
    protected double computeDistance(Vector points) {
        double ret = 0;
        try {
            PAN_CtlPoint point1 = (PAN_CtlPoint) points.elementAt(0);
            PAN_CtlPoint point2 = (PAN_CtlPoint) points.elementAt(1);
            PAN_CtlPoint scale = getScale();

            // apply scale
            double x = Math.pow((point1.x - point2.x) / scale.x, 2);
            double y = Math.pow((point1.y - point2.y) / scale.y, 2);

            ret = Math.sqrt(x + y);
        } catch (Exception exc) {
            Messages.error("trouble while computing distance", exc);
        }
        return ret;
    }

    /**
     * Computes the sum of the distances between the co-ordinates in a points tuple
     */
    protected double computeCumulativeDistance(Vector points) {
        double ret = 0;
        try {
            Enumeration enums = points.elements();
            // With zero or one point the loop never runs and the total is 0.
            PAN_CtlPoint prevPoint = enums.hasMoreElements() ? (PAN_CtlPoint) enums.nextElement() : null;

            PAN_CtlPoint scale = getScale();
            while (enums.hasMoreElements()) {
                PAN_CtlPoint point = (PAN_CtlPoint) enums.nextElement();
                // apply scale
                double x = Math.pow((prevPoint.x - point.x) / scale.x, 2);
                double y = Math.pow((prevPoint.y - point.y) / scale.y, 2);

                ret += Math.sqrt(x + y);

                prevPoint = point;
            }
        } catch (Exception exc) {
            Messages.error("trouble while computing cumulative distance", exc);
        }
        return ret;
    }

    protected PAN_CtlPoint getScale() {
        PAN_CtlPoint scale = getVueBean().getFileInfo().getInsertion().scale;
        // A missing scale becomes (1,1). A zero axis is replaced by 1 to avoid dividing by zero.
        // This changes the scale object held in the file info in place.
        if (scale == null) {
            scale = new PAN_CtlPoint(1.0, 1.0);
        } else {
            if (scale.x == 0.0) {
                scale.x = 1.0;
            }
            if (scale.y == 0.0) {
                scale.y = 1.0;
            }
        }
        return scale;
    }

    protected PAN_CtlPoint getOffset() {
        PAN_CtlPoint offset = getVueBean().getFileInfo().getInsertion().offset;
        if (offset == null) {
            offset = new PAN_CtlPoint(0.0, 0.0);
        }
        return offset;
    }

    /**
     * Applies the current calibration to the length in the ui settings.
     */
    public double applyCalibration(boolean squared, double length) {
        double calibration = getCalibration();
        // Zero calibration counts as 1. Area-like values use the calibration squared; for example,
        // calibration 2 multiplies an area by 4.
        calibration = (calibration == 0.0) ? 1 : calibration;
        return (squared) ? length * Math.pow(calibration, 2) : length * calibration;
    }

    /**
     * Loads the current setting.
     */
    protected double getCalibration() {
        MeasureProfile cp = new MeasureProfile();
        cp.setProfile(getProfile3());
        double c = cp.getCalibration();

        c = (c == 0.0) ? 1 : c;
        return c;
    }

    /**
     * Displays a message prompting the user to update measurement markups when the calibration has been changed.
     * 
     * @param parent
     *            the parent component
     * @return the option selected by the user
     */
    public static int confirmCalibrationUpdate(Component parent) {

        String msg1 = com.melsanor.vueframe.DialogStrings.getString("UPDATE_MEASUREMENT_MARKUPS");

        String s_yes = com.melsanor.vueframe.DialogStrings.getString("YES");
        String s_no = com.melsanor.vueframe.DialogStrings.getString("NO");
        String s_cancel = com.melsanor.vueframe.DialogStrings.getString("CANCEL");
        String s_cancelStripped = Resources.getText(s_cancel);

        Object[] options = { s_yes, s_no, s_cancelStripped };

        MessageFormat format = new MessageFormat(com.melsanor.vueframe.DialogStrings.getString("UPDATE_MEASUREMENT_CALIBRATION"));
        String msg2 = format.format(null);

        int option = com.melsanor.vueframe.DialogStrings.showOptions(parent, msg2, msg1, 1, 3, null, options, options[0]);
        return option;
    }

    /**
     * Saves the given calibration.
     * 
     * @param cal
     *            the calibration (if <code>0</code>, the profile keeps its previous setting)
     */
    protected void saveCalibration(double cal) {

        // save it to profile
        MeasureProfile cp = new MeasureProfile();
        cp.setProfile(getProfile3());
        // A zero calibration leaves the profile value unchanged, yet it is still written to every
        // markup below.
        if (cal != 0) {
            cp.setCalibration(cal);
        }
        cp.writeProfile(getProfile3());

        // save it to existing markups
        if (getVueBean().getMarkupBean() != null) {
            Markup[] markups = getVueBean().getMarkupBean().getMarkups();
            for (int i = 0; i < markups.length; i++) {
                // overwritting existing calibration by this one
                markups[i].setCalibration(cal);
            }
        }
    }

    /**
     * Updates the text on all measurement markups for the current page.
     * 
     * @param mb
     *            the markup bean
     * @param curPage
     *            the current page
     */
    public static void updateMeasureMarkups(MarkupBean mb, int curPage) {
        // Iterate through all existing markups
        Markup[] markups = mb.getMarkups();
        // Only measure entities on the given page that use calibration get their text recomputed.
        // The selection is cleared and the view repainted afterwards.
        for (int pass = 0; pass < markups.length; pass++) {
            MarkupLayer[] layers = markups[pass].getLayers();
            for (int layer = 0; layer < layers.length; layer++) {
                MarkupEntity[] entities = layers[layer].getEntities();
                for (int j = 0; j < entities.length; j++) {
                    // filter entities
                    if ((entities[j].getPage() != curPage) || !(entities[j] instanceof MarkupMeasure)) {
                        continue;
                    }
                    MarkupMeasure measure = (MarkupMeasure) entities[j];
                    if (!measure.usesCalibration()) {
                        continue;
                    }
                    measure.updateText();
                }
            }
        }
        mb.selectionClear();
        mb.repaint();
    }

    /**
     * Set the points specifying the geometry that the user has highlighted
     */
    public void setGeometry(Pan2DGeometry aGeometry) {
        this.geometry = aGeometry;
    }

    /**
     * Return the geometry that has been picked, if valid
     */
    public Pan2DGeometry getGeometry() {
        return geometry;
    }

    /**
     * Returns the profile of the frame
     */
    protected Profile getProfile3() {
        return getFrame2().getProfile();
    }

    /**
     * Returns the profile section for this dialog
     */
    public String getProfileSection() {
        switch (getMeasureType()) {
        // Distance and length share one profile section, so their snap options and angle unit are
        // stored together.
        case TYPE_DISTANCE:
        case TYPE_LENGTH:
            return "DistanceDialog";
        case 2:
            return "AreaDialog";
        case 3:
            return "AngleDialog";
        case 4:
            return "ArcDialog";
        default:
            // Any other type logs an error and returns null, which the profile calls then receive
            // as their section.
            Messages.error("Un-supported measurement type " + getMeasureType());
            return null;
        }
    }

    /**
     * @return the units that this file uses If it is 0xFFFF, get the units from the registry
     */
    public int getUnits() {
        int units = getVueBean().getFileInfo().getInsertion().units;
        // 0xFFFF in the insertion units means the file carries no units, so the profile default is
        // used instead; that default falls back to 1.
        if (units == 0xFFFF) {
            units = getDefaultUnits();
        }
        return (units);
    }

    /**
     * @return the default units set in the registry
     */
    public int getDefaultUnits() {
        Profile p = getProfile3();
        return p.getInteger("Options", "DEFAULTFILEUNITS", 1);
    }

    /**
     * Loads the measurement units from the profile.
     */
    public void loadMeasurementUnits() {
        int selectedUnit = getProfile3().getInteger("Options", "MEASUREMENTUNITS", 1);
        selectLengthUnit(selectedUnit);
    }

    /**
     * Returns the dialog parent of this panel.
     */
    public VueBasicDialog getDialog() {
        return dialog;
    }

    /**
     * Returns the root panel
     */
    public CPanel getRootPanel() {
        return rootPanel;
    }

    /**
     * Set modification status. This is used to know whether some markup were creater and therefore if 'update markup' dialog needs
     * to be shown
     */
    public void setModified(boolean b) {
        this.modified = b;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Returns the name of this panel
     */
    public abstract String getPanelName();

    /**
     * Notifies this panel that the calibration has been changed
     */
    protected void onCalibrationChanged(double cal) {
    }

    /**
     * Provides the bean of the frame's active view.
     * 
     * @return get the vueBean
     */
    protected VueBean getVueBean() {
        return getFrame2().getActiveView().getVueBean();
    }

    /**
     * Provides the frame of the hosting dialog.
     * 
     * @return get the vue frame
     */
    protected VueFrame getFrame2() {
        return getDialog().getFrame();
    }

    // these wrap the builders of the hosting dialog

    protected CButton createButton(String key) {
        return getDialog().buildButton(key);
    }

    protected CLabel createLabel(String key) {
        return getDialog().buildLabel(key);
    }

    protected CCheckBox createCheckBox(String key) {
        return getDialog().buildCheckBox(key);
    }

    protected CRadioButton createRadioButton(String key, CButtonGroup group, ActionListener listener) {
        return getDialog().buildRadioButton(key, group, listener);
    }

    protected int getIntegralDigits() {
        return getDialog().getNumIntegralDigits();
    }

    protected int getFractionalDigits() {
        return getDialog().getNumFractionalDigits();
    }

    protected String getResource2(String key) {
        return getDialog().getResource(key);
    }

    // format with the dialog's digit settings
    protected final String formatValue(double did) {
        return Util.formatDouble(did, getIntegralDigits(), getFractionalDigits(), true);
    }

    // format with the given number of fractional digits
    protected final String formatValueDigits(double did, int decimalDigits) {
        return Util.formatDouble(did, getIntegralDigits(), decimalDigits, true);
    }

    // format with explicit digit counts
    protected final String formatValueRange(double did, int integralDigits, int decimalDigits) {
        return Util.formatDouble(did, integralDigits, decimalDigits, true);
    }

    protected MeasureResultListener getSettings() {
        // The hosting dialog must be a MeasureDialog2, or this cast throws. Callers still
        // null-check the result listener.
        final MeasureDialog2 vd = (MeasureDialog2) getDialog();
        return vd.getResultListener();
    }

}

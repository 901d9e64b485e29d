/*
 * Runs a design rule check on the open board from a non-modal dialog, then lets the user browse,
 * highlight and export the violations it reports. Rule switches and values are edited in a table
 * backed by DesignRuleTableModel, next to a maximum violation count and a distance units combo. On
 * Run, buildRequest turns the enabled rows into a DRCRequest, and a background Job hands it to the
 * 2D controller with this dialog as progress listener. Result batches reach onResultsUpdate, are
 * kept sorted in the violations vector, and move the buttons between idle, running and done
 * through setState. Selecting a violation fetches its entities, then selects, highlights and zooms
 * to them, and viewer model events retry entities that were not yet loaded.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DialogState;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * One instance acts as task, list selection, model and item listener, so it receives result
 * batches, violation selection changes, viewer model events and units combo changes.
 */
public class DesignRuleCheckDialog2 extends VueBasicDialog implements TaskProgressListener, CListSelectionListener, VueModelListener, ItemListener {

    /**
     * The position of each key fixes the ID that buttonAction switches on and the index used with
     * getActionButtons: 0 runs or stops, 1 resets, 2 closes and 3 opens help.
     */
    private static final String [] buttonKeys = {"ECAD_RUNDRC", "RESET", "CLOSE", "HELP"};
    private final static String profileSection = "ECAD";
    private final static String maxViolationKey = "ECAD_DRC_EDIT_MAXVIOLATION";

    /**
     * Combo entry i stands for unit type lengthUnits[i], so every selected combo index is mapped
     * back through this array before any conversion.
     */
    private static final int[] lengthUnits = Constants.LENGTHUNITS_LIST;

    /**
     * Values held in dialogMode; setState switches the controls to match, and buttonAction treats
     * any mode other than idle as a press of Stop.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_DONE = 2;

    /**
     * Keys under which getDialogState stores the rule data, the row order and the selected
     * violation, and from which setDialogState reads them back.
     */
    private static final Short ruleStateKey = new Short((short)100);
    private static final Short columnOrderKey = new Short((short)101);
    private static final Short selectedIndexKey = new Short((short)102);

    private CTable              designRuleTable;
    private DesignRuleTableModel ruleTableModel;
    private CTextField          maxViolationField;
    private CComboBox unitsCombo;
    private CList               violationList;
    private CButton             exportButton;
    private CTextArea           descriptionArea; 

    /**
     * DRCViolation objects kept sorted by brief description; list row i shows element i, so every
     * index-based selection relies on the two staying in step.
     */
    private Vector  violations;
    
    /**
     * False from the start of a check until the finished signal or a cancel; selection changes are
     * ignored while it is false.
     */
    private boolean jobFinished = false;
    /**
     * Set when some entity of the selected violation cannot be found in the viewer yet, so that a
     * later model event retries the highlight.
     */
    private boolean highlightPending = false;
    /**
     * Unit type in which the rule values are currently expressed; itemStateChanged converts from
     * it to the newly selected unit.
     */
    private int currentUnits = 1;
    private DrcCheckSetting[] rules;
    private int dialogMode = STATE_IDLE;
    /**
     * The check job in progress; cancelCheck clears it before cancelling it.
     */
    private Job searchJob = null;
    /**
     * Cleared by setValueAt when a committed cell edit is rejected; the deferred start in
     * buttonAction runs the check only while it is still true.
     */
    private boolean inputValid = true;

    /** 
     * Constructor
     *
     * @param   owner       the owner window
     *
     */
    public DesignRuleCheckDialog2(Window owner) {
        // Set dialog as non-modal
        super(owner, "ECAD_VERIFYDESIGN", buttonKeys, null, true);
        setModal(false);
        
        violations = new Vector();

        // Registration routes viewer model events to onModelEvent, where a pending highlight is
        // retried.
        getFrame().getVueEventBroadcaster().addModelListener(this);
        
        // dispose on close
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    /** 
     * Build dialog and load the saved settings.
     *
     */
    protected void buildDialog() {
        // Builds the rules panel above the results panel, then loads preferences and settings into
        // the freshly created controls.
        super.buildDialog();
        
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0,0,0,0)));

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        panel.add(createRulesPanel(), c);
        
        c.gridy = 1;
        panel.add(createResultsPanel(), c);
        
        addToCenter(panel);

        // The combo must already show the saved unit before loadSettings runs, because
        // getDistanceFactor reads its selected index to scale the stored rule values.
        loadUnitPreference();
        loadSettings();
        // Runs after loadSettings because it moves enabled rules to the top, and the enabled flags
        // come from the profile.
        applyRuleOrder();

        // Idle state also decides whether Run is enabled, which needs the loaded rules and the
        // created buttons.
        setState(STATE_IDLE);
        
        // Initialize state of violationList
        refreshViolationList();

        // Set up description of dialog
        showSelectedDescription();
    }
    
    /** 
     * Create the panel designated for design rules
     *
     */
    private CPanel createRulesPanel() {
        
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getResource("DESIGN_RULES")));

        /** Create a table for design rules */
        designRuleTable = GUIFactory.createTable();

        // The same array is handed to the table model, so edits made through the table change the
        // very rules the dialog saves, reports and exports.
        rules = createRules();
        ruleTableModel = new DesignRuleTableModel(createColumnNames(), rules);
        designRuleTable.setModel(ruleTableModel);
        
        // Column indexes match the model's enabled, description and value columns.
        designRuleTable.setPreferredColumnWidth(0, 50);
        designRuleTable.setPreferredColumnWidth(1, 220);
        designRuleTable.setPreferredColumnWidth(2, 90);

        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setPreferredSize(new Dimension(400, 118));
        scrollPane.setViewportView(designRuleTable);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        panel.add(scrollPane, c);

        
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridy = 1;
        c.gridx = 0;
        c.gridwidth = 1;
        panel.add(createMaxViolationPanel(), c);
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 1;
        panel.add(createUnitsPanel(), c);
        
        return panel;
    }

    /** 
     * Create the panel designated for maximum number of violations
     *
     */
    private CPanel createMaxViolationPanel() {
        
        CPanel panel = GUIFactory.createPanel(new FlowLayout());
        panel.setBorder(null);

        CLabel maxViolationLabel = GUIFactory.createLabel(getResource("ECAD_MAX_VIOLATION"));
        maxViolationField = GUIFactory.createTextField();
        maxViolationField.setPreferredSize(new Dimension(85, 21));
        
        panel.add(maxViolationLabel);
        panel.add(maxViolationField);
        
        return panel;
    }

    /** 
     * Create the panel designated for units information
     *
     */
    private CPanel createUnitsPanel() {
        
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(null);

        CLabel unitsLabel = GUIFactory.createLabel(getResource("DISTANCE_UNITS"));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        panel.add(unitsLabel, c);

        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        panel.add(createUnitsCombo(), c);

        return panel;
    }
    
    /** 
     * Create the distance units combo box.
     *
     */
    private CComboBox createUnitsCombo() {

        unitsCombo = GUIFactory.createComboBox();
        unitsCombo.setMaximumRowCount(3);

        String name = null;
        // One label per entry of lengthUnits in the same order, keeping combo index i aligned with
        // lengthUnits[i].
        for (int unitType = 0; unitType < lengthUnits.length; unitType++) {
            name = Units.getUnitString(1,
                                       lengthUnits[unitType], getDefaultFileUnits());
            unitsCombo.addItem((name != null) ? name : name);
        }

        unitsCombo.setEditable(false);
        unitsCombo.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Selection changes reach itemStateChanged, which rescales the rule values to the new
        // unit.
        unitsCombo.addItemListener(this);
        
        return unitsCombo;
    }

    private String[] createColumnNames() {
        return new String[] {
            getResource("ENABLED"),
            getResource("DESCRIPTION"),
            getResource("VALUE")
        };
    }

    public DrcCheckSetting[] createRules() {
        // With needIndex false the conditional prefixes add nothing, so labels carry no ordinal.
        final boolean needIndex = false;
        /** Create rows for design rules */
        return new DrcCheckSetting[] {
            new DrcCheckSetting(1,  ((needIndex)?" 1. ":"")+getResource("ECAD_MINCLEARANCE_PADTOPAD"),       1),
            new DrcCheckSetting(2,  ((needIndex)?" 2. ":"")+getResource("ECAD_MINCLEARANCE_PADTOTRACE"),     1),
            new DrcCheckSetting(3,  ((needIndex)?" 3. ":"")+getResource("ECAD_MINCLEARANCE_TRACETOTRACE"),   1),
            new DrcCheckSetting(4,  ((needIndex)?" 4. ":"")+getResource("ECAD_MINCLEARANCE_COMPTOCOMP"),     1),
            new DrcCheckSetting(5,  ((needIndex)?" 5. ":"")+getResource("ECAD_MINANNULARRING"),               1),
            new DrcCheckSetting(6,  ((needIndex)?" 6. ":"")+getResource("ECAD_MINPADDIAMETER"),              1),
            new DrcCheckSetting(7,  ((needIndex)?" 7. ":"")+getResource("ECAD_MAXVIACOUNT"),                 0),
            new DrcCheckSetting(8,  ((needIndex)?" 8. ":"")+getResource("ECAD_ACUTEANGLE"),                  1),
            new DrcCheckSetting(9,  ((needIndex)?" 9. ":"")+getResource("ECAD_MINDRILLHOLESIZE"),           1),
            new DrcCheckSetting(10, ((needIndex)?"10. ":"")+getResource("ECAD_MAXDRILLHOLESIZE"),           1),
            new DrcCheckSetting(11, ((needIndex)?"11. ":"")+getResource("ECAD_MINROUTEWIDTH"),               1),
            new DrcCheckSetting(12, ((needIndex)?"12. ":"")+getResource("ECAD_MAXROUTEWIDTH"),               1),
            new DrcCheckSetting(13, ((needIndex)?"13. ":"")+getResource("ECAD_MINROUTELENGTH"),              1),
            new DrcCheckSetting(14, ((needIndex)?"14. ":"")+getResource("ECAD_MAXROUTELENGTH"),              1),
            new DrcCheckSetting(15, ((needIndex)?"15. ":"")+getResource("ECAD_EMPTYNETS"),                  -1),
            new DrcCheckSetting(16, ((needIndex)?"16. ":"")+getResource("ECAD_UNROUTEDTRACES"),             -1),
            new DrcCheckSetting(17, ((needIndex)?"17. ":"")+getResource("ECAD_SINGLECONNECTION"),            -1),
            new DrcCheckSetting(18, ((needIndex)?"18. ":"")+getResource("ECAD_SHORTCIRCUIT"),               -1),
            new DrcCheckSetting(19, ((needIndex)?"19. ":"")+getResource("ECAD_UNCONNECTEDPIN"),             -1),
        };
    }

    /**
     * Selects the saved measurement unit in the combo and records it in currentUnits; a saved
     * value not found in lengthUnits leaves both the combo selection and currentUnits untouched.
     */
    private void loadUnitPreference() {
        int unitType = getPerformer().getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
        for (int i = 0; i < lengthUnits.length; i++) {
            if (unitType == lengthUnits[i]) {
                unitsCombo.setSelectedIndex(i);
                currentUnits = lengthUnits[i];
                break;
            }
        }
    }
    
    /**
     * Get default file units
     */
    private int getDefaultFileUnits() {
        // Insertion units of the open file, used both for the combo labels and for every
        // conversion factor in this dialog.
        int defaultUnits = getPerformer().getFileInfo().getInsertion().units;
        // file has no units: fall back to the profile's default
        if (defaultUnits == 65535) {
            defaultUnits = getPerformer().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
        }
        return defaultUnits;
    }
    
    /**
     * Ratio of the conversion factor for unit type 2 to that of the selected unit, both at the
     * file's horizontal dpi. saveSettings passes this factor to each rule and loadSettings passes
     * its reciprocal, so loading and saving use inverse scales for the same selected unit.
     */
    private double getDistanceFactor() {
        int selectedIndex = unitsCombo.getSelectedIndex();
        int currentUnitType = lengthUnits[selectedIndex];
        int screenDpi = (int)getPerformer().getFileInfo().getInsertion().dpi.x;
        double factor = Util.getConversionFactor(2, screenDpi) /
                        Util.getConversionFactor(currentUnitType, screenDpi, getDefaultFileUnits());
        return factor;
    }
    
    private void loadSettings() {
        double scale = 1.0/getDistanceFactor();
        Profile profile = getPerformer().getProfile();
        for (int i=0; i<rules.length; i++) {
            // Each rule reads its own entries from the profile and scales them into the selected
            // unit.
            rules[i].load(profile, scale);
        }
        // A missing or non-positive stored count falls back to 500 before it is shown in the
        // field.
        int maxViolation = profile.getInteger(profileSection, maxViolationKey, 500);
        if (maxViolation <= 0) maxViolation = 500;
        maxViolationField.setText(""+maxViolation);

        notifyDialogState(0);
    }
    
    /**
     * Builds a display order with enabled rules first and disabled ones after, each group keeping
     * array order. Example: if only rule type 7 is disabled, the order is 0 to 5, then 7 to 18,
     * then 6.
     */
    private void applyRuleOrder() {
        Vector enabled = new Vector();
        Vector disabled = new Vector();
        for (int i=0; i<rules.length; i++) {
            if (rules[i].isEnabled()) enabled.addElement(rules[i]);
            else disabled.addElement(rules[i]);
        }
        int[] order = new int[rules.length];
        int index = 0;
        for (int i=0; i<enabled.size(); i++)
            order[index++] = ((DrcCheckSetting)enabled.elementAt(i)).getType()-1;
        for (int i=0; i<disabled.size(); i++)
            order[index++] = ((DrcCheckSetting)disabled.elementAt(i)).getType()-1;
        // Only the display order changes here; the rules array itself is never reordered.
        ruleTableModel.setRowOrder(order);
    }

    /** 
     * Create the panel designated for results
     *
     */
    private CPanel createResultsPanel() {
        
        // Stacks the violation list with its export button above the description area.
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(GUIFactory.createTitledBorder(getResource("RESULTS")));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.BOTH;
        
        panel.add(createViolationListPanel(), c);

        c.gridy = 1;
        panel.add(createDescriptionPanel(), c);

        return panel;
    }
        
    /** 
     * Create the panel designated for violation list
     *
     */
    private CPanel createViolationListPanel() {
        
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(null);

        violationList = GUIFactory.createList();
        // Single selection, because valueChanged highlights exactly one violation at a time.
        violationList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        violationList.addListSelectionListener(this);
        
        violationList.setFixedCellHeight(violationList.getFontMetrics(violationList.getFont()).getHeight());
        
        CScrollPane violationScrollPane = GUIFactory.createScrollPane(violationList);
        // The list sits in a scroll pane so that long result sets stay inside the fixed panel
        // size.
        violationScrollPane.setPreferredSize(new Dimension(315, 125));
    
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.BOTH;
        panel.add(violationScrollPane, c);

        exportButton = GUIFactory.createButton(getResource("ECAD_EXPORT"));
        // Clicks on export are handled by dialogAction, which compares the event source with this
        // button.
        exportButton.addActionListener(this);
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;
        c.insets.top = 3;
        panel.add(exportButton, c);

        return panel;
    }
    
    /** 
     * Create the panel designated for description.
     *
     */
    private CPanel createDescriptionPanel() {
        
        CPanel panel = GUIFactory.createPanel(new GridBagLayout());
        panel.setBorder(null);

        CLabel label = GUIFactory.createLabel(getResource("DESCRIPTION_"));
        CTextScrollPane textAreaScroll = GUIFactory.createTextScrollPane();
        textAreaScroll.setPreferredSize(new Dimension(400, 67));
        descriptionArea = textAreaScroll.getTextArea();
        // The area only displays text; setDescription switches editing on just around its own
        // setText call.
        descriptionArea.setEditable(false);
        descriptionArea.setLineWrap(true);

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.bottom = 5;
        panel.add(label, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.insets.bottom = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.HORIZONTAL;
        panel.add(textAreaScroll, c);
        
        return panel;
    }

    /**
     * Rebuilds the labels from each violation's brief description and restores the previous
     * selection index. That index is a position, not a particular violation, so insertions before
     * it move the selection to a different entry.
     */
    private void refreshViolationList() {
        int lastIndex = violationList.getSelectedIndex();
        String[] lbls = new String[violations.size()];
        for (int i=0; i<violations.size(); i++) {
            DRCViolation v = (DRCViolation)violations.elementAt(i);
            lbls[i] = v.getBriefDescription();
        }
        violationList.setListData(lbls);
        if (lastIndex >= 0) {
            violationList.setSelectedIndex(lastIndex);
        }
    }

    /**
     * Shows the full description of the selected violation, or an empty text when nothing is
     * selected.
     */
    private void showSelectedDescription() {
        DRCViolation violation = getSelectedViolation();
        String description = "";
        if (violation != null)
            description = violation.getDescription();
        setDescription(description);
    }

    /**
     * Fetches entity details for the given violation and for the violations
     * around the current selection that have no entities yet.
     */
    private void fetchEntityDetails(DRCViolation vioBrief) {
        // Window of two rows either side of the selection, clamped to the list. Example: selected
        // 0 in a list of 10 gives rows 0 to 2, and selected 9 gives rows 7 to 9; an empty list
        // gives no rows.
        final int neighborCount = 4;
        Vector batch = new Vector();
        int selected = getSelectedIndex();
        boolean found = false;
        int start = selected - neighborCount/2;
        if (start < 0) start = 0;
        int end = selected + neighborCount/2;
        if (end >= violations.size()) end = violations.size() - 1;
        for (int index=start; index<=end; index++) {
            DRCViolation v = (DRCViolation)violations.elementAt(index);
            // Only violations that still have no entities are requested, so rows already resolved
            // are not fetched again.
            if (v.getNumOfEntities() == 0) {
                batch.addElement(v);
                if (v == vioBrief) found = true;
            }
        }
        // The requested violation is always part of the batch, even when it lies outside the
        // window or already has entities.
        if (!found) {
            batch.addElement(vioBrief);
        }
        DRCViolation[] vios = new DRCViolation[batch.size()];
        batch.copyInto(vios);
        Vue2DController controller = getViewController();
        // Details come back as an array matched by position with vios, and each entry's entities
        // are copied onto the violation at the same index; a null result leaves every violation
        // unchanged.
        DRCViolation[] details = controller.getDRCViolationDetails(vios);
        if (details != null) {
            for (int i=0; i<vios.length; i++) {
                copyEntities(details[i], vios[i]);
            }
        }
    }

    /**
     * Appends each entity type and name of src to dest; a null on either side does nothing.
     */
    private void copyEntities(DRCViolation src, DRCViolation dest) {
        if (src == null || dest == null) return;
        int num = src.getNumOfEntities();
        for (int i=0; i<num; i++) {
            dest.addEntity(src.getEntityType(i), src.getEntityName(i));
        }
    }

    /**
     * Returns null when nothing is selected or when the vector is empty.
     */
    private DRCViolation getSelectedViolation() {
        int selectedIndex = violationList.getSelectedIndex();
        if (selectedIndex >= 0 && violations.size() > 0) {
            return (DRCViolation) violations.elementAt(selectedIndex);
        } else {
            return null;
        }
    }

    /**
     * Out-of-range indexes are ignored, so callers may pass stale positions.
     */
    public void selectViolation(int n) {
        if (n >= 0 && n < violations.size()) {
            violationList.setSelectedIndex(n);
        }
    }

    /**
     * Get index of selected violation */
    public int getSelectedIndex() {
        // Returns -1 when no violation is selected.
        return violationList.getSelectedIndex();
    }

    /**
     * Lock the dialog */
    public void lockDialog(boolean value) {
        // Only true has an effect here, disabling the dialog; false leaves it as it is.
        if (value == true) setDialogEnabled(false);
    }

    /**
     * Rescales every rule by the ratio of the new unit's conversion factor to the old unit's, then
     * records the new unit. Example: if the new factor is ten times the old one, each rule
     * receives a scale of 10 through applyScale.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        Object oSource = itemEvent.getSource();
        if (oSource == unitsCombo)
        {
            int selectedIndex = unitsCombo.getSelectedIndex();
            // An index of -1 means no selection and is ignored, so lengthUnits is never indexed
            // with it.
            if (selectedIndex < 0) return;
            int unitType = lengthUnits[selectedIndex];
            int screenDpi = (int)getPerformer().getFileInfo().getInsertion().dpi.x;
            double scale = Util.getConversionFactor(unitType, screenDpi, getDefaultFileUnits()) /
                           Util.getConversionFactor(currentUnits, screenDpi, getDefaultFileUnits());
            currentUnits = unitType;

            scaleRules(scale);
            // Refreshes the table so the rescaled values are displayed.
            designRuleTable.updateLayout();

            notifyDialogState(0);
            return;
        }
    }

    /**
     * Passes the same scale to every rule, enabled or not, so all values stay in one unit.
     */
    private void scaleRules(double scale) {
        for (int i=0; i<rules.length; i++) {
            rules[i].applyScale(scale);
        }
    }

    /**
     * Ignores selection changes while isClbViewLocked is true or before the check has finished or
     * been stopped.
     */
    public void valueChanged(EventObject eObject) {
        if (isClbViewLocked() || !jobFinished) return;
        
        if (jobFinished) {
            showSelectedDescription();
                    
            if (jobFinished) {
                // Cleared before findEntities, which sets it again if any entity of this violation
                // is not yet in the viewer.
                highlightPending = false;
                Vue2DEntity[] entities = null;
                DRCViolation violation = getSelectedViolation();
                if (violation != null) {
                    entities = findEntities(violation);
                    Vue2DController controller = getViewController();
                    // Selection and highlight are set even when entities is null, which replaces
                    // whatever the viewer had selected before.
                    controller.getSelector().set(entities, null);
                    controller.getHighlight().set(entities);
                    if (entities != null) {
                        zoomToEntities(entities);
                    }
                }
            }                    

            notifyDialogState(0);
            return;
        }
    }

    /**
     * Every viewer lookup in this dialog goes through the performer's 2D controller obtained here.
     */
    private Vue2DController getViewController() {
        return getPerformer().getController().get2DController();
    }

    /**
     * Only model events of type 3 retry a pending highlight; all other events are ignored.
     */
    public void onModelEvent(VueModelEvent event) {
        if (event.getType() == 3) {
            highlightPendingEntities();
        }
    }
    
    /**
     * Repeats the selection, highlight and zoom after a model event. The pending flag clears once
     * some entity is found or when no violation is selected, and otherwise stays set so the next
     * event tries again.
     */
    private void highlightPendingEntities() {
        if (highlightPending) {
            DRCViolation violation = getSelectedViolation();
	        if (violation != null) {
                Vue2DEntity[] entities = findEntities(violation);
                Vue2DController controller = getViewController();
                controller.getSelector().set(entities, null);
                controller.getHighlight().set(entities);
                if (entities != null) {
                    zoomToEntities(entities);
                    highlightPending = false;
                }
            } else {
                highlightPending = false;
            }
        }
    }
            
    /**
     * Resolves each type and name pair of the violation to a viewer entity, fetching details first
     * when the violation has none. Unresolved pairs set highlightPending, and the result is null
     * rather than an empty array when nothing resolves.
     */
    private Vue2DEntity[] findEntities(DRCViolation violation) {
        Vector foundEntities = new Vector();
        int numOfEntities = violation.getNumOfEntities();
        Vue2DController controller = getViewController();
        if (numOfEntities == 0) {
            fetchEntityDetails(violation);
            numOfEntities = violation.getNumOfEntities();
        }
        if (numOfEntities > 0) {
            Vue2DEntity entity = null;
            for (int i=0; i<numOfEntities; i++) {
                String type = violation.getEntityType(i);
                String nameNet = violation.getEntityName(i);
                entity = controller.getEntity(type, nameNet);
                if (entity != null) {
                    foundEntities.addElement(entity);
                } else {
                    highlightPending = true;
                }
            }
        }
        Vue2DEntity[] entities = null;
        if (foundEntities.size() > 0) {
            entities = new Vue2DEntity[foundEntities.size()];
            foundEntities.copyInto(entities);
        }
        return entities;
    }
    
    /**
     * Zooms the view to the union of the entities' extents, padded around its centre and mapped
     * back through the performer's rotation and flip.
     */
    private void zoomToEntities(Vue2DEntity[] entities) {
        PAN_CtlRange extents = null;
        for (int i=0; i<entities.length; i++) {
            PAN_CtlRange entityExtents = entities[i].getExtents();
            // Only ranges whose min.x does not exceed max.x are merged into the union; others are
            // skipped.
            if (entityExtents != null && entityExtents.min.x <= entityExtents.max.x) {
                if (extents == null) {
                    extents = new PAN_CtlRange(entityExtents);
                } else {
                    extents = extents.union(entityExtents);
                }
            }
        }
			    
		if (extents != null) {
            // Orders y so that min.y is not above max.y before the size is measured.
            if (extents.min.y > extents.max.y) {
                extents.swapY();
            }
			double width = extents.width();
			double height = extents.height();
			// A zero size borrows the other dimension, or 1.0 when both are zero, so the view
			// never collapses to a line or a point.
			if (width == 0) width = (height != 0) ? height :1.0;
			if (height == 0) height = (width != 0) ? width : 1.0;
			// Adds half the size on each side. Example: a 10 by 0 range first gets height 10, then
			// grows to 20 wide and 10 high around the same centre.
			extents.min.x -= width/2.0;
			extents.min.y -= height/2.0;
			extents.max.x += width/2.0;
			extents.max.y += height/2.0;

            // Puts the range back with min.y above max.y before the page transforms and
            // setViewExtents.
            if (extents.min.y < extents.max.y) {
                extents.swapY();
            }

            // Adjust extents for rotate, flip
            int flip = getPerformer().getFlip();
            int rotate = getPerformer().getRotate();
            // With any flip or rotation the range is offset to the page centre, unrotated and
            // unflipped there, and translated back.
            if(flip != 0 || rotate != 0)
            {
                PAN_CtlPoint pageCenter = getPerformer().getPageSize().center();

                // Calculate extents in unrotated document space coordinates
                if(rotate != 0)
                {
                    extents.rotate(pageCenter,rotate);
                    extents.swapY();
                }

                extents.offset(pageCenter);

                // Calculate extents in unflipped document coordinates from rotated extents
                if(flip != 0)
                {
                    // flip & 1 mirrors x and flip & 2 mirrors y; negating coordinates can swap
                    // which corner is smaller, hence the call to sortpoints afterwards.
                    extents.min.scale((flip & 1) != 0 ? -1.0 : 1.0, (flip & 2) != 0 ? -1.0 : 1.0);
                    extents.max.scale((flip & 1) != 0 ? -1.0 : 1.0, (flip & 2) != 0 ? -1.0 : 1.0);
                    extents.sortpoints();
                    extents.swapY();
                }

                // Undo translation to center of page
                extents.translate(pageCenter);
            }
			getPerformer().setViewExtents(extents);

		} else {
			// With no usable extents no zoom happens; the warning is posted later through
			// invokeLater instead.
			GUIFactory.getUtilities().invokeLater(new Runnable() {
				public void run() {
                    showWarning("ERROR_ENTITYINVISIBLE");
                }
            });
        }
    }


    /**
     * The export button is the only source handled here; the bottom buttons arrive through
     * buttonAction.
     */
    protected void dialogAction(ActionEvent anActionEvent) {
        Object oSource = anActionEvent.getSource();
        if (oSource == exportButton) {
            exportResults();
        }
    }

    /**
     * IDs follow the order of buttonKeys.
     */
    protected void buttonAction(int nID)
    {
        switch (nID)
        {
            case 0: // Run / Stop
            {
                if (dialogMode == STATE_IDLE) {
                    // Reset before any open cell edit is committed, so only a rejection from that
                    // commit stops this run.
                    inputValid = true;
                    stopEditing();
                    // Deferred through invokeLater, so the start reads inputValid as left by the
                    // commit above rather than by a value set earlier.
                    Runnable checkSettings = new Runnable() {
                        public void run() {
                            if (inputValid) startDesignRuleCheck();
                        }
                    };
                    GUIFactory.getUtilities().invokeLater(checkSettings);
                } else {
                    // Outside idle the first button reads Stop, so this ends the running check.
                    stopCheck();
                }
                break;
            }
            
            case 1: // Reset
                resetCheck();
                break;
                
            case 2: // Close
                // Settings are saved after closing, and only when the view is not locked.
                close();
                if (!isClbViewLocked()) {
                    saveSettings();
                }
                break;
                
            case 3: // Help
                getFrame().help();
                break;
        }
    }

    /**
     * Commits a cell still being edited so that its value reaches the model and the validation in
     * setValueAt runs.
     */
    private void stopEditing() {
        int row = designRuleTable.getEditingRow();
        int col = designRuleTable.getEditingColumn();
        if (row >= 0 && col >= 0) {
            designRuleTable.stopCellEditing(row, col);
        }
    }

    /**
     * Returns early when buildRequest rejects the input. Otherwise it cancels any earlier job,
     * marks the run unfinished, switches to running state and queues a job whose controller call
     * reports batches to onResultsUpdate through this listener.
     */
    private void startDesignRuleCheck() {
        DRCRequest request = buildRequest();
        if(request == null)
            return;

        cancelCheck();

        final DesignRuleCheckDialog2 listener = this;
        jobFinished = false;
        setState(STATE_RUNNING);
        searchJob = new Job("Get Violations")
        {
            public void doWork()
            {
                DesignRuleCheckDialog2.this.getPerformer().getController().get2DController().getDesignRuleViolations(request, listener);
                if (Thread.currentThread().isInterrupted()) {
                }
            }
        };

        getPerformer().getRootJobGroup().add(searchJob);
    }

    /**
     * Keeps the violations found so far and moves to done state; while the view is locked no
     * cancel is issued.
     */
    private void stopCheck() {
        if (!isClbViewLocked()) {
            cancelCheck();
        }
        setState(STATE_DONE);
    }
    
    /**
     * Clears the results and returns to idle, which re-enables the rule editing controls.
     */
    private void resetCheck() {
        if (!isClbViewLocked()) {
            cancelCheck();
        }
        violations.removeAllElements();
        refreshViolationList();
        setState(STATE_IDLE);
    }

    /**
     * Walks rows in display order and lets each enabled rule add itself to the request at the
     * request units factor.
     */
    private DRCRequest buildRequest() {
        DRCRequest request = new DRCRequest();
        double factor = getRequestUnitsFactor();
        DesignRuleTableModel model = ruleTableModel;
        for (int row=0; row<model.getRowCount(); row++) {
            if (((Boolean)model.getValueAt(row, 0)).booleanValue()) {
                DrcCheckSetting rule = model.getRule(row);
                rule.applyTo(request, factor);
            }
        }
        // The maximum count must parse as an integer of at least 1. Otherwise a warning is shown,
        // the field is focused with its text selected, and null tells the caller not to start.
        if (isIntAtLeast(maxViolationField.getText(), 1)) {
            request.setMaxViolations(parseMaxViolations(maxViolationField));
            // The request carries the inverse factor along with the units label and a copy of the
            // file's insertion data.
            request.setUnitsFactor(1.0/factor);
            request.setUnitsString((String)unitsCombo.getCSelectedItem());
            request.setInsertionInfo(new DocumentInsertionInfo(getPerformer().getFileInfo().getInsertion()));
        } else {
            maxViolationField.requestFocus();
            maxViolationField.selectAll();
            return null;
        }
        return request;
    }

    /**
     * Like getDistanceFactor, but relative to the file's default units; a selected unit type of 16
     * is replaced by the default units before converting. The local currentUnits shadows the field
     * and leaves it untouched.
     */
    private double getRequestUnitsFactor() {
        int def = getDefaultFileUnits();
        int currentUnits = lengthUnits[unitsCombo.getSelectedIndex()];
        int screenDpi = (int)getPerformer().getFileInfo().getInsertion().dpi.x;
        if (currentUnits == 16) currentUnits = def;
        double factor = Util.getConversionFactor(def, screenDpi) /
                         Util.getConversionFactor(currentUnits, screenDpi, def);
        return factor;
    }

    /**
     * Writes the count only when it is a valid integer of at least 1, without a warning, since the
     * dialog is already closing. Then it saves each rule with the distance factor and the selected
     * unit type.
     */
    private void saveSettings() {
        Profile profile = getPerformer().getProfile();
        double factor = getDistanceFactor();
        if (isIntAtLeastWarn(maxViolationField.getText(), 1, false)) {
            profile.addInteger(profileSection, maxViolationKey, parseMaxViolations(maxViolationField));
        }
        for (int i=0; i<rules.length; i++) {
            rules[i].save(profile, factor);
        }
        profile.addInteger("Options", "MEASUREMENTUNITS", lengthUnits[unitsCombo.getSelectedIndex()]);
    }
    
    /**
     * Returns -1 for a null field or for text that does not parse as an integer.
     */
    private int parseMaxViolations(CTextField field) {
        if (field == null) return -1;
        int value = -1;
        try {
            value = new Integer(field.getText()).intValue();
        } catch (Exception e) {
            // not a number: keep -1
        }
        return value;
    }

    /**
     * Cancels an unfinished check and, unless the view is locked, queues a job that releases
     * cached data and simplifies the viewer model. Errors in this cleanup are logged, so
     * super.close still runs.
     */
    public void close() {
        try {
            if (!jobFinished) {
                cancelCheck();
            }
            if (!isClbViewLocked()) {
                VueBean bean = getPerformer();
                if (bean != null) {
                    bean.getRootJobGroup().add(
                        new Job("Simplify Model") {
                            public void doWork() {
                                getViewController().releaseCachedData(0);
                                PAN_CtlReleaseData device = new PAN_CtlReleaseData(2,
                                                        2,
                                                        null);
                                getViewController().simplifyModel(device);
                            }
                        }
                    );
                }
                
            }
            designRuleTable.destroy();
        } catch (Exception e) {
            Messages.error("Dialog dispose exception: " + e);
        }
        super.close();
    }
    
    /**
     * Names ending in .csv get the CSV report and any other name the text report; cancelling the
     * file dialog leaves getFile null and writes nothing.
     */
    private void exportResults() {
        FileDialog fileDialog = buildFileDialog("ECAD_SAVE_AS", FileDialog.SAVE);
        fileDialog.setFile("DRC_Results.txt");
        fileDialog.show();
        
        String filename = fileDialog.getFile();
        if (filename != null) {
            // getFile holds only the name, so the chosen directory is prefixed to build the full
            // path.
            filename = fileDialog.getDirectory()+filename;
            try {
                if (filename.endsWith(".csv"))
                    writeCsvReport(filename);
                else
                    writeTextReport(filename);
            } catch (IOException e) {
                Messages.error("Error while export data to file", e);
            }
        }
    }
    
    /**
     * Writes a header, the enabled rules with their values, the count and units settings, the
     * total, and each violation's full description between separator lines.
     */
    private void writeTextReport(String filename) throws IOException {
        FileOutputStream fos = new FileOutputStream(filename);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(osw);
        PrintWriter out = new PrintWriter(bw);
        out.println(Resources.loadDialogString("DESIGN_RULE_VIOLATION_REPORT"));
        out.println("");
        out.println("");
        out.println("\t\t\t\t"+Resources.loadDialogString("VERIFY_DESIGN_SETTINGS"));
        out.println(Resources.loadDialogString("DESIGN_RULES")+":");
        // Pads using the longest label of all rules, enabled or not, so the value column lines up.
        // Example: a longest label of 30 characters and a label of 25 get 5 spaces.
        int maxLen = 0;
        for (int i=0; i<rules.length; i++) {
            String label = rules[i].getLabel();
            if (label.length() > maxLen) maxLen = label.length();
        }
        for (int i=0; i<rules.length; i++) {
            if (rules[i].isEnabled()) {
                String label = rules[i].getLabel();
                int len = label.length();
                String filler = "";
                for (int j=0; j<maxLen-len; j++) {
                    filler += " ";
                }
                // Rules whose kind is -1 are listed without a value.
                out.println("\t"+rules[i].getLabel()+filler+"\t\t"+((rules[i].getKind() != -1) ? rules[i].getValueText() : ""));
            }
        }
        
        out.println(Resources.loadDialogString("ECAD_MAX_VIOLATION")+" "+maxViolationField.getText());
        out.println(Resources.loadDialogString("DISTANCE_UNITS")+"     "+unitsCombo.getCSelectedItem());
        out.println("");
        out.println("");
        out.println(Resources.loadDialogString("TOTAL_VIOLATIONS_FOUND")+" = "+violations.size());
        out.println("");
        out.println("---------------------------------------------");
        
        for (int i=0; i<violations.size(); i++) {
            DRCViolation v = (DRCViolation)violations.elementAt(i);
            out.println(v.getDescription());
            out.println("---------------------------------------------");
        }

        out.close();
    }
    
    /**
     * Writes a blank line, then the header, then one getCSVDescription line per violation in list
     * order.
     */
    private void writeCsvReport(String filename) throws IOException {
        FileOutputStream fos = new FileOutputStream(filename);
        OutputStreamWriter osw = new OutputStreamWriter(fos);
        BufferedWriter bw = new BufferedWriter(osw);
        PrintWriter out = new PrintWriter(bw);

        out.println("\n"+Resources.loadDialogString("CSV_EXPORT_HEADER"));
        
        for (int i=0; i<violations.size(); i++) {
            DRCViolation v = (DRCViolation)violations.elementAt(i);
            String line = v.getCSVDescription();
            out.println(line);
        }        
        out.close();
    }
    
    /**
     * Prepends indentLevel spaces; for example, level 2 turns x into two spaces followed by x.
     */
    private void printIndented(PrintWriter out, String line, int indentLevel) {
        for (int j=0; j<indentLevel; j++) line = " "+line;
        out.println(line);
    }
    
    /**
     * Each new violation goes before the first stored one whose brief description sorts higher, so
     * the vector stays sorted and equal names keep their arrival order. Example: a new B arriving
     * into A, C lands at index 1.
     */
    public Object onResultsUpdate(TaskResults taskResults) {
        Object[] results = (taskResults != null) ? taskResults.getResults() : null;
        for (int i=0; results != null && i<results.length; i++) {
            String name = ((DRCViolation)results[i]).getBriefDescription();
            int insertAt = -1;
            for (int index=0; index<violations.size(); index++) {
                DRCViolation v = (DRCViolation)violations.elementAt(index);
                if (v.getBriefDescription().compareTo(name) > 0) {
                    insertAt = index;
                    break;
                }
            }
            if (insertAt == -1) {
                violations.addElement(results[i]);
            } else {
                violations.insertElementAt(results[i], insertAt);
            }
        }

        // A null taskResults marks the end of the job; only real batches refresh the list.
        if (taskResults == null)
        {
            // Job has finished
            jobFinished = true;
        } else {
            refreshViolationList();
        }

        // The mode follows jobFinished, which a cancel may already have set.
        setState(jobFinished ? STATE_DONE : STATE_RUNNING);
        notifyDialogState(0);
        return null;
    }

    /**
     * Marks the run finished even when no job exists, and clears searchJob before cancelling so a
     * second call does not cancel the same job again; without a performer nothing changes.
     */
    private void cancelCheck() {
        if(getPerformer() == null)
            return;

        jobFinished = true;
        if (searchJob != null) {
            Job tempSearchJob = searchJob;
            searchJob = null;
            tempSearchJob.cancel();
        }
    }

    /**
     * Run is enabled only when at least one rule is switched on, while Reset and Export stay off.
     * setValueAt calls this while idle, so toggling a checkbox updates Run at once.
     */
    private void setIdleState() {
        designRuleTable.setEnabled(true);
        maxViolationField.setEditable(true);
        unitsCombo.setEnabled(true);
        CButton buttons[] = getActionButtons();
        boolean enableCheck = false;
        for (int i=0; i<rules.length; i++) {
            if (rules[i].isEnabled()) {
                enableCheck = true;
                break;
            }
        }
        buttons[0].setEnabled(enableCheck);
        buttons[1].setEnabled(false);
        exportButton.setEnabled(false);
        setDescription("");
    }

    /**
     * Locks rule editing and relabels the first button Stop; Reset and Close stay disabled until
     * the check is done.
     */
    private void setRunningState() {
        designRuleTable.setEnabled(false);
        maxViolationField.setEditable(false);
        unitsCombo.setEnabled(false);
        CButton buttons[] = getActionButtons();
        buttons[0].setText(getResource("STOP"));
        buttons[1].setEnabled(false);
        buttons[2].setEnabled(false);
        setDescription(getResource("MSG_VERIFY_DESIGN_"));
    }

    /**
     * Restores the Run label but keeps it disabled until Reset. The description shows the count as
     * the first argument of MSG_VERIFY_DESIGN_DONE, or the no-error message; Export is enabled
     * only when violations exist.
     */
    private void setDoneState() {
        CButton buttons[] = getActionButtons();
        buttons[0].setText(getResource("ECAD_RUNDRC"));
        buttons[0].setEnabled(false);
        String text = "";
        if (violations.size() > 0) {
            String format = getResource("MSG_VERIFY_DESIGN_DONE");
            Object[] args = new Object[] {""+violations.size()};
            MessageFormat msgFormat = new MessageFormat(format);
            text = msgFormat.format(args);
        } else {
            text = getResource("MSG_VERIFY_DESIGN_NOERR");
        }
        setDescription(text);
        exportButton.setEnabled(violations.size() > 0);
        buttons[1].setEnabled(true);
        buttons[2].setEnabled(true);
    }
    
    /**
     * Records the mode before applying it; a value other than the three states is only recorded.
     */
    private void setState(int mode) {
        dialogMode = mode;
        switch (mode) {
            case STATE_IDLE:
                setIdleState();
                break;
            case STATE_RUNNING:
                setRunningState();
                break;
            case STATE_DONE:
                setDoneState();
                break;
        }
    }

    /**
     * Run and Close are taken from action button indices 0 and 2.
     */
    protected CComponent[] getStateComponents() {
        return new CComponent[] {
                designRuleTable,
                maxViolationField,
                unitsCombo,
                violationList,
                exportButton,
                descriptionArea,
                getActionButtons()[0], // Run
                getActionButtons()[2] // Close
        };
    }
    
    protected int getDialogType() {
        return 4;
    }
    
    /**
     * With mask 0 adds an enabled and value pair for each rule in array order, the table's row
     * order array itself rather than a copy, and the selected violation index, which is -1 when
     * nothing is selected.
     */
    public DialogState getDialogState(int contextMask) {
        DialogState state = super.getDialogState(contextMask);
        if (contextMask == 0) {
            Hashtable dataInfo = state.getState();
            Object[] ruleData = new Object[rules.length];
            for (int i=0; i<ruleData.length; i++) {
                ruleData[i] = new Object[] {new Boolean(rules[i].isEnabled()),rules[i].getValue()};
            }
            dataInfo.put(ruleStateKey, ruleData);
            dataInfo.put(columnOrderKey, ruleTableModel.getRowOrder());
            dataInfo.put(selectedIndexKey, new Integer(violationList.getSelectedIndex()));
        }
        
        return state;
    }
    
    /**
     * Expects all three entries whenever the state table is non-null, as written with mask 0, and
     * rule data of the same length and order as this dialog's rules. The stored row order array is
     * installed directly, the table is refreshed, and a non-negative selection is restored.
     */
    public void setDialogState(DialogState state) {
        super.setDialogState(state);
        Hashtable dataInfo = state.getState();
        if (dataInfo != null) {
            Object[] ruleData = (Object[])dataInfo.get(ruleStateKey);
            for (int i=0; i<ruleData.length; i++) {
                Object[] data = (Object[])ruleData[i];
                rules[i].setEnabled(((Boolean)data[0]).booleanValue());
                rules[i].setValue(data[1]);
            }
            int[] columnOrder = (int[])dataInfo.get(columnOrderKey);
            ruleTableModel.setRowOrder(columnOrder);
            designRuleTable.updateLayout();
            
            int selectedIndex = ((Integer)dataInfo.get(selectedIndexKey)).intValue();;
            if (selectedIndex >= 0) {
                violationList.setSelectedIndex(selectedIndex);
            }
        }
    }
    
    /**
     * Parses user input of distance input, displaying warnings
     * and returning null on invalid inputs.
     * @param text The input string
     * @return The new value as a Double, or null if an invalid value
     */
    private Double parseDistance(String text) {
        // Accepts any non-negative number, including 0; unparsable or negative text shows one
        // warning and yields null.
        Double value = null;
        try {
            value = new Double(text);
        } catch (NumberFormatException e) {
        }
        if (value == null || value.doubleValue() < 0.0) {
            showWarning("ASKPOSITIVEVALUE", null);
            value = null;
        }
        return value;
    }
    
    /**
     * Always warns on failure; saveSettings calls isIntAtLeastWarn directly when no warning is
     * wanted.
     */
    private boolean isIntAtLeast(String text, int minValue) {
        return isIntAtLeastWarn(text, minValue, true);
    }
    
    /**
     * Example: with minimum 1, "0" fails and "12" passes; warn false suppresses the message.
     */
    private boolean isIntAtLeastWarn(String text, int minValue, boolean warn) {
        boolean ok = false;
        try {
            int value = new Integer(text).intValue();
            ok = (value >= minValue);
        } catch (NumberFormatException e) {
        }
        if (!ok && warn) {
            showWarning("ASKPOSITIVEINTEGER", null);
        }
        return ok;
    }

    /**
     * Null becomes an empty string; the text is applied later through invokeLater, switching
     * editing on only around setText.
     */
    private void setDescription(String value) {
        final String text = (value != null) ? value : "";
        GUIFactory.getUtilities().invokeLater(new Runnable() {
            public void run() {
                descriptionArea.setEditable(true);
                descriptionArea.setText(text);
                descriptionArea.setEditable(false);
            }
        });
    }

    /**
     * Maps display rows to rules through rowOrder, where rowOrder[row] is an index into the shared
     * rules array; sorting and restored state change only rowOrder, never the array.
     */
    public class DesignRuleTableModel implements CSortableTableModel {

        // Column definition
        public static final int COLUMN_ENABLED = 0;
        public static final int COLUMN_DESCRIPTION   = 1;
        public static final int COLUMN_VALUE = 2;

        private String[] columnNames;
        private DrcCheckSetting[] rules;
        private int[] rowOrder;

        /**
         * The initial order is the identity, so row i shows rules[i] until applyRuleOrder or a
         * sort replaces it.
         */
        public DesignRuleTableModel(String[] columnNames, DrcCheckSetting[] rules) {
            this.columnNames = columnNames;
            this.rules = rules;
            // Build initial order
            rowOrder = new int[rules.length];
            for (int row=0; row<rowOrder.length; row++) {
                rowOrder[row] = row;
            }
        }
        
        /**
         * Translates a display row into its rule, as buildRequest needs when it walks rows in
         * table order.
         */
        public DrcCheckSetting getRule(int row) {
            return rules[rowOrder[row]];
        }

        /**
         * Returns null for any column other than the three defined ones.
         */
        public Object getValueAt(int row, int col) {
            switch(col) {
                case COLUMN_ENABLED:
                    return new Boolean(rules[rowOrder[row]].isEnabled());

                case COLUMN_DESCRIPTION:
                    return rules[rowOrder[row]].getLabel();
                    
                case COLUMN_VALUE:
                    return rules[rowOrder[row]].getValueText();
            }
            return null;
        }
        
        /**
         * Returns the comparable value at the given location.
         * It is up to the implementer to define the meaning
         * of this method in the case of non-string column values.
         * For example, a model might wish to display check boxes
         * or images instead of Boolean and ImageIcon values.  In
         * this case it would return useful values for "get.."
         * Value At" and "getComparableValueAt", ensuring
         * that both functions would respond identically for
         * any set of parameters. 
         * @param row
         * @param col
         * @return Object
         */
        public Object getComparableValueAt(int row, int col) {
            // The table compares the same values it displays.
            return getValueAt(row, col);          
        }
        
        /**
         * Ignores null and blank text. Kind 0 rules take integers of at least 0, and all other
         * kinds take a non-negative distance. Rejected input leaves the rule unchanged and clears
         * inputValid, so a queued run is skipped.
         */
        public void setValueAt(Object aValue, int row, int col) {
            if (aValue == null) return;
            
            if (col == COLUMN_ENABLED) {
                rules[rowOrder[row]].setEnabled(((Boolean)aValue).booleanValue());
            } else {
                String str = (String)aValue;
                if (str.trim().equals("")) return;
                str = str.trim();
                // integer-valued rules only accept zero or positive integers
                if (rules[rowOrder[row]].getKind() == 0) {
                    if (isIntAtLeast((String)aValue, 0)) {
                        rules[rowOrder[row]].setValue(new Integer(str));
                        designRuleTable.updateLayout();
                    } else {
                        inputValid = false;
                    }
                } else {
                    Double dValue = parseDistance((String)aValue);
                    if(dValue != null)
                    {
                        rules[rowOrder[row]].setValue(dValue);
                        designRuleTable.updateLayout();
                    } else {
                        inputValid = false;
                    }
                }
            }
            // While idle, refreshes the Run button, since toggling a checkbox can change whether
            // any rule is enabled.
            if (dialogMode == STATE_IDLE) setIdleState();
            notifyDialogState(0);
        }
        
        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rules.length;
        }
        
        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Derives the class from row 0, so the enabled column reports Boolean and the description
         * column String.
         */
        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        /**
         * Descriptions are never editable and the checkbox always is; a value can be edited only
         * on an enabled rule whose kind is not -1.
         */
        public boolean isCellEditable(int row, int col) {
            if (col == COLUMN_DESCRIPTION) return false;
            if (col == COLUMN_ENABLED) return true;
            return rules[rowOrder[row]].isEnabled() && rules[rowOrder[row]].getKind() != -1;
        }
        
        /**
        * Used by the sortable table model to indicate that the given column is or not sortable.
        * It is up to the implementor decide which column is sortable and which is not.
        * @param column
        * @return
        */
        public boolean sortable(int column) {
    
            //Locked view cannot be reordered
            if(isClbViewLocked())
             {
                 // Sorting is refused while isClbViewLocked is true, so the row order stays
                 // unchanged.
                 return false;
             }
             else
             {
                 return true;
             }
        }

        /**
         * Compares the two objects, returning true if o1 is smaller or equals to o2, false otherwise
          * @param o1
         * @param o2
         * @return boolean representing the comparison
         */
        public boolean compare(Object o1, Object o2)
        {
            // A null first value always counts as smaller or equal, and a null second value as
            // greater.
            if (o1 == null)
                return true;
            if (o2 == null)
                return false;
            if (o1 instanceof String && o2 instanceof String) {
                return ((String)o1).compareTo((String)o2) <= 0;
            } else if (o1 instanceof Number && o2 instanceof Number) {
                return ((Number)o1).doubleValue() <= ((Number)o2).doubleValue();
            } else if (o1 instanceof Boolean && o2 instanceof Boolean)
            {
                // Between two different booleans true counts as smaller, so enabled rows sort
                // ahead of disabled ones in ascending order.
                if (((Boolean)o1).booleanValue() == ((Boolean)o2).booleanValue())
                {
                    return true;
                }
                return ((Boolean)o1).booleanValue();
            }
            // Values of mismatched or other types always count as ordered.
            return true;
        }

        public void setOrder(int[] order)
        {
            // Composes the sort permutation with the current order: display row i takes the rule
            // from old display row order[i]. Example: rowOrder 2,0,1 and order 1,2,0 give 0,1,2.
            int[] newOrder = new int[order.length];
            for (int i = 0; i < newOrder.length; i++) {
                newOrder[i] = rowOrder[order[i]];
            }
            rowOrder = newOrder;
            notifyDialogState(0);
        }
        
        /**
         * Stores the given array itself, so later changes to it change the table order.
         */
        public void setRowOrder(int[] order) {
            rowOrder = order;
        }
        
        /**
         * Returns the live array, which getDialogState stores as it is.
         */
        public int[] getRowOrder() {
            return rowOrder;
        }
    }
}

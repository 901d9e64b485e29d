/*
 * A non-modal dialog that shows how two entities differ, split into modified, added and deleted
 * tables. Callers set both entities with setEntity1 and setEntity2 and then call update().
 * update() turns each entity's displayable attributes into text, compares them into three row
 * lists, and compares the two transforms into a fourth list. The radio buttons choose whether the
 * tables show the attribute lists or the transform list. A radio button is enabled only when its
 * list has rows, and changing the selection redisplays the lists already collected without
 * comparing again.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.search.PmiSearchHelper;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Dialog to display compare results between two VueEntities.
 */

public class SMVueCompareResultsDialog extends VueBasicDialog {
    
    /**
     * Both entities stay null until their setters run; while either is null, the collect methods
     * empty their lists and return early.
     */
    private VueEntity entity1 = null;
    private VueEntity entity2 = null;
    
    /**
     * The selected button chooses which row lists feed the tables. The enabled state marks whether
     * that kind of difference was found, and refreshTables needs a button to be both selected and
     * enabled before it shows its rows.
     */
    private CRadioButton attributesButton;
    private CRadioButton transformButton;
    
    /**
     * The modified table has three columns: name, first value and second value. The added and
     * deleted tables have two columns: name and value.
     */
    private CTable modifiedTable;
    private TableModel modifiedModel;
    
    private CTable addedTable;
    private TableModel addedModel;
    
    private CTable deletedTable;
    private TableModel deletedModel;
    
    /**
     * Each element is an Object[] row shaped for its table: changed and transform rows hold {name,
     * value1, value2}, and added and deleted rows hold {name, value}.
     */
    private Vector changedRows = new Vector();
    private Vector transformRows = new Vector();
    private Vector deletedRows = new Vector();
    private Vector addedRows = new Vector();
    
    /**
     * The modified scroll pane is 120 + 2*120 + 20 = 380 pixels wide; the added and deleted panes
     * are 120 + 120 + 20 = 260 pixels wide.
     */
    private static final int PRIMARY_COLUMN_WIDTH = 120;
    private static final int SECONDARY_COLUMN_WIDTH = 120;
    private static final int PANEL_HEIGHT = 80;

    /**
     * Creates view entity compare result dialog.
     */
    
    public SMVueCompareResultsDialog(Window owner) {
        // The button labels are in index order, so buttonAction receives 0 for CLOSE and 1 for
        // HELP.
        super(owner, "COMPARE_RESULTS", new String[] { "CLOSE", "HELP" }, null, true);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // Non-modal, so the owner window stays usable while the results are open.
        setModal(false);
        setResizable(true);

        // The radio buttons and tables must exist before buildMainPanel places them in panels.
        initComponents();
    }
    
    /**
     * Storing an entity does not recompute anything; the tables change only on the next update().
     */
    public void setEntity1(VueEntity ent) {
    	this.entity1 = ent;
    }
    
    public void setEntity2(VueEntity ent) {
    	this.entity2 = ent;
    }

    /**
     * Creates the radio buttons and the result tables.
     */
    protected void initComponents() {
        // The shared group keeps the two radio buttons mutually exclusive. Passing this as
        // listener routes their clicks to dialogAction.
        CButtonGroup group = GUIFactory.createButtonGroup();
        attributesButton = buildRadioButton("ATTRIBUTES", group, this);
        transformButton = buildRadioButton("TRANSFORM", group, this);
        attributesButton.setSelected(true);
        
        String columnName = getResource("NAME");
        String column2Name = getResource("VALUE");
        String column3Name = getResource("VALUE1");
        String column4Name = getResource("VALUE2");
        
        modifiedTable = GUIFactory.createTable();
        modifiedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        modifiedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        modifiedTable.setColumnReorderingAllowed(false);
        modifiedTable.addActionListener(this);
        // The model starts with null rows, which getRowCount reports as zero rows.
        modifiedModel = new TableModel((Object[][]) null, new String[] {
                columnName, column3Name, column4Name });
        modifiedTable.setModel(modifiedModel);
        modifiedTable.setPreferredColumnWidth(0, PRIMARY_COLUMN_WIDTH);
        modifiedTable.setPreferredColumnWidth(1, SECONDARY_COLUMN_WIDTH);
        modifiedTable.setPreferredColumnWidth(2, SECONDARY_COLUMN_WIDTH);
        modifiedTable.setAlignment(Boolean.class, 0);
        
        addedTable = GUIFactory.createTable();
        addedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        addedTable.setColumnReorderingAllowed(false);
        addedTable.addActionListener(this);
        addedModel = new TableModel((Object[][]) null, new String[] {
                columnName, column2Name });
        addedTable.setModel(addedModel);
        addedTable.setPreferredColumnWidth(0, PRIMARY_COLUMN_WIDTH);
        // Added and deleted rows carry a single value, so the value column takes the width of both
        // value columns in the modified table.
        addedTable.setPreferredColumnWidth(1, 2 * SECONDARY_COLUMN_WIDTH);
        addedTable.setAlignment(Boolean.class, 0);
        
        deletedTable = GUIFactory.createTable();
        deletedTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        deletedTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        deletedTable.setColumnReorderingAllowed(false);
        deletedTable.addActionListener(this);
        deletedModel = new TableModel((Object[][]) null, new String[] {
                columnName, column2Name });
        deletedTable.setModel(deletedModel);
        deletedTable.setPreferredColumnWidth(0, PRIMARY_COLUMN_WIDTH);
        deletedTable.setPreferredColumnWidth(1, 2 * SECONDARY_COLUMN_WIDTH);
        deletedTable.setAlignment(Boolean.class, 0);
    }

    /**
     * @see com.melsanor.dialogs.VueBasicDialog#buildDialog()
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();
        // The dialog's centre holds the radio button row above the stacked tables.
        addToCenter(buildMainPanel());
    }

    /**
     * Both collect steps run before the selection is checked, because they set the enabled state
     * that the check reads. For example, if attributes is selected but no attribute difference was
     * found while transform rows exist, transform becomes selected. If neither button is enabled,
     * the selection stays as it was and refreshTables shows three empty tables.
     */
    public void update() {
    	collectAttributeChanges();
        collectTransformChanges();
        //determine which radio button can be active
        if(attributesButton.isSelected()) {
            if (!attributesButton.isEnabled() && transformButton.isEnabled()) {
                transformButton.setSelected(true);
            }
        } else if (!transformButton.isEnabled() && attributesButton.isEnabled()) {
                    attributesButton.setSelected(true);
        }    
        refreshTables();
    }

    /**
     * @see com.melsanor.dialogs.VueBasicDialog#buttonAction(int)
     */
    @Override
    protected void buttonAction(int i) {
        // Both cases follow the order of the button label array passed to the superclass.
        switch (i) {
            case 0:
                close();
                break;

            case 1:
                getFrame().help();
                break;
        }
    }

    /**
     * @see com.melsanor.dialogs.VueBasicDialog#dialogAction(java.awt.event.ActionEvent)
     */
    @Override
    protected void dialogAction(ActionEvent e) {
        Object obj = e.getSource();
        // A radio click only switches which collected lists are shown; the comparison is not
        // repeated.
        if (obj == attributesButton || obj == transformButton) {  
            refreshTables();
        }
        else {
            super.dialogAction(e);
        }
    }

    private CPanel buildMainPanel() {
        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout());
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        mainPanel.add((Component) buildModeSelectionPanel(), BorderLayout.PAGE_START);
        mainPanel.add((Component) buildTablesPanel(), BorderLayout.CENTER);

        return mainPanel;
    }

    private CPanel buildModeSelectionPanel() {
        // Zero rows and two columns place the two radio buttons side by side.
        CPanel selectionPanel = GUIFactory.createPanel(new GridLayout(0,2));
        selectionPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        
        selectionPanel.add((Component) attributesButton);
        selectionPanel.add((Component) transformButton);

        return selectionPanel;
    }

    private CPanel buildTablesPanel() {
        // Three rows with 5-pixel gaps stack the modified, added and deleted panels at equal
        // heights.
        CPanel allTablesPanel = GUIFactory.createPanel(new GridLayout(3, 0, 5, 5));
        allTablesPanel.setBorder(null);
        allTablesPanel.add((Component) buildModifiedPanel());
        allTablesPanel.add((Component) buildAddedPanel());
        allTablesPanel.add((Component) buildDeletedPanel());
        return allTablesPanel;
    }

    private CPanel buildModifiedPanel() {
        CPanel modifiedPanel = GUIFactory.createPanel(new BorderLayout());
        modifiedPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        modifiedPanel.add((Component) GUIFactory.createLabel(getResource("MODIFIED")), BorderLayout.PAGE_START);
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setPreferredSize(new Dimension(PRIMARY_COLUMN_WIDTH + 2 * SECONDARY_COLUMN_WIDTH + 20, PANEL_HEIGHT));
        scrollPane.setViewportView((Component) modifiedTable);
        modifiedPanel.add((Component) scrollPane, BorderLayout.CENTER);

        return modifiedPanel;
    }
    private CPanel buildAddedPanel() {
        CPanel addedPanel = GUIFactory.createPanel(new BorderLayout());
        addedPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        addedPanel.add((Component) GUIFactory.createLabel(getResource("ADDED_")), BorderLayout.PAGE_START);
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setPreferredSize(new Dimension(PRIMARY_COLUMN_WIDTH + SECONDARY_COLUMN_WIDTH + 20, PANEL_HEIGHT));
        scrollPane.setViewportView((Component) addedTable);
        addedPanel.add((Component) scrollPane, BorderLayout.CENTER);

        return addedPanel;
    }
    private CPanel buildDeletedPanel() {
        CPanel deletedPanel = GUIFactory.createPanel(new BorderLayout());
        deletedPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
        deletedPanel.add((Component) GUIFactory.createLabel(getResource("DELETED_")), BorderLayout.PAGE_START);
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setPreferredSize(new Dimension(PRIMARY_COLUMN_WIDTH + SECONDARY_COLUMN_WIDTH + 20, PANEL_HEIGHT));
        scrollPane.setViewportView((Component) deletedTable);
        deletedPanel.add((Component) scrollPane, BorderLayout.CENTER);

        return deletedPanel;
    }



    /**
     * The local addedRows hides the field of the same name, so the field is reached through
     * this.addedRows. If neither branch applies, all three models receive null and show no rows.
     */
    private void refreshTables() {
        Object[][] modifiedRows = null;
        Object[][] delRows = null;
        Object[][] addedRows = null;
        if(attributesButton.isSelected() && attributesButton.isEnabled()) {
            // The vectors are copied into fresh arrays, so clearing a vector in a later collect
            // call does not change what the model is showing.
            modifiedRows = new Object[changedRows.size()][];
            changedRows.copyInto(modifiedRows);
            delRows = new Object[deletedRows.size()][];
            deletedRows.copyInto(delRows);
            addedRows = new Object[this.addedRows.size()][];
            this.addedRows.copyInto(addedRows);
        }
        else if(transformButton.isSelected() && transformButton.isEnabled()) {
            // Transform differences only produce modified rows, so the added and deleted tables
            // stay empty in this mode.
            modifiedRows = new Object[transformRows.size()][];
            transformRows.copyInto(modifiedRows);
        }
        
        modifiedModel.setRows(modifiedRows);
        modifiedTable.updateLayout();
        
        deletedModel.setRows(delRows);
        deletedTable.updateLayout();
        
        addedModel.setRows(addedRows);
        addedTable.updateLayout();
    }

    /**
     * Collects view entity transformation differences.
     */
    private void collectTransformChanges() {
        // The list is cleared first so rows from an earlier pair of entities never remain.
        transformRows.removeAllElements();
        if (entity1 == null || entity2 == null) {
            return;
        }

        HMatrix entTransform1 = entity1.getEntityTransform().getPartTransform(null);
        HMatrix entTransform2 = entity2.getEntityTransform().getPartTransform(null);

        PAN_CtlPoint pt1 = new PAN_CtlPoint();
        PAN_CtlPoint pt2 = new PAN_CtlPoint();

        // Each extracted point is compared and turned into a row string before the next call. The
        // next call receives that point object as its argument, so the rows already hold text
        // whatever the later calls write into it.
        PAN_CtlPoint position1 = entTransform1.getTranslation(pt1);
        PAN_CtlPoint position2 = entTransform2.getTranslation(pt2);

        if (!position1.equals(position2)) {
            transformRows.addElement(new Object[] { getResource("TRANSLATION"), formatPoint(position1), formatPoint(position2)});
        }
        PAN_CtlPoint scale1 = entTransform1.getScales(position1);
        PAN_CtlPoint scale2 = entTransform2.getScales(position2);

        if (!scale1.equals(scale2)) {
            transformRows.addElement(new Object[] { getResource("SCALE"), formatPoint(scale1), formatPoint(scale2) });
        }
        boolean angle1 = entTransform1.getEulerAnglesXYZ(scale1);
        boolean angle2 = entTransform2.getEulerAnglesXYZ(scale2);

        // A rotation row is added only when both angle calls return true and the resulting points
        // differ. Values are multiplied by 180/π, so for example π/2 becomes 90.
        if (angle1 == true && angle2 == true && !scale1.equals(scale2)) {
            double radiansInDeg = 180.0 / Math.PI;
            scale1.scale(radiansInDeg);
            scale2.scale(radiansInDeg);
            transformRows.addElement(new Object[] { getResource("ROTATION"), formatPoint(scale1), formatPoint(scale2) });
        }
        // The transform button is enabled only when at least one of the three transform rows was
        // produced.
        transformButton.setEnabled(transformRows.size() > 0);
    }

    /**
     * Formats a point as "(x, y, z)".
     */
    private String formatPoint(PAN_CtlPoint point) {
        // The three coordinates are joined with ", " inside parentheses, each formatted after
        // negative zero is turned into zero.
        StringBuffer buf = new StringBuffer();
        buf.append("(");
        buf.append(formatDouble(normalizeZero(point.x)));
        buf.append(", ");
        buf.append(formatDouble(normalizeZero(point.y)));
        buf.append(", ");
        buf.append(formatDouble(normalizeZero(point.z)));
        buf.append(")");
        return buf.toString();
    }
    
    private double normalizeZero(double d) {
        // -0.0 compares equal to 0.0, so this returns the positive literal in its place. A
        // coordinate of -0.0 is therefore formatted like 0.0.
        if(Math.abs(d) == 0.0) return 0.0;
        return d;
    }
    
    /**
     * A read-only table model over a row array. The whole array is swapped through setRows, and
     * the number of column names is fixed at construction.
     */
    private class TableModel implements CTableModel {
    
        private Object[][] rows;
        private String[] columnNames;

        /**
         * Creates model.
         */
        public TableModel(Object[][] rows, String[] columnNames) {
            this.rows = rows;
            this.columnNames = columnNames;
        }
        
        public void setRows(Object[][] rows) {
            this.rows = rows;
        }
        
        /**
         * @see com.melsanor.gui.CTableModel#getValueAt(int, int)
         */
        public Object getValueAt(int row, int column) {
            // Returns null when no rows are set, when the row index is past the end, or when the
            // row itself is null.
            return rows != null && row < rows.length && rows[row] != null ? rows[row][column] : null;
        }

        /**
         * @see com.melsanor.gui.CTableModel#setValueAt(java.lang.Object, int, int)
         */
        public void setValueAt(Object value, int row, int column) {
            //nothing to do - the results are read-only
        }

        /**
         * @see com.melsanor.gui.CTableModel#getColumnCount()
         */
        public int getColumnCount() {
            // The column count comes from the header array, which matches the row shapes: three
            // names for modified rows and two for added or deleted rows.
            return columnNames.length;
        }

        /**
         * @see com.melsanor.gui.CTableModel#getRowCount()
         */
        public int getRowCount() {
            return rows == null ? 0 : rows.length;
        }

        /**
         * @see com.melsanor.gui.CTableModel#getColumnName(int)
         */
        public String getColumnName(int i) {
            return columnNames[i];
        }

        /**
         * @see com.melsanor.gui.CTableModel#getColumnClass(int)
         */
        public Class getColumnClass(int i) {
            // The column class is taken from the first row's value. An empty table or null cell
            // reports String.
            Object val = getValueAt(0, i);
            return val == null ? "".getClass() : val.getClass();
        }

        /**
         * @see com.melsanor.gui.CTableModel#isCellEditable(int, int)
         */
        public boolean isCellEditable(int row, int column) {
            // Result cells are never editable, which matches the no-op setValueAt.
            return false;
        }
    } // TableModel class end
    
    /**
     * Collects view entity attribute differences.
     */
    private void collectAttributeChanges() {
        // All three lists are emptied before the null check, so a missing entity leaves no stale
        // attribute rows.
        changedRows.removeAllElements();
        deletedRows.removeAllElements();
        addedRows.removeAllElements();
        if (entity1 == null || entity2 == null) {
            return;
        }

        // The comparison runs here, so the three row lists are filled before the button state is
        // set below.
        compareAttributes(collectDisplayAttributes(entity1), collectDisplayAttributes(entity2));

        // The attributes button is enabled when any of the three lists received a row.
        attributesButton.setEnabled(changedRows.size() > 0 || this.addedRows.size() > 0 || this.deletedRows.size() > 0);
    }

    /**
     * Both values present and unequal gives a changed row. Only the second value gives an added
     * row, and only the first gives a deleted row. For example, a colour "[255, 0, 0]" present in
     * the first entity and absent from the second becomes a deleted row.
     */
    private void addAttributeChange(String attributeName, Object value1, Object value2) {
        if (value1 == null && value2 == null) {
            return;
        }
        if (value1 != null && value2 != null) {
            if (!valuesEqual(value1, value2)) {
                changedRows.addElement(new Object[] { getResource(attributeName), value1, value2});
            }
        }
        else {
            if (value1 == null) {
                this.addedRows.addElement(new Object[] { getResource(attributeName), value2 });
            }
            else {
                this.deletedRows.addElement(new Object[] { getResource(attributeName), value1 });
            }
        }
    }

    private String getEntityName(VueEntity ent) {
        return (String) getAttributeValue(ent, VueEntityAttributes.ATTRIB_NAME);
    }

    private String getVisibilityText(VueEntity ent) {
        Boolean visibility = (Boolean) getAttributeValue(ent, VueEntityAttributes.ATTRIB_VISIBILITY);
        // A missing visibility gives null, so the attribute is left out. Boolean.FALSE maps to the
        // off text, and any other Boolean maps to the on text.
        return visibility == null ? null : Boolean.FALSE.equals(visibility) ? getResource("ATTRIBUTE_OFF") : getResource("ATTRIBUTE_ON");
    }

    private String getColorText(VueEntity ent) {
        Color c = (Color) getAttributeValue(ent, VueEntityAttributes.ATTRIB_COLOR);
        // Alpha is ignored; Color(255, 128, 0) becomes "[255, 128, 0]", and a missing colour
        // becomes null.
        return c != null ? "[" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + "]" : null;
    }

    private String getTransparencyText(VueEntity ent) {
        Double t = (Double) getAttributeValue(ent, VueEntityAttributes.ATTRIB_TRANSPARENCY);
        // The stored value is shown as 1 minus itself; for example 0.25 becomes "0.75". A missing
        // value gives the fixed text "0.00", so this attribute is never dropped for being null.
        return t != null ? (new Double(1.0 - t.doubleValue())).toString() : "0.00";
    }

    /**
     * An Integer layer index is looked up in the performer's layer state and its name is returned.
     * A value that is not an Integer, is negative, or is past the end of the layer array gives
     * null, so the attribute is left out.
     */
    private String getLayerName(VueEntity ent) {
        Object objLayerID = getAttributeValue(ent, VueEntityAttributes.ATTRIB_LAYERINDEX);
        if (objLayerID != null) {
            if (objLayerID instanceof Integer) {
                int layerID = ((Integer) objLayerID).intValue();
                if (layerID >= 0) {
                    PAN_LAYER[] layers = getPerformer().getLayersState();
                    if (layers != null && layerID < layers.length) {
                        return layers[layerID].getName();
                    }
                }
            }
        }
        return null;
    }

    private String getDensityText(VueEntity ent) {
        Object objDensity = getAttributeValue(ent, VueEntityAttributes.ATTRIB_DENSITY_VALUE);
        if (objDensity instanceof Number) {
            // The number is formatted with the dialog's integral and fractional digit counts
            // before the unit text is appended.
            String strDensity = Util.formatDouble(((Number) objDensity).doubleValue(), getNumIntegralDigits(), getNumFractionalDigits());
            Object densityUnits = getAttributeValue(ent, VueEntityAttributes.ATTRIB_DENSITY_UNITS);

            int[] units;
            if (densityUnits != null && densityUnits instanceof short[]) {
                // The first two elements of the short array are copied as the unit pair, so the
                // array must hold at least two elements.
                units = new int[] { ((short[]) densityUnits)[0], ((short[]) densityUnits)[1] };
            }
            else {
                // Without a short array, the fixed pair 65535, 65535 is passed to the unit lookup
                // instead.
                units = new int[] { 65535, 65535 };
            }
            String unit = Units.getUnitString(5, units);
            return strDensity + " " + unit;
        }
        return null;
    }

    private String getRenderModeText(VueEntity ent) {
        // A missing or non-Integer render mode falls back to 1, the shaded text.
        int renderMode = 1;
        Object objRenderMode = getAttributeValue(ent, VueEntityAttributes.ATTRIB_RENDERMODE);
        if (objRenderMode != null && objRenderMode instanceof Integer) {
            renderMode = ((Integer) objRenderMode).intValue();
        }

        String strRenderMode = null;
        // A mode outside the six listed values leaves the text null, and collectDisplayAttributes
        // then skips the attribute.
        switch (renderMode) {
            case 1:
                strRenderMode = getResource("SMVIEW_SHADED");
                break;
            case 4:
                strRenderMode = getResource("SMVIEW_WIREFRAME");
                break;
            case 8:
                strRenderMode = getResource("SMVIEW_HIDDENLINE");
                break;
            case 16:
                strRenderMode = getResource("SMVIEW_SILHOUETTE");
                break;
            case 2:
                strRenderMode = getResource("SMVIEW_WIREPOLYGONS");
                break;
            case 32:
                strRenderMode = getResource("SMVIEW_SHADEDWIRE");
                break;
        }
        return strRenderMode;
    }

    /**
     * Compares the displayable attributes of both entities later on the GUI thread
     * and refreshes the tables.
     */
    private void compareEntities(final VueEntity ent1, final VueEntity ent2) {
        // The runnable adds the attribute comparison of both entities to the current row lists,
        // which it does not clear, and then redisplays them. Transform rows are not recomputed
        // here.
        Runnable r = new Runnable() {
            public void run() {
            	VueEntity[] entities = { ent1, ent2 };
            	Hashtable attributes1 = collectDisplayAttributes(ent1);
            
                Hashtable attributes2 = collectDisplayAttributes(ent2);
               
                compareAttributes(attributes1, attributes2);
            
                refreshTables();
            }
        };
        // Everything in the runnable, including the table refresh, runs later on the GUI thread
        // rather than during this call.
        GUIFactory.getUtilities().invokeLater(r);
    }

    /**
     * Keys are display names and values are text, so equality is textual. The first loop handles
     * keys of the first table as changed rows, or as deleted rows when the second table lacks
     * them. The second loop adds only keys missing from the first. For example, {Name: "A", Layer:
     * "L1"} against {Name: "B", Color: "[0, 0, 255]"} yields Name changed A→B, Layer deleted and
     * Color added. Row order follows Hashtable enumeration and is not fixed.
     */
    private void compareAttributes(Hashtable attribValues1, Hashtable attribValues2) {       
        
        for (Enumeration e = attribValues1.keys(); e.hasMoreElements();) {
            Object attrName = e.nextElement();
            addAttributeChange(attrName.toString(), attribValues1.get(attrName), attribValues2.get(attrName));
        }
       
        for (Enumeration e = attribValues2.keys(); e.hasMoreElements();) {
            Object attrName = e.nextElement();
            // Stored values are never null, so a null lookup here means the key is absent from the
            // first table and its pair was not handled by the first loop.
            if (attribValues1.get(attrName) == null) {
                addAttributeChange(attrName.toString(), null, attribValues2.get(attrName));
            }
        }
        
        // Sets the same enabled state as collectAttributeChanges, so compareEntities also updates
        // the button.
        attributesButton.setEnabled(changedRows.size() > 0 || addedRows.size() > 0 || deletedRows.size() > 0);
    }
    
    /**
     * The entity's type and subtype give the label used to look up its definition. Without a
     * definition, null is returned and collectDisplayAttributes yields an empty table.
     */
    private Enumeration getAttributeDefinitions(VueEntity ent) {
        String label = PmiSearchHelper.getEntityLabel(ent.getType(), ent.getSubType());
    	VueEntityDefinition entityDefinition = getPerformer().getController().get3DController().getEntityDefinition(label);  
        return entityDefinition != null ? entityDefinition.getAttributes() : null;
    }
    
    /**
     * Only attributes marked displayable are kept, keyed by display name with their value as text.
     * If two attributes share a display name, the later one replaces the earlier.
     */
    private Hashtable collectDisplayAttributes(VueEntity ent) {
        Hashtable hashResult = new Hashtable();
        Enumeration attrDefs = getAttributeDefinitions(ent);
        if (attrDefs == null) {
            return hashResult;
        }
        while (attrDefs.hasMoreElements()) {
            VueEntityDefinitionAttribute attrDef = (VueEntityDefinitionAttribute) attrDefs.nextElement();
            if (!attrDef.isDisplayable()) {
                continue;
            }
            String attrName = attrDef.getName();
            String attrDisplayName;
            Object attrValue;
            if (VueEntityAttributes.ATTRIB_NAME.equals(attrName)) {
                attrDisplayName = getResource("NAME");
                attrValue = getEntityName(ent);
            }
            else if (VueEntityAttributes.ATTRIB_VISIBILITY.equals(attrName)) {
                attrDisplayName = getResource("VISIBILITY");
                attrValue = getVisibilityText(ent);
            }
            else if (VueEntityAttributes.ATTRIB_TRANSPARENCY.equals(attrName)) {
                attrDisplayName = getResource("TRANSPARENCY");
                attrValue = getTransparencyText(ent);
            }
            else if (VueEntityAttributes.ATTRIB_RENDERMODE.equals(attrName)) {
                attrDisplayName = getResource("RENDER_MODE");
                attrValue = getRenderModeText(ent);
            }
            else if (VueEntityAttributes.ATTRIB_COLOR.equals(attrName)) {
                attrDisplayName = getResource("COLOR");
                attrValue = getColorText(ent);
            }
            else if (VueEntityAttributes.ATTRIB_LAYERINDEX.equals(attrName)) {
                attrDisplayName = getResource("LAYER");
                attrValue = getLayerName(ent);
            }
            else if (VueEntityAttributes.ATTRIB_DENSITY_VALUE.equals(attrName)) {
                attrDisplayName = getResource("DENSITY");
                attrValue = getDensityText(ent);
            }
            else if (VueEntityAttributes.ATTRIB_DENSITY_UNITS.equals(attrName)) {
                continue;
            }
            else if (VueEntityAttributes.ATTRIB_MESHRESOLUTION.equals(attrName)) {
                continue;
            }
            else {
                // Attributes without their own formatter use the definition's display name and the
                // effective attribute value rather than the part attribute read by
                // getAttributeValue.
                attrDisplayName = attrDef.getDisplayName();
                attrValue = ent.getEntityAttributes().getEffectiveAttribute(attrDef.getName());
            }
            // A null name or value is skipped because Hashtable rejects null keys and values. The
            // skip also lets a missing value in one entity show up as added or deleted.
            if (attrDisplayName == null || attrValue == null) {
                continue;
            }
            // The value is stored as text, so compareAttributes compares displayed strings, not
            // the underlying objects.
            hashResult.put(attrDisplayName, attrValue.toString());
        }
        return hashResult;
    }
    
    private Object getAttributeValue(VueEntity ent, Object attributeName) {
        return ent.getEntityAttributes().getPartAttribute(attributeName);
    }

    private boolean valuesEqual(Object v1, Object v2) {
        // Identical references, including two nulls, count as equal; otherwise the first value's
        // equals decides.
        return v1 == v2 || (v1 != null && v1.equals(v2));
    }
    }

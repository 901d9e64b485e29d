package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.EntitySearchInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionViewEntityBrowser;
import com.melsanor.ecadaction.EntityTableModel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Entity Browser is composed of two tabs: browsing by entity type and
 * browsing by attribute.
 *
 */
public class EntityBrowserDialog extends VueBasicDialog implements 
                                                    CChangeListener,
                                                    VueModelListener,
                                                    ActionListener {

/** Close button index. */
private static final int  CLOSE_BUTTON_INDEX = 0;

/** Help button index. */
private static final int  HELP_BUTTON_INDEX = 1;

/** Width of the list tabs. */
private static final int LIST_PANE_WIDTH = 250;

/** Width of the attributes tab. */
private static final int ATTRIBUTE_PANE_WIDTH = 300;

/** Default row height. */
private static final int DEFAULT_ROW_HEIGHT = 20;

/** Button labels. */
private static final String [] BUTTON_LABELS = {"CLOSE", "HELP"};

/** Entity List title when showing pin lists. */
private static final String PIN_LIST_TITLE = "Pin List";

/** Table where the list of owners are displayed. */
private CTable ownerTable = null;

/** Table where the list of entities of a type are displayed. */
private CTable typeTable = null;

/** Table where the filter attributes and values are displayed. */
private CTable filterTable = null;

/** Scroll pane for owner table. */
private CScrollPane ownerScrollPane = null;

/** Scroll pane for type table. */
private CScrollPane typeScrollPane = null;

/** Model of the owner table. */
private AttributeEntityTableModel ownerTableModel = null;

/** Model of the type table. */
private EntityTableModel typeTableModel = null;

/** Model of the filter table. */
private FilterTableModel filterTableModel = null;

/** Tabbed pane for the Entity Browser dialog box. */
private CTabbedPane tabbedPane = null;

/** Entity Browsing by attribute panel. */
private CPanel attributesPanel = null;

/** Entity Browsing by types panel. */
private CPanel entityTypesPanel = null;

/** Combo box containing the attributes used for browsing. */
private CComboBox attributeComboBox = null;

/** Combo box containing the owner names used for filtering. */
private CComboBox ownerComboBox = null;

/** Combo box containing the attribute values used for filtering. */
private CComboBox valueComboBox = null;

/** Export button used to save the list of owner resulting from filtering. */
private CButton exportOwnerButton = null;

/** Apply filter button to filter owners based on the value selected in the
    two combos box. */
private CButton applyOwnerFilterButton = null;

/** Entity type combo box. */
private CComboBox entityTypeComboBox = null;

/** Attribute filter combo box. */
private CComboBox filterAttributeComboBox = null;

/** Attribute filter value combo box. */
private CComboBox filterValueComboBox = null;

/** Add filter button. */
private CButton addFilterButton = null;

/** Remove filter button. */
private CButton removeFilterButton = null;

/** Export displayed entity list. */
private CButton exportListButton = null;

/** Apply filters. */
private CButton applyListFilterButton = null;

/** Definition list per attribute. */
private Hashtable definitionsByAttribute = new Hashtable();

/** Searcheable entity types. */
private Vector searchableTypes = null;

/** Searchable attributes. */
private Vector searchableAttributes = null;

/**Current entity type selected. */
private String selectedType = null;

/** Current selected attribute used in the first tab. */
private String selectedAttribute = null;

/** Specifies whether the gui is built. */
private boolean built = false;

/** Flag used by setControlsEnabled. */
private boolean busy = false;

/** Design mode or not. */
private boolean designMode = false;

/** Original page when the entity browser is opened. */
private int originalPage = -1;

/** Browser associated with this dialog. */
private EcadActionViewEntityBrowser browser = null;

/** Search information used to broadcast search actions through events.  */
private EntitySearchInfo searchInfo = new EntitySearchInfo(3);

/** Panel resize listener. */
private class MyComponentListener implements ComponentListener {

    /** Set to false right before this listener resizes the dialog itself,
        so that the resulting resize event is ignored. */
    private boolean skipNextResize = true;
    
    /** Invoked when the component's size changes. */
    public void componentResized(ComponentEvent e) {
        // skipNextResize is false only right after this listener called setSize itself. The resize
        // event that call produces is swallowed here, so clamping does not loop.
        if (!skipNextResize){
            skipNextResize = true;
            return;
        }
    
        //get the new size    
        Dimension d = EntityBrowserDialog.this.getSize();        
        // Clamp the dialog to its minimum size. The dialog is resized again only when a dimension
        // actually changed, so at most one extra resize event is generated.
        Dimension min = getMinimumSize();
        int width = d.width;
        int height = d.height;
        if (width < min.width){
            width = min.width;
        }
        if (height < min.height){
            height = min.height;
        }
        if (width != d.width || height!= d.height){
            skipNextResize=false;
            EntityBrowserDialog.this.setSize(width,height);
        }
    }
    /** Invoked when the component's position changes. */
    public void componentMoved(ComponentEvent e) { }
    /** Invoked when the component has been made visible. */
    public void componentShown(ComponentEvent e) { }
    /** Invoked when the component has been made invisible. */
    public void componentHidden(ComponentEvent e) { }
}

/** 
 * Vue2DEntityEnumerator implementation used to enumerate all the entities
 * associated with one or many types.
 *
 */
class Vue2DEntityEnumeratorImpl implements Vue2DEntityEnumerator {

    /** Entity storage. */
    Vector entities = new Vector();

    /** List of searchable types. */
    Vector types = new Vector();

    /**
     * Returns the number of types enumerated.
     * @return int Number of types.
     */
    public int getNumTypes() {
        // An empty type list reports -1 instead of 0.
        if (types.size() > 0){
            return types.size();
        }
        return -1;
    }

    /**
     * Adds a type to be enumerated.
     * @param type String Entity type name.
     */
    public void addType(String type){
        types.addElement(type);
    }

    /**
     * Gets the type at a given position.
     * @param index int position.
     * @return String Entity type name.
     */
    public String getType(int index) {
        return (String) types.elementAt(index);
    }

    /**
     * Returns the number of entities in a type.
     * @param type String Entity type name.
     * @return int Number of entities.
     */
    public int getNumEntities(String type) {
        // The per-type count and entity names are not supplied here. Entities reach this object
        // only through nextEntity, which appends them to the entities vector.
        return -1;
    }

    /**
     * Returns the name of the entity at a given position for a given type.
     * @param type String Entity type name.
     * @param index int position.
     * @return String Entity name.
     */
    public String getEntityName(String type, int index) {
        return null;
    }

    /**
     * Registers the enumeration of an entity.
     * @param entity Vue2DEntity to be registered.
     */
    public void nextEntity(Vue2DEntity entity) {    
        entities.addElement(entity);
    }

    /**
     * Show entities in a vector.
     * @return Vector Vector storing the entities.
     */
    public Vector getEntities(){
        return entities;
    }
}

/** 
 * Vue2DEntityDefinitionEnumerator implementation used to enumerate all the 
 * entity definitions of the opened design or library.
 *
 */
class Vue2DEntityDefinitionEnumeratorImpl implements 
                                            Vue2DEntityDefinitionEnumerator {

    /** Vector used to store the definitions. */
    Vector definitions = new Vector();
    
    /**
     * Returns the number of type of definitions.
     * @returns int Number of definitions.
     */
    public int getNumTypes() {
        return -1;
    }

    /**
     * Returns the entity definition name at a given position.
     * @param index int Position of the definition.
     * @returns String Definition name.
     */
    public String getType(int index) {
        return null;
    }

    /**
     * Adds a new definition to the vector.
     * @param definition Vue2DEntityDefinition Entity definition 
     *          added to the list.
     */
    public void nextDefinition(Vue2DEntityDefinition definition) {
        definitions.addElement(definition);
    }

    /**
     * Returns the list of all entity definitions.
     * @returns Vector List of definitions.
     */
    public Vector getDefinitions(){
        return definitions;
    }
}

/** 
 * EntityTableModel specialization for nets: adds a column listing the pins
 * attached to each net.
 *
 */
private class NetEntityTableModel extends EntityTableModel {

    /** Stores the pins associated with nets. */
    private IntHashtable pageMap = new IntHashtable();

    /** Index of the pin column. */
    private int pinColumn = 1;

    /**
     * Constructor. Invokes {@link #initColumns}
     *
     * @param attributes    list of attributes
     * @param entities      entities list
     * @param pinEntities   pin entities list
     */
    NetEntityTableModel(Vector attributes,
                        Vector entities,
                        Vector pinEntities) {
        initColumns(attributes, entities, pinEntities);
    }

    /**
     * Stores the attributes and entity data.
     *
     * @param attributes    list of attributes
     * @param entities      entities list
     * @param pinEntities   pin entities list
     */
    private void initColumns(Vector attributes,
                             Vector entities,
                             Vector pinEntities) {
        // There is one column per attribute plus the pin list column. pinColumn is 1, or 2 when
        // the first attribute is the "Page" column that addPageAttribute inserts in design mode.
        // The pin list therefore always follows the entity's first real attribute.
        int n = attributes.size() + 1;
        String [] names = new String[n];
        String [] columns = new String[n];
        String [] suffixes = new String[n];
        // Reads element 0 without checking, so the attribute vector must not be empty.
        if (((Vue2DEntityDefinitionAttribute) attributes.elementAt(0))
            .getName().equals("Page")) {
            pinColumn ++;
        }
        for (int i = 0; i < n; i ++) {
            String name = "";
            Vue2DEntityDefinitionAttribute attr = null;
            if (i == pinColumn) {
                name = PIN_LIST_TITLE;
            }
            else {
                // Columns after the pin column are shifted by one, because the pin column has no
                // attribute behind it. Example: with "Page" first, columns 0 and 1 map to
                // attributes 0 and 1, column 2 is the pin list, and column 3 maps to attribute 2.
                if (i > pinColumn) {
                    attr = (Vue2DEntityDefinitionAttribute)
                        attributes.elementAt(i -1);
                } else {
                    attr = (Vue2DEntityDefinitionAttribute) 
                        attributes.elementAt(i);
                }
                name = attr.getName();
                if (attr.hasSuffix()) {
                    suffixes[i] = attr.getSuffix();
                }
            }
            names[i] = name;
            columns[i] = name;
        }
        super.setNames(names);
        super.setColumns(columns);
        super.setSuffixes(suffixes);
        super.setEntities(entities);
        indexPinsByNet(pinEntities);
    } 

    /**
     * Returns the value at a specific position.
     * @param row int Row number.
     * @param column int Column number.
     * @return The pin column is a space delimited list of pin names
     *          whose attached nets are same as that of the displayed entity.
     */
    public Object getValueAt(int row, int column) {
        if (column == pinColumn) {
            Object netEntity = super.getEntities().elementAt(row);
            return buildPinText(netEntity);            
        } else {
            return super.getValueAt(row, column);
        }
    }
    
    /**
     * Returns the comparable object for use in sorting the given column.
     * @param row int Row number.
     * @param column int Column number.
     * @return Object Relevant object for sorting the column.
     */
    public Object getComparableValueAt(int row, int column){
        // Column 1 sorts by its displayed text. This matches the pin column only when no "Page"
        // column is present, because otherwise pinColumn is 2.
        if (column == 1){
            return getValueAt(row, column);
        }else{
            return super.getComparableValueAt(row, column);
        }
    }       
    
    /**
     * Builds the string delimited list of pin names for a given entity.
     * @param entity Object Entity.
     * @return String containing the list.
     */
    private String buildPinText(Object entity) {
        StringBuffer buf = new StringBuffer();

        Vue2DEntity net = (Vue2DEntity) entity;
        int page = net.getPageNumber();
        
        // Pins are indexed by page and then by net name, so a net is matched only with pins on its
        // own page. A net with no pins on its page gets an empty string.
        HashMap pinsByNet = (HashMap) pageMap.get(page);
        if (pinsByNet == null) {
            return buf.toString();
        }
        
        Vector entities = (Vector) pinsByNet.get(net.getName());
        if (entities != null) {
            for (int i = 0; i < entities.size(); i ++) {
                Vue2DEntity pin = (Vue2DEntity) entities.elementAt(i);
                String pinName = pin.getDisplayName();
                // Pins with an empty display name are skipped. A separator is added only when the
                // pin is not the last in the vector.
                if (pinName.length() > 0) {
                    buf.append(pinName);
                    if (i < entities.size() - 1) {
                        buf.append(" ");
                    }
                }
            }
        }
        
        return buf.toString();
    }

    
    /**
     * Indexes the list of pin entities based on nets.
     * @param pinEntities Vector Pin entities.
     */
    private void indexPinsByNet(Vector pinEntities) {
        for (int i = 0; i < pinEntities.size(); i ++) {
            Vue2DEntity e = (Vue2DEntity) pinEntities.elementAt(i);
            int page = e.getPageNumber();
            HashMap h = (HashMap) pageMap.get(page);
            // Pins whose "Net" attribute is null are left out of the net index. They still create
            // an empty map for their page.
            String net = (String) e.getAttribute("Net");
            if (h == null) {
                h = new HashMap();
                pageMap.put(page, h);
            }
            if (net != null) {
                Vector p = (Vector) h.get(net);
                if (p == null) {
                    p = new Vector();
                    h.put(net, p);
                }
                p.addElement(e);
            }
        }
    }
}

/** 
 * FilterTableModel to display the current user defined filters. 
 *
 */
private class FilterTableModel implements CTableModel {

    /** Storage for attribute filter. */
    Vector pair = null;

    /** Header names. */
    private String [] columnNames = {" Attribute ", " Value "};

    /** Rows storage. */
    private Vector rows = null;

    /**
     * Adds a new row to the model.
     * @param attributeName String Attribute name.
     * @param attributeValue String Attribute value.
     */
    public void addRow(String attributeName, String attributeValue) {
        // Each row is a new two-element vector of {attribute, value}. The pair field ends up
        // holding the most recently added row.
        pair = new Vector();
        pair.addElement(attributeName);
        pair.addElement(attributeValue);
        rows.addElement(pair);
    }

    /** Creates a new instance. */
    public FilterTableModel() {
        rows = new Vector();
        pair = new Vector();
    }

    /**
     * Returns the i, j position element.
     * @param row int Row position.
     * @param column int Column position.
     * @return Object Element.
     */
    public Object getValueAt(int row, int column) {
        return ((Vector) rows.elementAt(row)).elementAt(column);
    }

    /**
     * Sets the element at a given position.
     * @param value Object Element to be changed at the i, j position.
     * @param row int Row position.
     * @param column int Column position.
     */
    public void setValueAt(Object value, int row, int column) {
        ((Vector) rows.elementAt(row)).setElementAt(value, column);
    }

    /**
     * Returns the number of columns (2) in the table.
     * @return int Number of columns.
     */
    public int getColumnCount() {
        return columnNames.length;
    }

    /**
     * Returns the number of rows in the table.
     * @return int Number of rows.
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Returns the name of the column at the passed index.
     * @param n Column index.
     * @returns String Column name.
     */
    public String getColumnName(int n) {
        return columnNames[n];
    }

    /**
     * Returns the class for the column at the passed index.
     * @param n Column index.
     * @returns Class Column class.
     */
    public Class getColumnClass(int n) {
        // Reads row 0, so asking for a column class on an empty filter table fails.
        return  getValueAt(0, n).getClass ();
    }

    /**
     * Returns false (cell not editable)
     * @param row int Row position.
     * @param column int Column position.
     * @returns boolean always false.
     */
    public boolean isCellEditable(int row, int column) { return false; }
    
    /**
     * Removes all rows.
     */
    public void clearRows(){
        if (rows != null){
            rows.removeAllElements();
        }
    }

    /**
     * Removes a row.
     * @param row int Position of the row that needs to be removed.
     */
    public void removeRow(int row){
        //remove selected rows.
        if (rows != null && (row >= 0) && (row < rows.size())){
            rows.removeElementAt(row);
        }
    }
}

/**
 * Entity table cell data.
 *
 */
public class AttributeEntityTableModel implements CSortableTableModel {

    /** Attribute name. */
    private String attributeName = null;

    /** Entity vector. */
    private Vector entities = null;

    /** Page column indicator. */
    private boolean showPage = false;
    
    /** Stores the attribute suffixes based on the entity type. */
    private HashMap valueByType = null;

    /**
     * Creates a new instance with the entities matching an attribute,
     * the attribute name,the map storing attribute suffixes as a function 
     * of the entity type and a flag specifying if pages are to
     * be displayed.
     * @param entities  Vector Entities having the "attributeName" attribute.
     * @param attributeName String Attribute name.
     * @param valueByType HashMap Stores the attribute suffixes based on the
     *        entity type.
     * @param showPage flag indicating if pages are to be displayed. 
     */
    public AttributeEntityTableModel(Vector entities, String attributeName,
                                     HashMap valueByType, boolean showPage){
        this.entities = entities;
        this.attributeName = attributeName;
        this.showPage = showPage;
        this.valueByType = valueByType;
    }

    /**
     * Sets the attribute name.
     * @param attributeName String Entity attribute name.
     */
    public void setAttributeName(String attributeName){
        this.attributeName = attributeName;
    }

    /**
     * Returns the value to be displayed for a given row and column.
     * @param row int Row position.
     * @param column int Column position.
     * @return Object Value to be displayed.
     */
    public Object getValueAt(int row, int column) {
        if (entities == null){
            return "";
        }

        Vue2DEntity entity = (Vue2DEntity)entities.elementAt(row);
        if (showPage){
            if (column == 0){
                // When pages are shown, column 0 is the page number. The remaining columns shift
                // left by one, so the same Owner/Type/Value switch serves both layouts.
                return "" + entity.getPageNumber();
            }else{
                column --;
            }
        }
        if (column == 0){
            return entity.getDisplayName();
        }else if (column == 1){
            return entity.getType();
        }else if (column == 2){
            Object val = entity.getResolvedAttribute(attributeName);
            // The suffix comes from the per-type map built by buildSuffixMap. Types with no suffix
            // map to "", which joinValue leaves unchanged.
            String suffix = (String)valueByType.get(entity.getType());
            if (val == null){
                return "";
            }else if (val instanceof PAN_CtlPoint){
                PAN_CtlPoint pt = (PAN_CtlPoint)val;
                String text = formatPoint(pt);
                return joinValue(text, suffix);
            }else{
                return joinValue(val.toString(), suffix);
            }
        }
        return "";
    }

    /**
     * Returns the comparable object for use in sorting the given column.
     * @param row int Row number.
     * @param column int Column number.
     * @return Object Relevant object for sorting the column.
     */
    public Object getComparableValueAt(int row, int column){
        return getValueAt(row, column);
    }

    /** 
     * Sets the element at a given position. No implementation for this
     * method since model is not editable.
     * @param value Object Element to be changed at the i, j position.
     * @param row int Row position.
     * @param column int Column position.
     */
    public void setValueAt(Object value, int row, int column) {}

    /**
     * Returns the index of the owner column.
     * @return int Owner column index.
     */
    public int getPageOffset(){
        // This is the index of the Owner column: 1 when the Page column is shown first, otherwise
        // 0.
        return (showPage ? 1 : 0);
    }

    /**
     * Returns the index of the value column.
     * @return int Value column index.
     */
    public int getValueColumn(){
        return (showPage ? 3 : 2);
    }

    /**
     * Returns the number of columns in the table.
     * @return int Number of columns.
     */
    public int getColumnCount() {
        return (showPage ? 4 : 3);
    }

    /**
     * Returns the number of rows.
     * @return int Number of rows.
     */
    public int getRowCount() {
        if (entities == null){
            return 0;
        }
        return entities.size();
    }

    /**
     * Returns the name of the column at a given index.
     * Page column is the first one if displayed.
     * Column names are instance specific as opposed to entity list which has
     * entity type specific names.
     * @param column int Column index.
     * @return String Column name.
     */
    public String getColumnName(int column) {
        if (showPage){
            if (column == 0){
                return "Page";
            }else{
                column --;
            }
        }

        if (column == 0){
            return "Owner";
        }else if (column == 1){
            return "Type";
        }else if (column == 2){
            return "Value";
        }
        return null;
    }

    /**
     * Returns the entity located at a given row position.
     * @param row int Row position.
     * @return Vue2DEntity Entity located at the row index.
     */
    public Vue2DEntity getEntityAt(int row){
        if ((row >= 0) && (row < entities.size())){
            return (Vue2DEntity)entities.elementAt(row);
        }
        return null;
    }

    /**
     * Returns the class for the column at the passed index.
     * @param n Column index.
     * @returns Class Column class.
     */
    public Class getColumnClass(int column) {
        // Uses row 0, so the column class depends on a first row existing.
        return getValueAt(0, column).getClass();
    }

    /**
     * Returns false (non editable cells)
     * @param row Cell row index.
     * @param column Cell column index.
     * @return boolean Flag specifying if the cell is editable.
     */
    public boolean isCellEditable(int row, int column) { return false; }

    /**
     * Returns true for all columns.
     * So, all columns are sortable.
     * @param column int Column index.
     * @return boolean Flag indicating if the column is sortable.
     */
    public boolean sortable(int column){
        return true;
    }

    /**
     * Returns true if a is less than b.
     * Uses natural ordering first.
     * @returns boolean True if a < b.
     */
    public boolean compare(Object a, Object b){
        // Natural comparison first. If it throws, fall back to plain string order, which treats
        // equal strings as less-or-equal.
        try{
            return EntityTableModel.compareNatural((String)a, (String)b);
        }catch(Exception ex){
            return (((String)a).compareTo((String)b)<=0);
        }
    }

    /**
     * Executes the permutation for the table row configuration used for sorting.
     * @param order Permutation.
     */
    public void setOrder(int [] order){
        //set the new configuration
        Vector newList = new Vector(order.length);
        for (int i = 0; i < order.length; i ++){
            newList.addElement(getEntityAt(order[i]));
        }
        entities = newList;        
    }
}

/**
 * Builds the resource dialog.
 * @param parent Window Main window.
 */
public EntityBrowserDialog(Window parent, 
                           EcadActionViewEntityBrowser browser) {
    super(parent, "ECAD_ENTITY_BROWSER", null, BUTTON_LABELS, false);
    setModal(false);
    setResizable(true);
    // Value 2 is the standard Swing DISPOSE_ON_CLOSE constant.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    this.browser = browser;
    // This listener keeps a user-resized dialog from shrinking below its minimum size.
    addComponentListener(new MyComponentListener());
}

/**
* Builds this dialog.
*/
protected void buildDialog() {
    super.buildDialog();

    //Create tabbed pane
    tabbedPane = GUIFactory.createTabbedPane();
    // Tab changes are recorded into the broadcast search information through stateChanged.
    tabbedPane.addChangeListener(this);    
    attributesPanel = createAttributesPanel();
    entityTypesPanel = createTypesPanel();
    // The insertion order fixes the tab indices: entity types is 0 and attributes is 1.
    // notifySearchChanged and applySearchInfo rely on these indices.
    tabbedPane.add((Component) entityTypesPanel); //initially shown
    tabbedPane.add((Component) attributesPanel);
    tabbedPane.setTitleAt(1, getResource("ECAD_ATTRIBUTES"));
    tabbedPane.setTitleAt(0, getResource("ECAD_ENTITYTYPES"));
    addToCenter(tabbedPane);

    // built must be set before the busy state is replayed. setControlsEnabled does nothing until
    // the components exist.
    built = true;

    // A busy state requested before the dialog was built is applied now.
    if (busy){
        setControlsEnabled(busy);
    }
    // Registers for model events; close() removes this listener again.
    getFrame().getVueEventBroadcaster().addModelListener(this);

    //place default values
    populateAttributes();
    initFilterTable();
}

/**
 * Returns the 2D Vue controller.
 * @return Vue2DController Vue 2D controller of the performer.
 */
private Vue2DController getVueController(){
    return getPerformer().getController().get2DController();
}

/**
 * Creates the components for browsing entities by attribute.
 * @return CPanel Attribute browsing panel.
 */
private CPanel createAttributesPanel() {
    CPanel pane = GUIFactory.createPanel();
    pane.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    
    //create attribute list panel
    CPanel listPanel = createAttributeListPanel();
    gc.insets.top = 10; gc.insets.left = 10;
    gc.insets.bottom = 10; gc.insets.right = 5;
    gc.gridx = 0; gc.gridy = 0;
    gc.weightx = 1; gc.weighty = 1;
    gc.gridheight = 6;
    gc.fill = GridBagConstraints.BOTH;
    pane.add((Component) listPanel, gc);

    //attribute filter panel
    CPanel filterPanel = createOwnerFilterPanel();
    gc.gridx = 1; gc.gridy = 0;
    gc.gridheight = 5;
    gc.insets.left = 5; gc.insets.right = 10;
    gc.weightx = 0; 
    gc.fill = GridBagConstraints.NONE;
    pane.add((Component) filterPanel, gc);

    //owner panel buttons
    CPanel buttonPanel = createOwnerButtonPanel();
    gc.gridx = 1; gc.gridy = 5;
    gc.gridheight = 1;
    pane.add((Component) buttonPanel, gc);

    return pane;
}

/**
 * Creates the components for the the buttons located next to the 
 * owner table.
 * @return CPanel Configuration panel for the form dialog box.
 */
private CPanel createOwnerButtonPanel() {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    exportOwnerButton = buildButton("ECAD_EXPORT_RESULT");
    exportOwnerButton.addActionListener(this);
    applyOwnerFilterButton = buildButton("ECAD_APPLYFILTER");
    applyOwnerFilterButton.addActionListener(this);

    GridBagConstraints gc = new GridBagConstraints();    
    gc.insets.right = 10;
    panel.add((Component) exportOwnerButton, gc);
    gc.insets.right = 0;
    panel.add((Component) applyOwnerFilterButton, gc);
    return panel;
}

/**
 * Creates the owner filter (value free) panel.
 * @return CPanel Configuration panel for the form dialog box.
 */
private CPanel createOwnerFilterPanel() {
    CPanel pane = GUIFactory.createPanel(new GridBagLayout());
    pane.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    GridBagConstraints gc = new GridBagConstraints();

    gc.insets.top = 5; gc.insets.left = 5; 
    gc.insets.bottom = 5; gc.insets.right = 5;

    //create owner filter panel
    CPanel panel = buildBorderedPanel("ECAD_OWNERFILTER");
    panel.setLayout(new GridBagLayout());
    ownerComboBox = GUIFactory.createComboBox();
    ownerComboBox.setEditable(true);
    ownerComboBox.setPreferredSize(new Dimension(160, 22));
    ownerComboBox.addActionListener(this);
    gc.gridx = 0; gc.gridy = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1;
    panel.add((Component) ownerComboBox, gc);

    //create value panel
    CPanel valuePanel = buildBorderedPanel("ECAD_VALUEFILTER");
    valuePanel.setLayout(new GridBagLayout());
    valueComboBox = GUIFactory.createComboBox();
    valueComboBox.setEditable(true);    
    valueComboBox.setPreferredSize(new Dimension(160, 22));
    gc.gridx = 0; gc.gridy = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1;
    valuePanel.add((Component) valueComboBox, gc);

    gc.gridx = 0; gc.gridy = 0; gc.weightx = 1;
    pane.add((Component) panel, gc);
    gc.gridy = 1;    
    pane.add((Component) valuePanel, gc);

    return pane;
}

/**
 * Creates the components for building the attribute list panel.
 * @return CPanel Configuration panel for the form dialog box.
 */
private CPanel createAttributeListPanel() {
    CPanel pane = GUIFactory.createPanel(new GridBagLayout());
    pane.setBorder(GUIFactory.createEtchedBorder());
    GridBagConstraints gc = new GridBagConstraints();
    
    //attribute combobox
    CLabel attributeLabel = GUIFactory.createLabel(
                                          getResource("ECAD_ATTRIBUTES"));
    gc.insets.top = 10; gc.insets.left = 5; 
    gc.insets.bottom = 10; gc.insets.right = 5;
    gc.gridx = 0; gc.gridy = 0;
    pane.add((Component) attributeLabel, gc);
    attributeComboBox = GUIFactory.createComboBox();
    attributeComboBox.addActionListener(this);
    gc.gridx = 1; gc.gridy = 0;
    gc.fill = GridBagConstraints.HORIZONTAL;
    gc.weightx = 1;
    attributeComboBox.setPreferredSize(new Dimension(140, 
                                        DEFAULT_ROW_HEIGHT));
    pane.add((Component) attributeComboBox, gc);
    
    //owner table instanciation
    ownerTable = GUIFactory.createTable();
    // Values 0 and 2 are the standard Swing AUTO_RESIZE_OFF and MULTIPLE_INTERVAL_SELECTION
    // constants.
    ownerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    ownerTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    ownerTable.addMouseListener (new ComponentMouseListener(ownerTable));
    ownerTable.addActionListener(new ComponentActionListener(ownerTable));
    
    //place in a scroll table    
    ownerScrollPane = GUIFactory.createScrollPane();
    ownerScrollPane.setPreferredSize(new Dimension(ATTRIBUTE_PANE_WIDTH, 200));
    ownerScrollPane.setViewportView((Component) ownerTable);
    gc.gridx = 0; gc.gridy = 1; gc.gridwidth = 2; gc.weightx = 1; gc.weighty = 1;
    gc.fill = GridBagConstraints.BOTH;
    pane.add((Component) ownerScrollPane, gc);
    return pane;
}

/**
 * Populates the attribute-related combox boxes.
 */
private void populateAttributes(){
    populateAttributeCombo();
    // The owner and value combo boxes are filled only if entity enumeration succeeded. Otherwise
    // they stay empty.
    if (loadOwnerTable((String)attributeComboBox.getCSelectedItem(), false)){
        populateOwnerCombo();
        populateValueCombo();
    }    
}

/**
 * Returns names of searchable entity types.
 * @return String[] searchable types.
 */
public String[] getEntityTypeNames() {
    Vector names = new Vector();
    Vector types = getSearchableTypes();
    boolean foundNet = false;
    // The type list always starts with "Net" when it is searchable. Otherwise it starts with the
    // first sorted type.
    for (int i = 0; i < types.size(); i ++) {
        String entityName = (String) types.elementAt(i);
        if (entityName.equals("Net")) {
            foundNet = true;
            names.addElement("Net");
        }
    }
    if (!foundNet && types.size() > 0) {
        names.addElement(types.elementAt(0));
    }
    Vector attributes = getSearchableAttributes();
    // The remaining names are the types that define the "RefDes" attribute, or the first attribute
    // if RefDes is absent. "Net" is skipped there to avoid adding it twice. A type that is both
    // first and RefDes-bearing can still appear twice.
    if (attributes.size() > 0) {
        String attrName = (String) attributes.elementAt(0);
        for (int i = 0; i < attributes.size(); i ++) {
            if (((String) attributes.elementAt(i)).equals("RefDes")) {
                attrName = "RefDes";
            }
        }
        // getSearchableAttributes has already filled definitionsByAttribute, so every listed
        // attribute has a vector here.
        Vector refDefinitions = (Vector) definitionsByAttribute.get(attrName);
        for (int i = 0; i < refDefinitions.size(); i ++) {
            String entityName = ((Vue2DEntityDefinition) refDefinitions
                .elementAt(i)).getType();
            if (!entityName.equals("Net")) {
                names.addElement(entityName);
            }
        }
    }
    String[] rc = new String[names.size()];
    names.copyInto(rc);
    return rc;
}


/**
 * Returns the list of searchable attributes.
 * @return Vector Searchable attributes.
 */
private Vector getSearchableAttributes(){

    //return cached copy if available
    if (searchableAttributes != null){
        return searchableAttributes;
    }
    
    Enumeration en = getDefinitionEnumeration();

    //build search information
    Vector rc = new Vector();
    //go over all the definitions and build the definition
    while (en.hasMoreElements()){
        Vue2DEntityDefinition definition = (Vue2DEntityDefinition)en.nextElement();
        if (!definition.isSearchable()){
            continue;
        }
        Enumeration attributes = definition.getAttributes();
        while (attributes.hasMoreElements()){
            Vue2DEntityDefinitionAttribute attribute = 
                        (Vue2DEntityDefinitionAttribute)attributes.nextElement();
            if (attribute.isSearchable()){
                //insert name sorted
                String name = attribute.getName();
                //register the definition under this attribute
                registerDefinition(attribute.getName(), definition);
                // Only the first definition registered under a name inserts that name into the
                // sorted list. Later definitions of the same attribute only extend its definition
                // vector.
                Vector list = (Vector)definitionsByAttribute.get(name);
                if (list.size() == 1){
                    // Insertion sort in compareTo order, skipping equal names. The position after
                    // the loop is the end of the list when no larger name exists.
                    int pos = 0; boolean inserted = false;
                    for (pos = 0; pos < rc.size(); pos ++){
                        String attr = (String)rc.elementAt(pos);
                        int comp = name.compareTo(attr);
                        if (comp < 0){
                            //insert before
                            rc.insertElementAt(name, pos);
                            inserted = true;
                            break;
                        }else if (comp == 0){
                            inserted = true;
                            break;
                        }
                    }
                    if (!inserted){
                        rc.insertElementAt(name, pos);
                    }
                }
            }
        }
    }

    //return list of attributes  
    searchableAttributes = rc;
    return rc;
}

/**
 * Populates the attribute combobox. Select the RefDes attribute by default
 * if exists.
 */
private void populateAttributeCombo(){
    Vector attributes = getSearchableAttributes();

    //put into combo box and select RefDes            
    int selectedIndex = 0;        
    for (int i = 0; i < attributes.size(); i ++){
        String name = (String)attributes.elementAt(i);
        attributeComboBox.addItem(name);
        if (name.equals("RefDes")){
            selectedIndex = i;
        }
    }

    attributeComboBox.setSelectedIndex(selectedIndex);
    selectedAttribute = (String)attributeComboBox.getCSelectedItem();
}

/**
 * Registers an entity definition based on the attribute.
 * @param attributeName String Attribute name.
 * @param definition Vue2DEntityDefinition Definition.
 */
private void registerDefinition(String attributeName, 
                                Vue2DEntityDefinition definition){
    if (attributeName == null){
        return;
    }
    
    Vector definitions = null;
    if (definitionsByAttribute.containsKey(attributeName)){
        definitions = (Vector)definitionsByAttribute.get(attributeName);
    }else{
        definitions = new Vector();
        definitionsByAttribute.put(attributeName, definitions);
    }
    
    boolean found = false;
    // At most one definition per entity type is kept under each attribute.
    for (int i = 0; i < definitions.size(); i ++){
        Vue2DEntityDefinition def = (Vue2DEntityDefinition)definitions.elementAt(i);
        if (def.getType().equals(definition.getType())){
            found = true;
            break;
        }
    }
    if (!found){
        definitions.addElement(definition);
    }
}

/**
 * Populates the owner table based on the selected attribute.
 * @param attributeName Name of an attribute whose corresponding definition
 *          is set to the owner table.
 * @param ownerFilter flag indicating owner filter used to filter out 
 *        entities.
 * @returns boolean True if owner table model is populated.
 */
private boolean loadOwnerTable(String attributeName, 
                                boolean ownerFilter){
    // The attribute name must be a key registered by getSearchableAttributes. Otherwise this
    // vector is null and the loop below throws.
    Vector attDefinitions = (Vector)definitionsByAttribute.get(attributeName);    
    //typically one.
    Vue2DEntityEnumeratorImpl enumerator = new Vue2DEntityEnumeratorImpl();
    for (int i = 0; i < attDefinitions.size(); i ++){
        Vue2DEntityDefinition def = (Vue2DEntityDefinition)attDefinitions.elementAt(i);
        enumerator.addType(def.getType());
    }
    boolean enumerated= enumerateEntities(enumerator);

    // If enumeration failed, the existing table model is left untouched and the caller is told
    // nothing was loaded.
    if ( !enumerated ) {
        return false;
    }

    //drop the entities that do not resolve the attribute
    for (int i = 0; i < enumerator.getEntities().size(); i++) {
        Vue2DEntity entity = (Vue2DEntity) enumerator.getEntities()
                        .elementAt(i);
        Object owner = entity.getResolvedAttribute(attributeName);
        if (owner == null) {
            enumerator.getEntities().removeElementAt(i);
            i--;
        }
    }
    
    //build scope for suffixes
    HashMap valueByType = buildSuffixMap(attDefinitions, attributeName);
    Vector entitiesList = enumerator.getEntities();
    if (ownerFilter){
        entitiesList = filterEntities(entitiesList, valueByType);
    }

    //set the owner table    
    ownerTable.clearSelection();
    ownerTableModel = new AttributeEntityTableModel(entitiesList, attributeName,
                                            valueByType, designMode);
    ownerTable.setModel(ownerTableModel);
    int numColumns = ownerTableModel.getColumnCount();
    // Column widths share the pane width minus 20. Example: (300 - 20) / 3 = 93, or 70 with the
    // Page column.
    int width =  (ATTRIBUTE_PANE_WIDTH - 20)/numColumns;
    for (int i = 0; i < numColumns; i ++){
        ownerTable.setPreferredColumnWidth(i, width);
    }    
    
    // This condition is always false here, because a failed enumeration already returned above.
    // The table is therefore always shown.
    if (enumerator.getEntities().size() <= 0 && (!enumerated)){
        ownerScrollPane.setViewportView((Component) createLoadingLabel());
        ownerScrollPane.invalidate();
        ownerScrollPane.validate();
    }else{
        ownerScrollPane.setViewportView((Component) ownerTable);
        ownerScrollPane.invalidate();
        ownerScrollPane.validate();
        ownerTable.invalidate();
        ownerTable.validate();
        ownerTable.updateLayout();
    }    
    return true;
}

/**
 * Builds a map of suffixes assigned to a given attribute.
 * @param definitions Vector Attributes belonging to the definition.
 * @param attributeName String Attribute name.
 * @return HashMap Map containing the attribute suffixes if any.
 */
private HashMap buildSuffixMap(Vector definitions, String attributeName){
    HashMap rc = new HashMap();
    int s = definitions.size();
    for (int i = 0; i < s; i ++){
        String type = ((Vue2DEntityDefinition)definitions.elementAt(i)).getType();
        //check if registered already
        String suffix = (String)rc.get(type);
        if (suffix == null){
            Vue2DEntityDefinition def = findEntityDefinition(type);
            suffix = getAttributeSuffix(def, attributeName);
            if (suffix == null){
                suffix = "";
            }
            rc.put(type, suffix);
        }
    }
    return rc;
}

/**
 * Creates a label that specifies that the data is being fetched.
 * @return CLabel Label that is placed while data loading is in progress.
 */
private CLabel createLoadingLabel(){
    return GUIFactory.createLabel(getResource("ECAD_LOADING_WAIT"));
}

/**
 * Populates value combo.
 */
private void populateValueCombo() {
    valueComboBox.removeAllItems();
    if (ownerTableModel == null) {
        return;
    }
    int n = ownerTableModel.getRowCount();
    int col = ownerTableModel.getValueColumn();
    Vector data = new Vector(n);
    for (int i = 0; i < n; i ++) {
        data.addElement(ownerTableModel.getValueAt(i, col));
    }
    // Values are sorted and de-duplicated before being offered. No item is selected afterwards,
    // which means "no filter" to filterEntities.
    removeDuplicates(data);
    for (int i = 0; i < data.size(); i ++) {
        valueComboBox.addItem(data.elementAt(i).toString());
    }
    valueComboBox.setSelectedIndex(-1);
}

/**
 * Populates owner combo.
 */
private void populateOwnerCombo() {
    ownerComboBox.removeAllItems();
    if (ownerTableModel == null) {
        return;
    }
    int n = ownerTableModel.getRowCount();
    // getPageOffset is the Owner column index, so this lists distinct owner names.
    int col = ownerTableModel.getPageOffset();
    Vector data = new Vector(n);
    for (int i = 0; i < n; i ++) {
        data.addElement(ownerTableModel.getValueAt(i, col));
    }
    removeDuplicates(data);
    for (int i = 0; i < data.size(); i ++) {
        ownerComboBox.addItem(data.elementAt(i).toString());
    }
    ownerComboBox.setSelectedIndex(-1);
}

/**
 * Changes attribute...
 * @param e Action event.
 */
private void onAttributeChanged(ActionEvent e){            
    String attr = (String)attributeComboBox.getCSelectedItem();
    //reload the table if the value has changed
    if (attr.equals(selectedAttribute)){
        return;
    }
    // The search change is broadcast before reloading, so listeners see the new attribute with its
    // owner/value filter cleared.
    notifySearchChanged(attributeComboBox);
    selectedAttribute = attr;
    loadOwnerTable(selectedAttribute, false);
    populateOwnerCombo();
    populateValueCombo();
}

/**
 * Called when the owner is changed; nothing needs to be done.
 * @param e Action event.
 */
private void onOwnerChanged(ActionEvent e) {
}

/**
 * Exports data in owner table to CSV format.
 */
private void onExportOwner(ActionEvent e) {
    String file = chooseExportFile();
    if (file == null) {
        return;
    }
    // export data to file
    try {
        writeCsv(ownerTableModel, file);
    } catch (IOException ex) {
        Messages.error("Error while export data to file", ex);
    }
}

/**
 * Prompt the user to choose the export file using a file chooser dialog box.
 * @return String Export file if selected.
 */
private String chooseExportFile(){
    CFileChooser fc = GUIFactory.createFileChooser();
    fc.addExtensionFilter(".csv", "CSV files");
    fc.setFile("export.csv");
    int result = fc.showSaveDialog(this,
                 Resources.loadFrameString("ECAD_SAVE_AS"));
    String filename = null;
    // 0 is the approve result of the save dialog.
    if (result == 0) {
        File f = fc.getSelectedFile();
        if (f != null){
            filename = f.getPath();
        }
    }
    return filename;
}

/**
 * Writes content of the table into CSV file.
 * @param t CTableModel Table model.
 * @param file String Export file.
 * @pre t != null && file != null
 */
private void writeCsv(CTableModel t, String file) throws IOException {

    //convert the table data to CSV
    int n = t.getRowCount();
    int m = t.getColumnCount();
    // Column count is checked before opening the file, so a table without columns does not create
    // or truncate a file.
    if (m <= 0) {
        return;
    }

    FileOutputStream fos  = new FileOutputStream(file);
    OutputStreamWriter out = new OutputStreamWriter(fos);
    BufferedWriter bw =  new BufferedWriter(out);
    PrintWriter pw = new PrintWriter(bw);

    //field header first
    String header = "";
    // The header joins column names with commas and adds no quoting.
    for (int j = 0; j < m - 1; j ++) {
        header += t.getColumnName(j) + ",";
    }
    header += t.getColumnName(m - 1);
    pw.println(header);

    //now the rest of the files. replace comma from string values by space 
    for (int i = 0; i < n; i ++) {
        String row = "";
        Object val = null;
        // Commas inside values become spaces so fields stay aligned, since values are not quoted.
        // The last column is written as-is, without comma replacement.
        for (int j = 0; j < m - 1; j ++) {
            if (t.getValueAt(i, j) == null) {
                row += ",";
            } else {
                row += t.getValueAt(i, j).toString().replace(',', ' ')
                     + ",";
            }
        }
        val = t.getValueAt(i, m - 1);
        if (val != null) {
            row = row + val.toString();
        }
        pw.println(row);
    }
    // The stream is closed only on success. A write exception skips the close.
    pw.close();
}

/**
 * Applies the value based filter which may select a subset of the currently
 * displayed entities.
 * @param e Action event.
 */
private void onApplyOwnerFilter(ActionEvent e){
    notifySearchChanged(applyOwnerFilterButton);
    //table will get updated if at least one entity returned.
    loadOwnerTable(
        (String)attributeComboBox.getCSelectedItem(),
        true);
}

/**
 * Filters a set of entities based on a string value combination
 * of owner filter expression and the attribute formatted output.
 * @param entities Vector Entities to be filtered.
 * @param suffixMap HashMap Attribute suffixes if any are used to format
 *          value.
 * @return Vector Filtered list of entities.
 */
private Vector filterEntities(Vector entities, HashMap suffixMap){
    Vector rc = new Vector();          
    //get selected value
    String OwnerVal = (String)ownerComboBox.getCSelectedItem();    
    String value = (String)valueComboBox.getCSelectedItem();    

    // With both owner and value empty, the input vector is returned unchanged, not a copy.
    if (!((OwnerVal == null || OwnerVal.equals("")) &&
        (value == null || value.equals("")))){
                
        String attrVal = (String)attributeComboBox.getCSelectedItem();

        for (int i = 0; i < entities.size(); i ++){
            Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);
            // Owner matches on the display name. Value matches on the formatted value plus its
            // type suffix, which is the same text as the Value column.
            if (matchesWildcard(OwnerVal, entity.getDisplayName())){
                Object attr = entity.getResolvedAttribute(attrVal);
                if (attr == null){
                    continue;
                }
                String text;
                if (attr instanceof PAN_CtlPoint) {
                    text = formatPoint((PAN_CtlPoint)attr);
                } else {
                    text = attr.toString();
                }                
                if (matchesWildcard(value, joinValue(
                                text, 
                                (String)suffixMap.get(entity.getType())
                            ))){
                    rc.addElement(entity);                    
                }                    
            }
        }
        return rc;
    }
    return entities;
}

/**
 * Formats a point as a string (x)(y).
 * @param pt PAN_CtlPoint Point.
 * @return String Formated point.
 */
private String formatPoint(PAN_CtlPoint pt) {
    if (pt == null) {
        return "";
    }
    // Example: a point (3, 4) is shown as "(3)(4)".
    return "(" + pt.x + ")(" + pt.y + ")";
}

/**
 * Checks whether the item string matches the filter. In the filter expression
 * ? means match any single char. * means  match any sequence.
 * @param filter given filter (i.e U1*).
 * @param item string to be tested.
 * @return boolean True if item matches the filter.
 */
public boolean matchesWildcard(String filter, String item) {
    //empty filter means everything matches
    if (filter == null || filter.equals("")) {
        return true;
    }
    if (item == null) {
        return false;
    }
    int fl = filter.length();
    int il = item.length();
    int i = 0;
    int j = 0;
    //search until the first * is met going left to right or until i or j overflows
    while (i < fl && j < il && filter.charAt(i) != '*') {
        char temp = filter.charAt(i);
        if (temp != item.charAt(j) && temp != '?') {
            return false;
        }
        i ++; j ++;
    }
    int lastStar = 0;
    int starIndex = 0;
    //here i == fl or j == il or (filter.charAt(i) == '*')
    while (j < il && (i < fl || starIndex > 0)) {
        char itemC = item.charAt(j);
        char filterC = (i < fl) ? filter.charAt(i) : 0;
        if (i < fl && filterC == '*') {
            //if the * is the very last char we have a guaranteed match
            if (i == fl - 1){
                return true;
            }
            //remember the next position in filter and the current last
            //position in item
            starIndex = i + 1;
            lastStar = j + 1;
            i ++;
        } else if (i < fl && (itemC == filterC || filterC == '?')){
            //proceed character by character
            i ++; j ++;
        } else {
            //no match beginning with the last lastStar position
            j = lastStar;
            i = starIndex;
            lastStar ++;
        }
    }   
    // Once the item is used up, only trailing '*' characters may remain in the filter. Example:
    // "U1**" matches "U1", but "U1?" does not.
    while (i < fl && filter.charAt(i) == '*') {
        i ++;
    }    
    return (i == fl && j == il);
}

/**
 * Creates the components for building the filter list panel.
 * @return CPanel Configuration panel for the form dialog box.
 */
private CPanel createTypesPanel() {    
    //create editing panel
    CPanel pane = GUIFactory.createPanel();
    pane.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    pane.setLayout(new GridBagLayout());
    GridBagConstraints gc = new GridBagConstraints();
    gc.insets.top = 5; gc.insets.left = 5; 
    gc.insets.bottom = 5; gc.insets.right = 3;
    
    //create the filter list panel
    CPanel filteredListPanel = createTypesListPanel();
    gc.gridx = 0; gc.gridy = 0;
    gc.weightx = 1; gc.weighty = 1;
    gc.gridheight = 6;
    gc.fill = GridBagConstraints.BOTH;
    pane.add((Component) filteredListPanel, gc);
    
    //create the filter edition panel
    gc.insets.left = 2; gc.insets.right = 5; 
    CPanel filterEditorPanel = createFilterEditorPanel();
    gc.gridx = 1; gc.gridy = 0;
    gc.gridheight = 5;
    gc.weightx = 0;    
    gc.fill = GridBagConstraints.NONE;
    pane.add((Component) filterEditorPanel, gc);

    //create the button panel and position
    CPanel buttonPanel = createTypesButtonPanel();
    gc.gridx = 1; gc.gridy = 5;
    gc.gridheight = 1;    
    pane.add((Component) buttonPanel, gc);
    
    return pane;
}

/**
 * Creates the button panel for the entity type tab (located under the
 * filter editor panel).
 * @return CPanel Button panel.
 */
private CPanel createTypesButtonPanel(){
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    exportListButton = buildButton("ECAD_EXPORT_RESULT");
    exportListButton.addActionListener(this);
    applyListFilterButton = buildButton("ECAD_APPLYFILTER");
    applyListFilterButton.addActionListener(this);

    GridBagConstraints gc = new GridBagConstraints();    
    gc.insets.right = 10;
    panel.add((Component) exportListButton, gc);
    gc.insets.right = 0;
    panel.add((Component) applyListFilterButton, gc);
    return panel;
}

/**
 * Creates the listPanel component for the filter tab.
 * @return CPanel Configuration panel for the filter list.
 */
private CPanel createTypesListPanel() {
    //create entity list panel
    CPanel listPanel = GUIFactory.createPanel(new GridBagLayout());
    listPanel.setBorder(GUIFactory.createEtchedBorder());
    GridBagConstraints gc = new GridBagConstraints();
    gc.insets.top = 10; gc.insets.left = 5; 
    gc.insets.bottom = 10; gc.insets.right = 5;
    //entity types combo
    CLabel label = GUIFactory.createLabel(getResource("ECAD_ENTITYTYPES"));
    gc.gridx = 0; gc.gridy = 0;
    listPanel.add((Component) label, gc);
    entityTypeComboBox = GUIFactory.createComboBox();
    entityTypeComboBox.addActionListener(this);
    entityTypeComboBox.setPreferredSize(new Dimension(140, 
                                        DEFAULT_ROW_HEIGHT));
    gc.gridx = 1; gc.gridy = 0;
    gc.weightx = 1;
    gc.fill = GridBagConstraints.HORIZONTAL;
    listPanel.add((Component) entityTypeComboBox, gc);
    //entity list scroll panel
    typeScrollPane = GUIFactory.createScrollPane();
    typeScrollPane.setPreferredSize(new Dimension(LIST_PANE_WIDTH, 200));
    typeTable = GUIFactory.createTable();
    typeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    typeTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    typeTable.addMouseListener (new ComponentMouseListener(typeTable));
    typeTable.addActionListener(new ComponentActionListener(typeTable));
    typeScrollPane.setViewportView((Component) typeTable);
    gc.gridx = 0; gc.gridy = 1; gc.gridwidth = 2; gc.weightx = 1; gc.weighty = 1;
    gc.fill = GridBagConstraints.BOTH;
    listPanel.add((Component) typeScrollPane, gc);
    return listPanel;
}

/**
 * Creates the filterEditerPanel component.
 * @return CPanel Configuration panel for the filter list.
 */
private CPanel createFilterEditorPanel() {
    //create filter list panel
    CPanel filterEditorPanel = GUIFactory.createPanel(new GridBagLayout());
    filterEditorPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
    GridBagConstraints gc = new GridBagConstraints();
    gc.insets.top = 5; gc.insets.left = 2; 
    gc.insets.bottom = 5; gc.insets.right = 2;
    
    CLabel attributeLabel = GUIFactory.createLabel(getResource("ECAD_ATTRIBUTE"));
    filterAttributeComboBox = GUIFactory.createComboBox();
    filterAttributeComboBox.addActionListener(this);
    filterAttributeComboBox.setPreferredSize(new Dimension(140, DEFAULT_ROW_HEIGHT));
    CLabel valueLabel = GUIFactory.createLabel(getResource("ECAD_VALUE"));
    filterValueComboBox = GUIFactory.createComboBox();
    filterValueComboBox.addActionListener(this);
    filterValueComboBox.setPreferredSize(new Dimension(140, DEFAULT_ROW_HEIGHT));
    addFilterButton = buildButton("ECAD_ADDFILTER");
    addFilterButton.addActionListener(this);
    removeFilterButton = buildButton("ECAD_REMOVEFILTER");
    removeFilterButton.setEnabled(false);
    removeFilterButton.addActionListener(this);
    filterTable = GUIFactory.createTable();
    filterTable.addActionListener(this);
    CScrollPane filterPane = GUIFactory.createScrollPane();
    filterPane.setViewportView((Component) filterTable);
    ((Component)filterTable).getParent().setBackground(Color.white);
    filterPane.setPreferredSize(new java.awt.Dimension(150, 100));


    gc.gridx = 0;    gc.gridy = 0;
    filterEditorPanel.add((Component) attributeLabel, gc);
    gc.gridy = 1;    
    filterEditorPanel.add((Component) valueLabel, gc);
    gc.gridx = 1;    gc.gridy = 0;
    filterEditorPanel.add((Component) filterAttributeComboBox, gc);
    gc.gridy = 1;    
    filterEditorPanel.add((Component) filterValueComboBox, gc);
    
    gc.gridx = 2;    gc.gridy = 0;
    gc.fill = GridBagConstraints.BOTH;
    filterEditorPanel.add((Component) addFilterButton, gc);
    gc.gridy = 1;
    filterEditorPanel.add((Component) removeFilterButton, gc);

    gc.gridx = 0;    gc.gridy = 2;
    gc.gridwidth = 3;    gc.gridheight = 3;
    gc.fill = GridBagConstraints.BOTH;
    filterEditorPanel.add((Component) filterPane, gc);
    return filterEditorPanel;
}

/**
 * Initializes the table used to display the filer list.
 */
private void initFilterTable(){
    filterTableModel = new FilterTableModel();
    filterTable.setModel(filterTableModel);
    filterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);    
    filterTable.setPreferredColumnWidth(0, 140);
    filterTable.setPreferredColumnWidth(1, 140);
    filterTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    typeTableModel = new EntityTableModel();
    populateEntityTypes();
    loadEntityRows(
        (String)entityTypeComboBox.getCSelectedItem(),
        false);
    // The filter attribute and value combos follow the selected type. Values are loaded for the
    // first attribute.
    populateFilterAttributes((String)entityTypeComboBox.getCSelectedItem());
    populateFilterValues((String)filterAttributeComboBox.getItemAt(0));
}

/**
 * Returns the sorted list of searchable entity types.
 * @return Vector List of searchable types.
 */
private Vector getSearchableTypes(){

    //return cached copy if available
    if (searchableTypes != null){
        return searchableTypes;
    }
    Vue2DEntityDefinitionEnumeratorImpl enumerator = 
        new Vue2DEntityDefinitionEnumeratorImpl();
    enumDefinitions(enumerator);    
    Vector definitions = enumerator.getDefinitions();
    Vector types = new Vector();
    for (int i = 0; i < definitions.size(); i ++){
        Vue2DEntityDefinition definition = 
            (Vue2DEntityDefinition)definitions.elementAt(i);
        if (definition.isSearchable()){
            //insert name sorted
            String name = definition.getType();
            //find the entry; insert alphabetically
            int pos = 0; boolean inserted = false;
            for (pos = 0; pos < types.size(); pos ++){
                String attr = (String)types.elementAt(pos);
                int comp = name.compareTo(attr);
                if (comp < 0){
                    //insert before
                    types.insertElementAt(name, pos);
                    inserted = true;
                    break;
                }else if (comp == 0){
                    inserted = true;
                    break;
                }
            }
            if (!inserted){
                types.insertElementAt(name, pos);
            }
        }
    }
    searchableTypes = types;
    return types;
}

/**
 * Populates entity type combo box. Select the entity with type "Net"
 * if it exists, otherwise select the first one in the list.
 */
private void populateEntityTypes(){        
    Vector types = getSearchableTypes();
    int selectedIndex = 0;
    for (int i = 0; i < types.size(); i ++){
        String type = (String)types.elementAt(i);
        entityTypeComboBox.addItem(type);
        if (type.equals("Net")){
            selectedIndex = i;
        }
    }    
    // Index 0 is chosen when no "Net" type exists. elementAt throws when there are no searchable
    // types.
    entityTypeComboBox.setSelectedIndex(selectedIndex);
    selectedType = (String)types.elementAt(selectedIndex);    
}

/**
 * Returns the definition enumeration corresponding to the current mode.
 * @return Enumeration Definition enumeration.
 */
private Enumeration getDefinitionEnumeration(){
    if (designMode){
        return getVueController().getDesignEntityDefinitions();
    }else{
        return getVueController().getEntityDefinitions();
    }
}

/**
 * Changes the state of the remove filter button based on the selected
 * row status.
 */
private void updateRemoveButton(){
    //selected row
    int row = filterTable.getSelectedRow();
    // The selected row must be a real row. Otherwise the remove button stays disabled.
    boolean state = (row >= 0) && (filterTableModel.getRowCount() > 0) && 
                    (row < filterTableModel.getRowCount());
    removeFilterButton.setEnabled(state);    
}

/**
 * Returns the displayable attributes for a given type.
 * @param type Entity type.
 * @return Vector List of attributes for the given type.
 */
private Vector getDisplayableAttributes(String type){
    // In design mode, attributes are merged from every design definition of this type, each name
    // once. Otherwise the single definition found for the type is used.
    if (designMode){
        Enumeration en = getVueController().getDesignEntityDefinitions();
        Vector rc = new Vector();
        while (en.hasMoreElements()){
            Vue2DEntityDefinition def = (Vue2DEntityDefinition)en.nextElement();
            if (def.getType().equals(type)){
                Enumeration attrs = def.getAttributes();
                while (attrs.hasMoreElements()){
                    Vue2DEntityDefinitionAttribute attr = 
                            (Vue2DEntityDefinitionAttribute)attrs.nextElement();
                    if (attr.isDisplayable()){
                        boolean found = false;
                        //check if not already registered
                        for (int j = 0; j < rc.size(); j ++){
                            Vue2DEntityDefinitionAttribute registered = 
                                    (Vue2DEntityDefinitionAttribute)rc.elementAt(j);
                            if (registered.getName().equals(attr.getName())){
                                found = true;
                                break;
                            }
                        }
                        if (!found){
                            rc.addElement(attr);
                        }
                    }
                }
            }
        }
        return rc;
    }
    
    // findEntityDefinition may return null, which would throw on the next line.
    Vue2DEntityDefinition def = findEntityDefinition(type);
    Enumeration attrs = def.getAttributes();
    Vector rc = new Vector();
    while (attrs.hasMoreElements()){
        Vue2DEntityDefinitionAttribute attr = 
                (Vue2DEntityDefinitionAttribute)attrs.nextElement();
        if (attr.isDisplayable()){
            rc.addElement(attr);
        }
    }
    return rc;
}

/**
 * Loads entities pertaining to a specific type into the table function
 * of the filter specified or not.
 * @param type Entity type.
 * @param filterApplied whether or not the filter applied.
 */
private void loadEntityRows(String type, boolean filterApplied){
    //load filtered entities into model
    if (type == null){
        return;
    }
    Vector all = getEntitiesOfType(type);
    // The count is taken before filtering. A filter that matches nothing still shows the empty
    // table instead of the loading label.
    int numEntities = all.size();
    if (filterApplied){
        all = filterByFilterRows(all);
    }
    //null entities count
    int nullCount = 0;
    for (int i = 0; i < all.size(); i ++) {
        if (all.elementAt(i) == null) {
            nullCount++;
        }
    }
    Vector attributes = getDisplayableAttributes(type);
    // In design mode, Page becomes attribute 0. This is what moves the Net pin column to index 2.
    addPageAttribute(attributes);

    //instantiate the new typed model
    if (type.equals("Net")){
        Vue2DEntityEnumeratorImpl pinEnum = new Vue2DEntityEnumeratorImpl();
        pinEnum.addType("Pin");
        // Net rows need every Pin entity so their pins can be listed per net and page.
        enumerateEntities(pinEnum);
        Vector pinEntities = pinEnum.getEntities();
        typeTableModel = new NetEntityTableModel(attributes, all, 
                                                 pinEntities);
    }else{
        typeTableModel = new EntityTableModel(attributes, all);
    }

    if (designMode){
        typeTableModel.setPageNumberColumn("Page");
    }
    
    typeTable.clearSelection();
    typeTable.setModel(typeTableModel);    
    // Columns get an equal share of 230 pixels, but at least 60. Example: 3 columns give 76, 5
    // columns would give 46 and so use 60.
    int width = (LIST_PANE_WIDTH - 20)/typeTableModel.getColumnCount();
    if (width >= 60 )
        for (int i = 0; i < typeTableModel.getColumnCount(); i ++){
            typeTable.setPreferredColumnWidth(i, width);
        }
    else
        for (int i = 0; i < typeTableModel.getColumnCount(); i ++){
            typeTable.setPreferredColumnWidth(i, 60);
        }

        
    // A type with no entities shows the loading label instead of an empty table.
    if (numEntities <= 0) {
        typeScrollPane.setViewportView((Component) createLoadingLabel());
        typeScrollPane.invalidate();
        typeScrollPane.validate();
    }else{    
        typeScrollPane.setViewportView((Component) typeTable);
        typeScrollPane.invalidate();
        typeScrollPane.validate();
        typeTable.invalidate();
        typeTable.validate();
        typeTable.updateLayout();
    }    
}

/**
 * Returns an entity definition based on the entity type.
 * @param name String Entity type.
 * @return Vue2DEntityDefinition Entity definition.
 */
private Vue2DEntityDefinition findEntityDefinition(String name){    
    // The regular definitions are tried first, then the design definitions.
    Vue2DEntityDefinition def = getVueController().getEntityDefinition(name);
    if (def == null){
        def = getVueController().getDesignEntityDefinition(name);
    }
    return def;    
}

/**
 * Enumerates entity definitions.
 * @param enumerator Vue2DEntityDefinitionEnumerator.
 * @return boolean Flag indicating if the operation is successful.
 */
private boolean enumDefinitions(Vue2DEntityDefinitionEnumerator enumerator){    
    if (designMode){
        return getVueController().enumDesignEntityDefinitions(enumerator);
    }else{
        return getVueController().enumEntityDefinitions(enumerator);
    }
}

/**
 * Enumerates all entities associated with a type.
 * @param type String Entity type.
 * @return Vector Enumerated entities.
 */
private Vector getEntitiesOfType(String type){
    Vector rc = new Vector();
    Enumeration en = null;
    if (designMode){
        en = getVueController().getDesignEntities(type);
    }else{
        en = getVueController().getEntities(type);
    }    
    if (en != null){
        while (en.hasMoreElements()){                
            rc.addElement(en.nextElement());
        }
    }
    return rc;
}

/**
 * Enumerates Entities.
 * @param sink Vue2DEntityEnumerator Enumerator.
 * @return boolean True if the enumeration is successful.
 */
private boolean enumerateEntities(Vue2DEntityEnumerator sink){
    if (designMode){
        return getVueController().enumDesignEntities(sink);
    }else{
        return getVueController().enumEntities(sink);
    }
}

/**
 * Adds page column at the front of the passed vector.
 * @param attributes Vector config.
 */
private void addPageAttribute(Vector attributes){
    if (designMode){
        //page number always first
        attributes.insertElementAt(new Vue2DEntityDefinitionAttribute(){
            public String getName(){return "Page";}
            public boolean isPublic(){return false;}
            public boolean isDisplayable(){return true;}
            public boolean isSearchable(){return false;}
            public boolean isBom(){return false;}
            public boolean isForBrowseTip(){return false;}
            public boolean hasSuffix(){return false;}
            public String getSuffix(){return null;}            
        }, 0);
    }        
}

/**
 * Populates the filter criterion -- attribute of a given entity type (used when
 * building filters).
 * @param type String Type of an entity.
 */
private void populateFilterAttributes(String type){
    filterAttributeComboBox.removeAllItems();
    Vector attributes = getDisplayableAttributes(type);
    Vector list = new Vector(attributes.size());
    for (int i = 0; i < attributes.size(); i ++){
        list.addElement(((Vue2DEntityDefinitionAttribute)
                    attributes.elementAt(i)).getName());
    }
    sortValues(list);
    for (int i = 0; i < list.size(); i ++){
        filterAttributeComboBox.addItem(list.elementAt(i).toString());
    }
}

/**
 * Populates the filter values based on selected attribute and entity type.
 * @param attributeName String Attribute name.
 */
private void populateFilterValues(String attributeName){
    filterValueComboBox.removeAllItems();
    if (attributeName == null){
        return;
    }
    
    String type = selectedType;
    //retrieve entity type definitionto find attribute suffix information
    Vue2DEntityDefinition def = findEntityDefinition(type);
    String suffix = getAttributeSuffix(def, attributeName);
    
    Vector entities = getEntitiesOfType(type);

    int size = entities.size();
    if (size <= 0){
        return;
    }
    // The first entity decides whether values are kept as Numbers, so they sort numerically. If it
    // lacks the attribute, every value is compared as text.
    Vue2DEntity firstEntity = (Vue2DEntity)entities.elementAt(0);
    Object data = firstEntity.getResolvedAttribute(attributeName);
    boolean isNumber = false;
    if (data instanceof Number){
        isNumber = true;
    }        
    
    Vector values = new Vector(size);
    for (int i = 0; i < size; i ++){
        Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);
        data = entity.getResolvedAttribute(attributeName);
        if (data != null){
            if (isNumber){
                values.addElement(data);
            }else{            
                values.addElement(data.toString());
            }
        }
    }
    
    removeDuplicates(values);

    size = values.size();
    for (int i = 0; i < size; i ++){
        String value = values.elementAt(i).toString();
        // Offered values include the suffix, which is the form filterByFilterRows compares
        // against.
        filterValueComboBox.addItem(joinValue(value, suffix));
    }
    
}

/**
 * Returns attribute value after adjusting the attribute value (name and suffix
 * combination used to display the value).
 * @param value String Value to be displayed.
 * @param suffix String Attribute suffix.
 * @return String adjusted name.
 */
private String joinValue(String value, String suffix){
    // A null value or an empty or null suffix returns the value unchanged. Otherwise a space joins
    // them, for example "10" and "mm" give "10 mm".
    if (value == null || suffix == null || suffix.equals("")){
        return value;        
    }        
    return value + " " + suffix;
}    

/**
 * Returns the suffix for a given attribute based on an entity type.
 * @param def Vue2DEntityDefinition Definition corresponding to the entity type.
 * @param attributeName String Attribute name.
 * @return String Attribute suffix if any. null is returned if there is no
 *         definition for the type or the attribute does not have a suffix.
 */
private String getAttributeSuffix(Vue2DEntityDefinition def, String attributeName){
    if (def == null || attributeName == null){
        return null;
    }
    Enumeration attrs = def.getAttributes();
    if (attrs == null){
        return null;
    }
    String suffix = null;
    Vue2DEntityDefinitionAttribute attr = null;
    while (attrs.hasMoreElements()){
        attr = (Vue2DEntityDefinitionAttribute)attrs.nextElement();
        if (attr.getName().equals(attributeName)){
            //get the suffix
            if (attr.hasSuffix()){
                suffix = attr.getSuffix();
            }
            break;
        }
    }
    return suffix;
}    

/**
 * Sorts a vector of values and removes the duplicates from it.
 * @param values Vector holding original attribute values.
 */
private void removeDuplicates(Vector values){
    
    if (values == null || values.size() <= 0){
        return;
    }
    
    // Sorting first puts duplicates next to each other, so only neighbours need comparing.
    // Equality is by toString, so 1 and 1.0 stay distinct.
    sortValues(values);    

    //remove duplicates
    int n = values.size(); String current = null;
    for (int i = 0; i < n; i ++){
        current = values.elementAt(i).toString();
        boolean go = true;
        while (go && (i + 1 < n)){
            String next = values.elementAt(i + 1).toString();
            if (next.equals(current)){
                values.removeElementAt(i + 1);
                n --;
            }else{
                go = false;
            }
        }
    }
}

/**
 * Sorts a vector of attribute values.
 * @param values Vector holding original attribute values.
 */
private void sortValues(Vector values){
    if (values == null || values.size() <= 0){
        return;
    }
    int n = values.size();
    // The first element decides numeric or string sorting for the whole vector.
    if (values.elementAt(0) instanceof Number){
        Util.mergeSortNumber(values, 0, values.size() - 1);
    }else{
        Util.mergeSortString(values, 0, values.size() - 1);
    }
}

/**
 * Filter entities corresponding to a type by the filter specified in
 * the filter table. An entity matches when, for every filter row, its
 * attribute value joined with the attribute suffix equals the filter value.
 * @param entities Vector Entities to be filtered.
 * @return Vector Filtered entities using the filter specified in the
 *         filter table.
 */
private Vector filterByFilterRows(Vector entities){
    // Every filter row must match exactly; the rows are combined with AND. An entity missing any
    // filtered attribute is dropped, and an empty filter table keeps every entity.
    Vector rc = new Vector();
    if (filterTableModel == null){
        // Without a filter model the result is empty, not the input.
        return rc;
    }
    int numAttributes = filterTableModel.getRowCount();
    String [] suffixes = new String[numAttributes];
    
    // Suffixes come from the selected type's definition and are looked up once per filter row, not
    // once per entity.
    Vue2DEntityDefinition def = findEntityDefinition(
                                        selectedType);
    //cache suffixes
    for (int i = 0; i < suffixes.length; i ++){
        suffixes[i] = 
                getAttributeSuffix(def, 
                (String)filterTableModel.getValueAt(i, 0));
    }    
    
    for (int j = 0; j < entities.size(); j ++){
        Vue2DEntity entity = (Vue2DEntity)entities.elementAt(j);
        boolean match = true;
        for (int i = 0; i < numAttributes; i ++){
            Object value = entity.getResolvedAttribute(
                            (String)filterTableModel.getValueAt(i, 0));
            if (value == null){
                match = false;
                break;                    
            }else if (!joinValue(value.toString(),suffixes[i]).equals(
                    (String)filterTableModel.getValueAt(i, 1))){
                match = false;
                break;
            }
        }        
        if (match){
            rc.addElement(entity);
        }
    }    
    return rc;
}

/**
 * Filters entities based on a particular type.
 * @param e Action Event.
 */
private void onEntityTypeChanged(ActionEvent e){
    String type = (String)entityTypeComboBox.getCSelectedItem();
    notifySearchChanged(entityTypeComboBox);
    selectedType = type;
    loadEntityRows(selectedType, false);
    // Existing filter rows are dropped, because their attributes belong to the previous type.
    filterTableModel.clearRows();
    filterTable.invalidate();
    filterTable.validate();
    filterTable.updateLayout();    
    populateFilterAttributes(type);
    populateFilterValues(
        (String)filterAttributeComboBox.getCSelectedItem());
}

/**
 * Populates value combo box.
 * @param e ActionEvent.
 */
private void onFilterAttributeChanged(ActionEvent e){
    populateFilterValues(
        (String)filterAttributeComboBox.getCSelectedItem());    
}

/**
 * Add a new filter to the filter list table.
 * @param e ActionEvent.
 */
private void onAddFilter(ActionEvent e){
    //add entry into the filter list table
    String attr = (String)filterAttributeComboBox.getCSelectedItem();
    String val = (String)filterValueComboBox.getCSelectedItem();
    // Identical attribute/value pairs are added only once.
    if (val == null || containsFilter(attr, val)){
        return;
    }            
    filterTableModel.addRow(attr, val);
    filterTable.setModel(filterTableModel);
    filterTable.invalidate();
    filterTable.validate();
    filterTable.updateLayout();
}

/**
 * Checks if the filter specified as parameters is already present in the filter list table.
 * @param attrName Attribute name.
 * @param attrVal Attribute value.
 * @return boolean True is the filter list already contains the specified filter
 */
private boolean containsFilter(String attrName, String attrVal){
    //check dups
    int nrows = filterTableModel.getRowCount();
    boolean dup = false;
    for (int i = 0; i < nrows; i ++){
        if (((String)filterTableModel.getValueAt(i, 0)).equals(attrName) &&
            ((String)filterTableModel.getValueAt(i, 1)).equals(attrVal)){
            dup = true;
            break;
        }
    }
    return dup;
}

/**
 * Export content of list to CSV file.
 * @param ae ActionEvent.
 */
private void onExportList(ActionEvent ae) {
    //export the list
    String out = chooseExportFile();
    if (out == null) {
        return;
    }
    //export data to file
    try {
        writeCsv(typeTableModel, out);
    } catch (IOException ex) {
        Messages.error("Error while export data to file", ex);
    }
}

/**
 * Apply filter.
 * @param ae ActionEvent.
 */
private void onApplyListFilter(ActionEvent ae){
    notifySearchChanged(applyListFilterButton);
    loadEntityRows(
        (String)entityTypeComboBox.getCSelectedItem(),
        true);
}

/**
 * Removes a filter.
 * @param ae ActionEvent.
 */
private void onRemoveFilter(ActionEvent ae){
    //get selected row
    int row = filterTable.getSelectedRow();
    //remove the row selected
    filterTableModel.removeRow(row);
    filterTable.updateLayout();
    updateRemoveButton();
}

/**
* Enables/Disables the controls.
* @param state boolean True if busy (controls disabled), false otherwise.
*/
public void setControlsEnabled(boolean state) {
    //not ready yet
    busy = state;
    boolean enable = !busy;
    if (!built) {
        return;
    }
    
    //disable owner search/filter elements
    tabbedPane.setEnabled(enable);
    ownerTable.setEnabled(enable);
    typeTable.setEnabled(enable);
    filterTable.setEnabled(enable);
    attributeComboBox.setEnabled(enable);
    ownerComboBox.setEnabled(enable);
    valueComboBox.setEnabled(enable);
    exportOwnerButton.setEnabled(enable);
    applyOwnerFilterButton.setEnabled(enable);
    
    //disable entity filter elements.
    entityTypeComboBox.setEnabled(enable);
    filterAttributeComboBox.setEnabled(enable);
    filterValueComboBox.setEnabled(enable);
    addFilterButton.setEnabled(enable);
    removeFilterButton.setEnabled(enable);
    exportListButton.setEnabled(enable);
    applyListFilterButton.setEnabled(enable);
}
    
/**
* Sets the design mode of the dialog.
* @param design boolean True if design mode, false otherwise
*/
public void setDesignMode(boolean design) {
    designMode = design;
    if (designMode){
        // The page open when design mode starts is remembered. onFileEvent uses it to decide
        // whether the dialog stays open.
        originalPage = getPerformer().getPage();
    }
}

    /**
* Dialog action.
* @param e Event.
* 
*/
protected void dialogAction(ActionEvent e) {
    Object source = e.getSource();
    if (source == attributeComboBox) {
        //selected atribute
        onAttributeChanged(e);
    }else if (source == ownerComboBox) {
        //selected owner
        onOwnerChanged(e);
    }else if (source == exportOwnerButton) {
        //export data
        onExportOwner(e);
    }else if (source == applyOwnerFilterButton) {
        //apply filter
        onApplyOwnerFilter(e);
    }else if (source == entityTypeComboBox){
        //filter corresponding to selected type
        onEntityTypeChanged(e);
    }else if (source == filterAttributeComboBox){
        onFilterAttributeChanged(e);
    }else if (source == addFilterButton){
        onAddFilter(e);
    }else if (source == exportListButton){
        onExportList(e);
    }else if (source == applyListFilterButton){
        onApplyListFilter(e);
    }else if (source == removeFilterButton){
        onRemoveFilter(e);
    }else if (source == filterTable){
        //update the state of the butons
        updateRemoveButton();
    }
}

/**
 * Supports CChangeListener.
 * @param ev EventObject.
 */
public void stateChanged(EventObject ev){
    notifySearchChanged(tabbedPane);
}

/**
 * Sorts a values of a vector.
 * @param given Vector Srtring values.
 * @returns Vector Sorted list.
 */
private Vector sortedCopy(Vector given){
    //insert in order
    Vector rc = new Vector(given.size()); int pos = 0;
    for (int i = 0; i < given.size(); i ++){            
        String ctype = (String)given.elementAt(i);            
        boolean inserted = false;
        for (pos = 0; pos < rc.size(); pos ++){
            String attr = (String)rc.elementAt(pos);
            int comp = ctype.compareTo(attr);
            if (comp < 0){
                //insert before
                rc.insertElementAt(ctype, pos);
                inserted = true;
                break;
            }
        }
        if (!inserted){
            rc.insertElementAt(ctype, pos);
        }
    }
    return rc;
}

/**
 * Closes the dialog.
 */
public void close(){

    //remove listenener.
    VueFrame frame = getFrame();
    if (frame != null){
        frame.getVueEventBroadcaster().removeModelListener(this);
    }

    super.close();
}

/**
 * Dialog button action
 * @param index int Index.
 */
protected void buttonAction(int index){
    switch (index){
        case  CLOSE_BUTTON_INDEX:
            close();
            break;

        case HELP_BUTTON_INDEX:
            getFrame().help();
            break;
    }    
}

/**
 * Called when the model changes. Saves the entities selected in both
 * tables, reloads the tables and selects back the rows whose entities
 * still exist.
 */
public void onModelEvent(VueModelEvent event) {    
    
    /* repopulate everything */
    if (event.getType() == 3) {

        //get selected entities from both panels
        int [] rows = ownerTable.getSelectedRows();
        Vue2DEntity [] selectedOwners = null;
        if (rows != null && rows.length > 0){
            selectedOwners = new Vue2DEntity[rows.length];
            for (int i = 0; i < selectedOwners.length; i ++){
                selectedOwners[i] = ownerTableModel.getEntityAt(rows[i]);
            }
        }
        // Selection events are suppressed while rows are rebuilt and reselected.
        ownerTable.setValueIsAdjusting(true);
        boolean done = loadOwnerTable(
                        (String)attributeComboBox.getCSelectedItem(),
                        false);

        //select owner entities that have not changed (just consider the 
        //ones that have not been deleted.
        if (done && selectedOwners != null && selectedOwners.length > 0){
            for (int i = 0; i < selectedOwners.length; i ++){
                int rc = ownerTableModel.getRowCount();
                for (int j = 0; j < rc; j ++){
                    // Rows are matched by entity identity, so rows whose entities were replaced or
                    // deleted are not reselected.
                    if (ownerTableModel.getEntityAt(j) == selectedOwners[i]){
                        ownerTable.select(j);
                        break;
                    }
                }
            }
        }        
        // After a failed load, adjusting mode is left on and the combo boxes keep their old
        // content.
        if (done){
            ownerTable.setValueIsAdjusting(false);            
            populateOwnerCombo();
            populateValueCombo();
        }
        
        //selected types
        rows = typeTable.getSelectedRows();
        Vue2DEntity [] selectedTypes = null;
        if (rows != null && rows.length > 0){
            selectedTypes = new Vue2DEntity[rows.length];
            for (int i = 0; i < selectedTypes.length; i ++){
                selectedTypes[i] = typeTableModel.getEntity(rows[i]);
            }
        }
        typeTable.setValueIsAdjusting(true);
        loadEntityRows(
            (String)entityTypeComboBox.getCSelectedItem(),
            false);
        //select types entities that have not changed (just consider the ones that have not been
        //deleted.
        if (selectedTypes != null && selectedTypes.length > 0){
            for (int i = 0; i < selectedTypes.length; i ++){
                int rc = typeTableModel.getRowCount();
                for (int j = 0; j < rc; j ++){
                    if (typeTableModel.getEntity(j) == selectedTypes[i]){
                        typeTable.select(j);
                        break;
                    }
                }
            }
        }        
        typeTable.setValueIsAdjusting(false);                        
        populateFilterAttributes(
                (String)entityTypeComboBox.getCSelectedItem());
        populateFilterValues(
                (String)filterAttributeComboBox.getCSelectedItem());
    }
}

/** Called when a file event occurs. */
public void onFileEvent(VueEvent e) {
    switch (e.getEvent()){
        // On event 19 the dialog stays open only when the recorded design page is one of the
        // current schematic's pages. In every other case, including outside design mode, it
        // closes.
        case 19:
            boolean notify = false;
            if (originalPage != -1){
                //get current page
                int currentPage = getPerformer().getPage();
                notify = isPageInSchematic(originalPage, currentPage);
                if (notify){
                    //keep the dialog open and track the current page
                    originalPage = currentPage;
                }
            }
            if (!notify){
                close();
            }
            break;
    }
    super.onFileEvent(e);
}

/** 
 * Returns whether the passed in page is present in the current schematic.
 *
 * @param page
 *          the page to check for
 * @param currentPage 
 *          the current page
 * @return true if the passed in page is in the current schematic
 */
private boolean isPageInSchematic(int page, int currentPage) {
    int [] pages = getVueController().getCurrDesignSchPages();
    
    // no schematic pages available
    if (pages == null) {
        return false;
    }
    
    boolean result = false;
    
    for (int i = 0; i < pages.length; i++) {
        if (pages[i] == page) {
            result = true;
            break;
        }
    }
    
    return result;
}

/**
 * Apply a search information storage passed as parameter in order to 
 * set all the search criteria.
 * @param info EntitySearchInfo Entity search information.
 */
public void applySearchInfo(EntitySearchInfo info){    

    //first, attribute
    Object value = info.getInfo(1);
    // Slots: 1 is the attribute, 2 is the entity type, 3 is the owner/value pair, 4 is a flat
    // attribute/value list, and 5 is the tab index. The same slots are written by
    // notifySearchChanged.
    if (value != null && value instanceof String){
        int pos = indexOfItem((String)value, attributeComboBox);
        if (pos >= 0){
            attributeComboBox.setSelectedIndex(pos);
            // Order matters: changing the attribute clears slot 3, so owner/value filters are
            // applied after it. Changing the type clears the filter rows, so slot 4 is replayed
            // after slot 2.
            onAttributeChanged(null);
        }
    }

    //now the second type.
    value = info.getInfo(2);
    if (value != null && value instanceof String){
        int pos = indexOfItem((String)value, entityTypeComboBox);
        if (pos >= 0){
            entityTypeComboBox.setSelectedIndex(pos);
            onEntityTypeChanged(null);
        }
    }

    //owner and value filters
    value = info.getInfo(3);    
    if (value != null && value instanceof String[]){
        String [] text = (String[])value;
        int pos = indexOfItem(text[0], ownerComboBox);
        if (pos >= 0){
            ownerComboBox.setSelectedIndex(pos);
        }
        pos = indexOfItem(text[1], valueComboBox);
        if (pos >= 0){
            valueComboBox.setSelectedIndex(pos);
        }
        onApplyOwnerFilter(null);
    }
    //fourth, list entry filter
    value = info.getInfo(4);
    if (value != null && value instanceof String[]){
        String [] text = (String [])value;
        filterTableModel.clearRows();
        // Slot 4 holds pairs in the order attribute, value. A trailing odd element is ignored.
        for (int i = 0; i < text.length/2; i ++){
            filterTableModel.addRow(text[2*i], text[2*i + 1]);
        }
        filterTable.setModel(filterTableModel);
        filterTable.invalidate();
        filterTable.validate();
        filterTable.updateLayout();
        onApplyListFilter(null);
    }

    value = info.getInfo(5);
    if (value != null && value instanceof Integer){
        int index = ((Integer)value).intValue(); 
        tabbedPane.setSelectedIndex(index);
    }
}

/**
 * Returns the index of the string in the specific combo. -1 is returned if
 * there is not such sting in the combo box.
 * @param item String Search string.
 * @param combo CComboBox Combo list.
 * @return int Index of the string in the list.
 */
private int indexOfItem(String item, CComboBox combo){
    int size = combo.getItemCount();
    int rc = -1;
    for (int i = 0; i < size; i ++){
        if (((String)combo.getItemAt(i)).equals(item)){
            rc = i;
            break;
        }
    }
    return rc;
}

/**
 * Records a search change and broadcasts the search information.
 */
private void notifySearchChanged(Object source){
    if (source == attributeComboBox){
        //new attribute filter
        searchInfo.addInfo(1, attributeComboBox.getCSelectedItem());
        //force next time to be reset
        searchInfo.removeInfo(3);
    }else if (source == applyOwnerFilterButton){
        String [] text = new String[2];
        text[0] = (String)ownerComboBox.getCSelectedItem();
        text[1] = (String)valueComboBox.getCSelectedItem();
        searchInfo.addInfo(3, text);
    }else if (source == entityTypeComboBox){
        searchInfo.addInfo(2, entityTypeComboBox.getCSelectedItem());
        // A new type invalidates the stored list filters, matching the cleared filter table.
        searchInfo.removeInfo(4);
    }else if (source == applyListFilterButton){
        //new list value filter
        int size = filterTableModel.getRowCount();
        String [] text = new String[2*size];
        for (int i = 0; i < size; i ++){
            text[2*i] = (String)filterTableModel.getValueAt(i, 0);
            text[2*i + 1] = (String)filterTableModel.getValueAt(i, 1);
        }
        searchInfo.addInfo(4, text);
    }else if (source == tabbedPane){
        //save the current panel index
        int index = -1;
        Component comp = tabbedPane.getSelectedComponent(); 
        // Tab indices follow the insertion order in buildDialog: entity types is 0 and attributes
        // is 1.
        if (comp == attributesPanel){
            index = 1;
        }else if (comp == entityTypesPanel){
            index = 0;
        }
        if (index != -1){
            searchInfo.addInfo(5, new Integer(index));
        }
    }else{
        return;        
    }
    //broadcast the search information
    browser.notifyEntitySearchEvent(searchInfo);
}

public void setSize(java.awt.Dimension size) {
       
    //throttle the size used to construct this one
    if (size.width < 400 || size.height < 200){
        size = new java.awt.Dimension(
             Math.max(400, size.width), Math.max(200, size.height));
    }
    super.setSize(size);
}

/**  This does the ActionHandling for the tables. */
class ComponentActionListener implements ActionListener {

    /** Table component. */
    private CTable table;

    /**
     * The privatized constructor which takes the Table component as a parameter.
     * @param table CTable the table with which we are dealing.
     */
    private ComponentActionListener(CTable table){
        this.table = table;
    }

    /**
     * Actions handled by this table: selecting an entity row in any of the
     * tables selects and highlights the entity(ies).
     * @param e ActionEvent action in the table.
     */
    public void actionPerformed(ActionEvent e){

        //select the corresponding entity or entities
        int [] rows = table.getSelectedRows();
        // Rows from the filter table, or from any table other than these two, end the handling
        // without selecting anything.
        if (rows == null){
            return;
        }
        Vector entities = new Vector();
        for (int i = 0; i < rows.length; i ++){
            Vue2DEntity entity = null;
            //get the corresponding selected entity
            if (table == ownerTable){
                //owner tab
                if (ownerTableModel != null){
                    entity = ownerTableModel.getEntityAt(rows[i]);
                }
                
            }else if (table == typeTable){
                if (typeTableModel != null){
                    entity = typeTableModel.getEntity(rows[i]);
                }
            }else{
                return;
            }

            if (entity != null){
                entities.addElement(entity);
            }
        }

        //make sure all entities belong to the same page
        int currentPage = getPerformer().getPage();

        if (entities.size() <= 0) {
            return;
        }

        // In design mode, only entities on the first selected row's page are kept.
        if (designMode){
            //make sure that all selected entities are from the same page
            //get the page of the first one
            int selectedPage = 
                    ((Vue2DEntity)entities.elementAt(0)).getPageNumber();
            // The loop walks backwards so removals do not shift elements that have not been
            // checked yet.
            for (int j = entities.size()-1; j > 0; j --){
                if (((Vue2DEntity)entities.elementAt(j)).getPageNumber() != 
                        selectedPage){
                    entities.removeElementAt(j);
                }
            }
            //only change page if it's not the same
            if (selectedPage != currentPage){
                getPerformer().getRootJobGroup().add(new Job
                                             ("Change Page And Select Entity"){
                    public void doWork(){
                        getPerformer().setPage(selectedPage);
                        selectEntities(entities);
                    }
                });
                //return now
                return;
            }
        }
        //if the non-design mode, just try selecting the entities
        selectEntities(entities);
    }

    /**
     * Select entities belonging to a vector.
     * @param entities Vector List of entities to be selected.
     */
    private void selectEntities(Vector entities){
        //entities passed so select
        Vue2DSelector selector = getVueController().getSelector();
        Vue2DEntity [] entityArray = selector.get();
        
        Vue2DEntity [] newSelEnt = null;
        if (entities.size() > 0) {
            newSelEnt = new Vue2DEntity[entities.size()];
            entities.copyInto(newSelEnt);
            // check if the set is not the same as the previous one
            boolean diff = false;
            if (entityArray == null
                || entityArray.length != newSelEnt.length) {
                diff = true;
            } else {
                // Selection and highlight are reset only when the array differs in length or
                // element order.
                for (int i = 0; i < entityArray.length; i++) {
                    if (entityArray[i] != newSelEnt[i]) {
                        diff = true;
                        break;
                    }
                }
            }
            if (diff) {
                selector.set(newSelEnt, null);
                getVueController().getHighlight().set(newSelEnt);
            }
        } else if (entityArray != null && entityArray.length > 0) {
            // no entity is selected but we had something selected
            selector.set(null, null);
            getVueController().getHighlight().set(null);
        }
            
        //check if the selection cannot be shown
        if (entities.size() > 0 && hasInvisibleEntity(entities)){
            //show the warning about invisible entities
            String message = Resources.loadFrameString("ERROR_ENTITYINVISIBLE");
            showWarning(message);
        }
        
    }

    /**
     * Checks if the entities belonging to the vector cannot be shown.
     * @param entities Vector Vector containing entities.
     * @return boolean True if none has valid extents and at least one is
     *         not abstract.
     */
    private boolean hasInvisibleEntity(Vector entities){

        //check if some of them have valid extents
        for (int i = 0; i < entities.size(); i ++){
            PAN_CtlRange extentsRange = 
                    ((Vue2DEntity)entities.elementAt(i)).getExtents();
            // An extents range with min.x above max.x counts as empty. One drawable entity is
            // enough to skip the warning.
            if (extentsRange != null && extentsRange.min.x <= extentsRange.max.x){
                //an entity with extents can be shown
                return false;
            }
        }
        for (int i = 0; i < entities.size(); i ++){
            Vue2DEntity entity = (Vue2DEntity)entities.elementAt(i);
            // This assumes every entity type has a definition; a null here would throw.
            boolean abst = findEntityDefinition(
                           entity.getType()).isAbstract();
            if (!abst){
                return true;
            }
        }
        return false;
    }

}

/** Shows the entity popup menu on a right button press in a table. */
class ComponentMouseListener extends MouseAdapter {
    
    private CTable table;
    
    private ComponentMouseListener(CTable table){
        this.table = table;
    }

    /** Pop up on right button pressed. */
    public void mousePressed(MouseEvent e) {

        //is event consumed?
        if (e.isConsumed()){
            return;
        }

        //if right button....
        if (Util.isRightButtonPressed(e)) {

            CPopupMenu popup = getFrame().getPopupMenu("ECADENTITY");
            if (popup != null) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }
}
}

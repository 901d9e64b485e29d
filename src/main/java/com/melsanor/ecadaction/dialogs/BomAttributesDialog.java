package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * This class implements the "Select dialog" presented to the user when
 * the BOM attributes need to be fetched from the server, or when
 * configuring the attributes to put on the BOM from the configuration
 * menu.
 */
public class BomAttributesDialog extends VueBasicDialog implements ActionListener {
  
  private static final String[] BUTTON_LABELS = { "ECAD_GENERATE",
                                                  "ECAD_CLOSE",
                                                  "HELP"
                                                };
  
  private static final int SELECTION_COLUMN_WIDTH = 50;
  
  private static final int ATTRIBUTE_COLUMN_WIDTH = 250;
  
  private static final int SELECTION_COLUMN = 0;
  
  private static final int ATTRIBUTE_COLUMN = 1;
  
  private CTable table = null;
  
  private CTableModel tableModel = null;
  
  private CTextArea infoArea = null;
  
  private Vue2DEntityDefinitionAttribute refDesAttribute = null;
  
  protected boolean fetchingBom = false;
  
  protected boolean waiting = false;
  
  /**
   * Builds the Dialog for use.
   * 
   * @param owner the owner window.
   * @param fetching <code>true</code> means we're
   *                 fetching the attribute list from the server as a
   *                 result of a BOM generation request; <code>false</code>
   *                 means we're fetching as a result of the user choosing to
   *                 change the configuration.
   */
  public BomAttributesDialog(Window owner, boolean fetching) {
    // The final true makes the dialog modal, so the caller blocks until setResult/close in
    // buttonAction.
    super(owner, "ECAD_GENERATING_BOM", BUTTON_LABELS, null, true);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    
    fetchingBom = fetching;
  }
  
  /**
   * Build the dialog components for use.
   */
  protected void buildDialog(){
    super.buildDialog();
    
    infoArea = GUIFactory.createTextArea();
    infoArea.setLineWrap(true);
    infoArea.setWrapStyleWord(true);
    infoArea.setText(getResource("ECAD_SELECT_ATTRIBUTES"));
    infoArea.setEditable(false);
    infoArea.setPreferredSize(new Dimension(300, 30));
    // Matching the panel background makes the read-only text area look like a label.
    infoArea.setBackground(getCenterPanel().getBackground());
    
    table = GUIFactory.createTable();
    // The dialog listens to table actions so dialogAction can recheck the generate button when a
    // box is toggled.
    table.addActionListener(this);
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    Font f = table.getFont();
    if (f != null)
      infoArea.setFont(f);
    
    CScrollPane sp = GUIFactory.createScrollPane();
    sp.setPreferredSize(new Dimension(300, 250));
    sp.setViewportView(table);
    
    CPanel p = GUIFactory.createPanel(new StackLayout(1, 5,
                                                      10, 10));
    p.add(infoArea);
    p.add(sp);
    
    addToCenter(p);
    
    initAttributeTable();
    
    updateOkButtonState();
  }
  
  /**
   * Load the list of BOM attributes from the server and tell
   * the user we're waiting.
   */
  private void loadBomAttributes() {
    // set up the controls while waiting for the
    // attributes to be passed to us
    getActionButtons()[0].setEnabled(false);
    // While waiting, the second button is relabelled to cancel; buttonAction uses the waiting flag
    // to decide whether to cancel the running task.
    setButtonResource( getActionButtons()[1], "CANCEL");
    infoArea.setText(getResource("ECAD_BOM_CFG_WAIT_MSG"));
    waiting = true;
    
    Job job = new Job("BOMAttributes") {
        public void doWork() {
            // Runs on the job's thread; populateAttributes then updates the table and buttons
            // on the UI thread.
            final Object[] attrs = BomAttributesDialog.this.getPerformer().getController().get2DController().getBOMAttributes(true);
            GUIFactory.getUtilities().invokeLater(new Runnable() {
                public void run() {
                    populateAttributes(attrs);
                }
            });
        }
    };
    getPerformer().getRootJobGroup().add(job);
  }
  
  /**
   * Take the list of attributes from the server and
   * populate the dialog with them.  Also returns the
   * buttons and informational text to the user-ready state.
   * @param attrs the list of attributes from the server.
   */
  private void populateAttributes(Object[] attrs) {
    // A null result leaves the table empty and the generate button disabled, but still restores
    // the close button and prompt, so the dialog is never stuck in the waiting state.
    if (attrs != null) {
      Vector rows = new Vector();
      for(int i = 0; i < attrs.length; i++) {
        Object[] a = (Object[]) attrs[i];
        
        // Each server entry is {name, flag}: a[0] is the attribute name and a[1] an Integer where
        // only 1 counts as selected, so {"Value", 1} becomes a checked "Value" row.
        boolean bSelected = ((Integer) a[1]).intValue() == 1;
        String name = (String) a[0];
        
        rows.addElement(new Object[] { new Boolean(bSelected), name });
      }
      
      String[] columnNames = { getResource("ECAD_SELECTION"),
                               getResource("ECAD_ATTRIBUTE")};

      tableModel = new SelectionModel(rows, columnNames);
      table.setModel(tableModel);
      
      table.setPreferredColumnWidth(SELECTION_COLUMN, SELECTION_COLUMN_WIDTH);
      table.setPreferredColumnWidth(ATTRIBUTE_COLUMN, ATTRIBUTE_COLUMN_WIDTH);
      // Runs after the model arrives late from the job, so the layout must be refreshed here,
      // unlike the synchronous configuration path.
      table.updateLayout();
      
      getActionButtons()[0].setEnabled(true);
    }
    
    waiting = false;
    setButtonResource(getActionButtons()[1], "ECAD_CLOSE");
    infoArea.setText(getResource("ECAD_SELECT_ATTRIBUTES"));
  }
  
  /**
   * When fetching, requests the BOM attributes from the server.
   * Otherwise selects the attributes from a Vue interface and filters
   * out the refDes attribute.
   * <P>
   * Performs other GUI initializations accordingly
   */
  private void initAttributeTable() {
    if (fetchingBom) {
      
      // The table is filled later by the background job; until then tableModel stays null and
      // updateOkButtonState does nothing.
      loadBomAttributes();
      
    } else {
      
      Vector rows = new Vector();
      int refDesIdx = -1;
      
      Vue2DEntityDefinitionEnumeratorImpl enumerator = new Vue2DEntityDefinitionEnumeratorImpl("Component Instance");
      getPerformer().getController().get2DController().enumEntityDefinitions(enumerator);
      
      Vector attrs = enumerator.getAttributes();
      for (int i = 0; i < attrs.size(); i++) {
        Vue2DEntityDefinitionAttribute attribute = (Vue2DEntityDefinitionAttribute) attrs.elementAt(i);
        // RefDes is pulled out of the row list whatever its displayable flag, so the user can
        // never deselect it; it stays reachable through getRefDesAttributeName.
        if (attribute.getName().equals("RefDes")) {
          refDesIdx = i;
          refDesAttribute = attribute;
          continue;
        } else if (attribute.isDisplayable()) {
          Boolean bSelected = new Boolean(attribute.isBom());
          rows.addElement(new Object[] { bSelected, attribute.getName() });
        }
      }
      
      // Only the last RefDes index is kept, so if several attributes carry that name, only the
      // last one is removed from the list.
      if (refDesIdx != -1) {
        attrs.removeElementAt(refDesIdx);
      }
      
      String[] columnNames = { getResource("ECAD_SELECTION"),
                               getResource("ECAD_ATTRIBUTE")};
      
      tableModel = new SelectionModel(rows, columnNames);
      table.setModel(tableModel);
      
      table.setPreferredColumnWidth(SELECTION_COLUMN, SELECTION_COLUMN_WIDTH);
      table.setPreferredColumnWidth(ATTRIBUTE_COLUMN, ATTRIBUTE_COLUMN_WIDTH);
    }
  }
  
  /**
   * Performs the specified action based on the button index.
   * @param buttonIndex the button that was pressed
   */
  protected void buttonAction(int buttonIndex) {
    switch (buttonIndex) {
        case 0:
            setResult(true);
            close();
            break;
        // Any index other than 0 and 2 lands here, so the close/cancel button and closing the
        // window both reject the dialog.
        default:
            // While the attribute job is still running, the close button reads "CANCEL" and also
            // stops that task before closing.
            if (waiting == true)
                getPerformer().getController().cancelCurrentTask();
            setResult(false);
            close();
            break;
        // Help has its own break, so it never falls back into the close path even though it
        // follows default.
        case 2:
            getFrame().help();
            break;
    }
  }
  
  /**
   * Update the OK button state.
   */
  protected void updateOkButtonState() {
    // Null until a model has been built, which in the fetching case waits for the server reply.
    if (tableModel == null)
      return;
    
    // Holds true while no row is checked; generation is enabled only when at least one attribute
    // is selected.
    boolean caEnabled = true;
    for (int i = 0; i < tableModel.getRowCount(); i++) {
      if (((Boolean)tableModel.getValueAt(i, SELECTION_COLUMN)).booleanValue()) {
        caEnabled = false;
        break;
      }
    }
    
    getActionButtons()[0].setEnabled(!caEnabled);
  }
  
  /**
   * This method is called when an action is performed on the dialog.<br><br>
   *
   * Updates the OK button state when the table changes.
   * @param e the action performed
   */
  public void dialogAction(ActionEvent e) {
    if (e.getSource() == table)
      updateOkButtonState();
  }
  
  /**
   * This method returns the selected attribute names in string format
   * @return the selected attribute names
   */
  public String[] getSelectedAttributeNames() {
    // Two passes: the first counts checked rows to size the array exactly, the second fills it in
    // table order. If nothing is checked, the array is empty, not null.
    int numSelections = 0;
    // Throws if called before tableModel exists, for example when a fetch is cancelled before the
    // attributes arrive.
    for(int i = 0; i < tableModel.getRowCount(); i++) {
      if (((Boolean) tableModel.getValueAt(i, SELECTION_COLUMN)).booleanValue()) {
        numSelections++;
      }
    }
    
    String[] selections = new String[numSelections];
    int pos = 0;
    for(int i = 0; i < tableModel.getRowCount(); i++) {
      if (((Boolean) tableModel.getValueAt(i, SELECTION_COLUMN)).booleanValue()) {
        selections[pos] = tableModel.getValueAt(i, ATTRIBUTE_COLUMN).toString();
        pos++;
      }
    }
    
    return selections;
  }
  
  /**
   * This method returns the name of the refDes attribute
   * @return the refDes attribute name, or <code>null</code> if none was found
   */
  public String[] getRefDesAttributeName() {
    // Only set on the configuration path, so after a server fetch this always returns null.
    if (refDesAttribute == null)
      return null;
    
    return new String[] { refDesAttribute.getName() };
  }
  
  /**
   * Just a helper class to extract the appropriate attributes.
   */
  class Vue2DEntityDefinitionEnumeratorImpl implements Vue2DEntityDefinitionEnumerator {
    private Vector attributes = new Vector();
    private String entityType = null;
    
    public Vue2DEntityDefinitionEnumeratorImpl(String entityType) {
      this.entityType = entityType;
    }
    
    public int getNumTypes() {
      // Enumerates one entity type only, the one passed to the constructor, so getType ignores its
      // index.
      return 1;
    }
    public String getType(int i) {
      return entityType;
    }
    public void nextDefinition(Vue2DEntityDefinition def) {
      if (def == null)
        return;
      
      Enumeration enumerator = def.getAttributes();
      while(enumerator.hasMoreElements()) {
        Vue2DEntityDefinitionAttribute attr = (Vue2DEntityDefinitionAttribute) enumerator.nextElement();
        // Null attributes are skipped so the dialog loop can cast and call getName without a null
        // check.
        if (attr != null) {
          attributes.addElement(attr);
        }
      }
    }
    public Vector getAttributes() {
      return attributes;
    }
  };
  
  /**
   * This class is the table model for the dialog table.
   *
   */
  private class SelectionModel implements CTableModel {
    private Vector rows = null;
    private String[] columnNames = null;
    
    /**
     * Create a selection model
     * @param rows the objects to display in the table
     * @param columnNames the column names
     */
    public SelectionModel(Vector rows, String[] columnNames) {
      this.rows = rows;
      this.columnNames = columnNames;
    }
    
    /**
     * Get the value at the specified row and column
     * @param r the row index
     * @param c the column index
     * @return the value at row <code>r</code> and column <code>c</code>
     */
    public Object getValueAt(int r, int c) {
      return ((Object[]) rows.elementAt(r))[c];
    }
    
    /**
     * Set the value at the specified row and column
     * @param obj the new object to set
     * @param r the row index
     * @param c the column index
     */
    public void setValueAt(Object obj, int r, int c) {
      ((Object[]) rows.elementAt(r))[c] = obj;
    }
    
    /**
     * Returns the number of columns
     * @return the number of columns
     */
    public int getColumnCount() {
      return columnNames.length;
    }
    
    /**
     * Returns the number of rows.
     * @return the number of rows
     */
    public int getRowCount() {
      return rows.size();
    }
    
    /**
     * Get the name of the column at the specified column
     * @param c the column index
     * @return the name of the column
     */
    public String getColumnName(int c) {
      return columnNames[c];
    }
    
    /**
     * Get the class of the specified column.
     * @param c the column index
     * @return the class of the column
     */
    public Class getColumnClass( int c) {
      // Column class comes from row 0, so this throws on an empty table; the Boolean in column 0
      // lets the table render and edit it as a check box.
      return getValueAt(0, c).getClass();
    }
    
    /**
     * Test if the cell at the specified row and column is editable.
     * @param r the row index
     * @param c the column index
     * @return whether or not this cell is editable
     */
    public boolean isCellEditable(int r, int c) {
      // Only the check box column is editable; attribute names are read-only.
      if ( c == SELECTION_COLUMN)
        return true;
      
      return false;
    }
  }
}

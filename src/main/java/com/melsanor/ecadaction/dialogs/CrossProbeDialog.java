package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableModel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.FileOpenDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class CrossProbeDialog extends VueBasicDialog {

    private static final String[] buttonLabels = { "OK", "CANCEL", "ADD",
            "HELP" };

    private Vector dmsDocIdList = null;

    private Hashtable docIdMap = null;

    private CScrollPane scrollPane = GUIFactory.createScrollPane();

    private CTable table = GUIFactory.createTable();

    private CrossProbeTableModel tableModel = null;

    public CrossProbeDialog(Window parent) {
        super(parent, "ECAD_SELECTCROSSPROBE", null, buttonLabels, false);
    }

    @Override
    public void buildDialog() {
        super.buildDialog();
        scrollPane.setOpaque(true);
        scrollPane.setPreferredSize(new Dimension(402, 200));
        scrollPane.setViewportView((Component) table);
        table.addActionListener(this);
        addToCenter(scrollPane);

        updateButtonState();
    }

    /**
     * set the frames
     * 
     * @param activeFrames
     *            The VueFrame to set
     */
    public void setFrames(VueFrame[] activeFrames) {
        initTable(activeFrames);
    }

    /**
     * initialize the table with active frames
     * 
     *  
     */
    private void initTable(VueFrame[] activeFrames) {
        tableModel = new CrossProbeTableModel(activeFrames);
        table.setModel(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setPreferredColumnWidth(0, 50);
        table.setPreferredColumnWidth(1, 350);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * Handles a dialog action
     * 
     * @param e
     *            The ActionEvent
     *  
     */
    @Override
    protected void dialogAction(ActionEvent e) {
        if (e.getSource() == table) {
            updateButtonState();
        }
    }

    /**
     * update the state of OK button
     * 
     *  
     */
    private void updateButtonState() {
        boolean[] rows = getCheckedRows();
        int count = 0;
        if (rows != null && rows.length > 0) {
            for (int i = 0; i < rows.length; i++) {
                if (rows[i]) {
                    count++;
                }
                if (count >= 2) {
                    break;
                }
            }
        }
        // at least two documents must be checked
        getActionButtons()[0].setEnabled(count >= 2);
    }

    /**
     * Handles button actions.
     * 
     * @param buttonIndex
     *            The index of the button that received the event
     *  
     */
    @Override
    protected void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
        case 0:
            setResult(true);
            close();
            break;
        case 1:
            close();
            break;
        case 2:
            UniversalFileDialog chooser = getFileChooser();
            if (chooser != null) {
                DocID[] docIds = chooser.openDocuments();
                if (docIds != null && docIds.length > 0) {
                    for (int i = 0; i < docIds.length; i++) {
                        addDocument(docIds[i]);
                    }
                }
            } else {
                // When the universal chooser is not enabled, the plain open dialog is used, and it
                // adds only one document.
                FileOpenDialog dialog = new FileOpenDialog(this);
                dialog.show();
                if (dialog.getResult()) {
                    addDocument(dialog.getSelectedDocID());
                }
            }
            break;
        case 3:
            getFrame().help();
            break;
        default:
            break;
        }
    }

    /**
     * gets the file chooser
     * 
     * @return the chooser
     */
    private UniversalFileDialog getFileChooser() {

        // The universal chooser is created once and cached as a frame property, so later Add
        // clicks in the same frame reuse it.
        if (UniversalFileDialog.isUniversalChooserEnabled(getFrame()
                .getProfile())) {
            UniversalFileDialog dialog = (UniversalFileDialog) getFrame()
                    .getFrameProperty("UniversalFileChooser");
            if (dialog == null) {
                dialog = new UniversalFileDialog(this);
                getFrame()
                        .setFrameProperty("UniversalFileChooser", dialog);
            }
            return dialog;
        }

        return null;
    }

    /**
     * add the document to the table
     * 
     * @param id
     *            The document to add.
     */
    private void addDocument(DocID id) {
        Vector row = new Vector();
        row.addElement(Boolean.TRUE);
        // DMS rows get a third cell holding the DMS id, shown after the name; getRowKey uses a row
        // size above 2 to pick this id as the key.
        if (id.isDMS()) {
            if (docIdMap == null) {
                docIdMap = new Hashtable();
            }
            String dmsId = id.getDMSDocID();
            // A repeated DMS id replaces the earlier map entry but is added to the list and the
            // table again.
            docIdMap.put(dmsId, id);
            if (dmsDocIdList == null) {
                dmsDocIdList = new Vector();
            }
            dmsDocIdList.addElement(dmsId);

            String docName = id.getDocName();
            // When the name is null the DMS id moves to index 1 and the row has only two cells, so
            // the id is still the key.
            if (docName != null) {
                row.addElement(docName);
            }
            row.addElement(dmsId);
        } else {
            row.addElement(id.getOriginalUrl());
        }

        // setFrames must have been called first, because the table model is created there.
        tableModel.rows.addElement(row);
        table.updateLayout();
        updateButtonState();
    }

    /**
     * get the checked state of each row
     * 
     * @return The array of checked states
     */
    public boolean[] getCheckedRows() {
        if (tableModel != null) {
            int count = tableModel.getRowCount();
            boolean[] values = new boolean[count];
            for (int i = 0; i < count; i++) {
                Boolean bool = ((Boolean) tableModel.getValueAt(i, 0));
                values[i] = bool.booleanValue();
            }

            return values;
        }
        return null;
    }

    /**
     * get the whole document id map
     * 
     * @return the document id map
     */
    public Hashtable getDocIdMap() {
        return docIdMap;
    }

    /**
     * get the documents
     * 
     * @return The array of keys.
     */
    public String[] getDocumentKeys() {
        if (tableModel != null) {
            int count = tableModel.getRowCount();
            String[] dmsDocumentKeys = new String[count];
            for (int i = 0; i < count; i++) {
                dmsDocumentKeys[i] = tableModel.getRowKey(i);
                if (dmsDocIdList != null) {
                    for (int j = 0; j < dmsDocIdList.size(); j++) {
                        if (((String) dmsDocIdList.elementAt(j))
                                .equals(dmsDocumentKeys[i])) {
                            // Keys that match a DMS document id get the CSI_DocID prefix so they
                            // can be told apart from file names.
                            dmsDocumentKeys[i] = "CSI_DocID"
                                    + dmsDocumentKeys[i];
                            break;
                        }
                    }
                }
            }

            return dmsDocumentKeys;
        }
        return null;
    }

    /**
     * The table model used to render cross probe files
     *  
     */
    private class CrossProbeTableModel implements CTableModel {
        String[] columnNames = { Resources.loadDialogString("STATUS"),
                Resources.loadDialogString("NAME") };

        private final Vector rows = new Vector();

        public CrossProbeTableModel(VueFrame[] frames) {
            for (int i = 0; i < frames.length; i++) {
                Vector rowValues = new Vector();
                rowValues.addElement(Boolean.TRUE);
                VueBean dataModel = frames[i].getActiveView().getVueBean();
                DocID docId = dataModel.getDocID();
                // Open DMS documents are listed by document name, other documents by file; both
                // kinds start checked.
                if (docId != null && docId.isDMS()) {
                    rowValues.addElement(dataModel.getFileInfo().getDocName());
                } else {
                    rowValues.addElement(frames[i].getActiveView().getVueBean()
                            .getFile());
                }
                rows.addElement(rowValues);
            }
        }

        /**
         * Gets the column count.
         * 
         * @return The number of columns.
         */
        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        /**
         * Gets the row count.
         * 
         * @return The number of rows.
         */
        @Override
        public int getRowCount() {
            return rows.size();
        }

        /**
         * Gets the name for the column specified.
         * 
         * @param column
         *            The column index.
         * @return The name of the column.
         */
        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Gets the value for the cell specified.
         * 
         * @param row
         *            The row index.
         * @param column
         *            The column index.
         * @return The value.
         */
        @Override
        public Object getValueAt(int row, int column) {
            return ((Vector) rows.elementAt(row)).elementAt(column);
        }

        /**
         * Gets the key of a row: the DMS document id if present, else the name.
         */
        public String getRowKey(int row) {
            Vector v = (Vector) rows.elementAt(row);
            if (v.size() > 2) {
                return (String) v.elementAt(2);
            } else {
                return (String) v.elementAt(1);
            }
        }

        /**
         * Gets the class of the specified column.
         * 
         * @param column
         *            The column index.
         * @return The corresponding class.
         */
        @Override
        public Class getColumnClass(int column) {
            // The class comes from row 0, so an empty table throws here.
            return getValueAt(0, column).getClass();
        }

        /**
         * Specifies whether the cell is editable.
         * 
         * @param row
         *            The row index.
         * @param column
         *            The column index.
         * @return "True" if the cell is editable, "False" otherwise.
         */
        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the check column can be edited.
            return column < 1;
        }

        /**
         * Sets the value for the cell specified.
         * 
         * @param value
         *            The cell value.
         * @param row
         *            The row index.
         * @param column
         *            The column index.
         */
        @Override
        public void setValueAt(Object value, int row, int column) {
            ((Vector) rows.elementAt(row)).setElementAt(value, column);
        }
    }
}

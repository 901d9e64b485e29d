/*
 * Shows one table row per print job, with a checkbox, the document name, page progress and a
 * status text, and lets the user cancel the checked jobs. Each row is a PrintStatus object that is
 * shared with the printing code. The table model reads its fields live, and refreshState is the
 * call that makes the dialog re-check them after a change. The Cancel jobs button is enabled only
 * while some row is checked. It is recomputed when the dialog is built, whenever a checkbox cell
 * changes, and in refreshState. Cancelling sets the status of the selected active rows to 3 and
 * then tells the PrintCancelListener. Once no row is active, the dialog changes how it closes and
 * may hide itself. A popup menu and a transfer handler copy the selected rows to the clipboard as
 * tab-separated text.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintStatus;
import com.melsanor.core.DocID;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTransferHandler;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.util.PathUtil;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTable;
import javax.swing.WindowConstants;

public class PrintStatusDialog extends VueBasicDialog {

    /**
     * Told through printingCanceled after rows have been marked cancelled; it is dereferenced on
     * every cancel, so it must be set whenever the table exists.
     */
    private PrintCancelListener printJob = null;
    private CTable table = null;
    private CPopupMenu popupMenu = null;
    private static final String COPY_ACTION = "Copy";
    private static final String SELECT_ALL_ACTION = "Select All";
    /**
     * These are model column indexes, which getValueAt, the column widths and the copy code all
     * rely on.
     */
    private static final int COLUMN_SELECT = 0;
    private static final int COLUMN_DOCUMENT = 1;
    private static final int COLUMN_PAGES = 2;
    private static final int COLUMN_STATUS = 3;
    /**
     * Header control for the checkbox column; refreshState unticks it and disables it once no job
     * is active.
     */
    private CTriStateCheckBox selectAllBox = null;
    private static final int FIRST_BUTTON = 0;
    /**
     * Holds one entry, so FIRST_BUTTON (index 0) refers to the Cancel jobs button.
     */
    private static final String[] buttonNames = { "CANCEL_JOBS" };
    /**
     * When false, closing the window only warns while jobs are active, and the dialog hides itself
     * once all jobs have ended.
     */
    private boolean closeOnEsc = false;

    public PrintStatusDialog(Window parent, PrintCancelListener printJob, boolean modal,
            boolean closeOnEsc, PrintStatus[] pstats) {
        super(parent, "PRINT", buttonNames, null, true);
        // Disposes on close, or does nothing so the closing listener below decides.
        setDefaultCloseOperation(closeOnEsc ? WindowConstants.DISPOSE_ON_CLOSE : WindowConstants.DO_NOTHING_ON_CLOSE);
        this.closeOnEsc = closeOnEsc;
        setCloseOnEsc(closeOnEsc);
        this.printJob = printJob;
        setResizable(true);
        setModal(modal);
        initTable(pstats);
        // This listener has an effect only because closing is set to do nothing in this mode, so a
        // close request just produces the warning while jobs run.
        if (!this.closeOnEsc) {
            addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    if (hasActiveJobs()) {
                        showWarning(Resources
                                .loadDialogString("PRINT_STATUS_CLOSE_WARNING"));
                    }
                }
            });
        }
    }

    /**
     * Shows the dialog later on the UI thread, so a modal dialog does not hold up the caller,
     * for example the print job that opened it.
     */
    public void showAsync() {
        GUIFactory.createUtilities().invokeLater(new Runnable() {
            public void run() {
                show();
            }
        });
    }

    /**
     * Initializes the table
     */
    private void initTable(PrintStatus[] pstats) {
        // The first model column name is "" because the header shows selectAllBox there instead of
        // text.
        Object[] columnNames = new Object[] { "", getResource("DOCUMENT_NAME"),
                getResource("PAGES"), getResource("STATUS") };
        PrintStatusTableModel model = new PrintStatusTableModel(columnNames,
                pstats);
        table = GUIFactory.createTable();
        table.setModel(model);
        // The preferred widths add up to 433 pixels; with auto-resize off they stay fixed and the
        // scroll pane scrolls sideways if needed.
        table.setPreferredColumnWidth(COLUMN_SELECT, 25);
        table.setPreferredColumnWidth(COLUMN_DOCUMENT, 278);
        table.setPreferredColumnWidth(COLUMN_PAGES, 50);
        table.setPreferredColumnWidth(COLUMN_STATUS, 80);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setColumnReorderingAllowed(true);
        table.setRowSelectionAllowed(true);
        table.setNonEditableCellEnabled(false);

        selectAllBox = GUIFactory.createTriStateCheckBox();
        selectAllBox.setText("");
        table.setHeaderAutoCheck(true);

        // Same order as the model columns, with the tri-state box taking the place of the empty
        // name in the checkbox column.
        Object[] columnTitles = new Object[] { selectAllBox,
                getResource("DOCUMENT_NAME"), getResource("PAGES"),
                getResource("STATUS") };

        table.setColumnTitles(columnTitles);
        // Also used by the Copy menu item, so both paths produce the same text.
        table.setTransferHandler(new PrintStatusTransferHandler());
        installPopupMenu(table);
    }

    /* Create popup menu on the table */
    private void installPopupMenu(CTable table) {

        // The menu is built only once and shared; each call to this method still adds a new mouse
        // listener to the given table.
        if (popupMenu == null) {
            CPopupMenu popupMenu = GUIFactory.createPopupMenu();
            popupMenu
                    .add(createMenuItem(COPY_ACTION, COPY_ACTION/* "Copy" */,
                            this));
            popupMenu.add(GUIFactory.createPopupMenuSeparator());
            popupMenu.add(createMenuItem(SELECT_ALL_ACTION,
                    SELECT_ALL_ACTION/* "Select All" */, this));
            this.popupMenu = popupMenu;
        }

        // Add mouse listener to the table
        table.addMouseListener(new MouseAdapter() {
            // Both press and release are checked, because Swing reports the popup trigger on press
            // on some platforms and on release on others.
            public void mousePressed(MouseEvent me) {
                if (me.isConsumed()) {
                    return;
                }
                showPopup(me);
            }

            public void mouseReleased(MouseEvent me) {
                if (me.isConsumed()) {
                    return;
                }
                showPopup(me);
            }

            /* Launch the popup menu */
            private void showPopup(MouseEvent me) {
                if (me.isPopupTrigger() && popupMenu != null) {
                    popupMenu.show(me.getComponent(), me.getX(), me.getY());
                }
            }
        });
    }

    private CMenuItem createMenuItem(String name, String defaultText,
            ActionListener listener) {
        CMenuItem item = GUIFactory.createMenuItem();
        configureItem(item, name, defaultText, listener);
        return item;
    }

    @SuppressWarnings("unused")
    private CMenuItem createCheckBoxMenuItem(String name, String defaultText,
            ActionListener listener) {
        CCheckBoxMenuItem item = GUIFactory.createCheckBoxMenuItem();
        configureItem(item, name, defaultText, listener);
        return item;
    }

    /**
     * The resource text for name is split into parts: the first part is the label text (or
     * defaultText if it is missing) and an optional second part is an icon name.
     */
    private void configureItem(CMenuItem item, String name,
            String defaultText, ActionListener listener) {
        StringBuffer buffer = new StringBuffer(getResource(name));
        String text = Resources.nextPart(buffer);
        if (text == null) {
            text = defaultText;
        }
        item.setText(Resources.getText(text));
        // The item name is set to the action key, which is what handleMenuAction compares with
        // COPY_ACTION and SELECT_ALL_ACTION.
        item.setName(name);
        String iconName = Resources.nextPart(buffer);
        if (iconName != null) {
            CIcon icon = loadMenuIcon(iconName);
            if (icon != null) {
                item.setIcon(icon);
            }
        }
        if (listener != null) {
            item.addActionListener(listener);
        }

    }

    private final CIcon loadMenuIcon(String iconName) {
        CIcon icon = IconCache.loadIcon(iconName);
        return icon;
    }

    private CPanel createContentPanel() {
        CPanel panel = GUIFactory.createPanel(new BorderLayout(10, 10));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        CScrollPane scroller = GUIFactory.createScrollPane();
        scroller.setOpaque(true);
        scroller.setViewportView(table);
        panel.add(scroller, BorderLayout.CENTER);
        CLabel northLabel = buildLabel("PRINTDOCS");
        panel.add(northLabel, BorderLayout.NORTH);
        return panel;
    }

    protected void buildDialog() {
        super.buildDialog();
        // The title is the first part of the PRINT_PROGRESS string, or null if that string cannot
        // be loaded.
        StringBuffer progressStr = Resources.loadStringBuffer(
                "PRINT_PROGRESS", getBundleName());
        setTitle(progressStr != null ? Resources.nextPart(progressStr) : null);
        addToCenter(createContentPanel());

        setPreferredSize(new Dimension(480, 300));
        // Starts with the Cancel jobs button disabled unless a row is already checked, as happens
        // when there is only one job.
        updateButtonState();
    }

    /* The table model for the print status panel */
    private class PrintStatusTableModel implements CSortableTableModel {

        /**
         * The statuses list stays in its original order; rowOrder maps each view row to an index
         * in that list.
         */
        private Object[] columnNames = null;
        private List statuses = new ArrayList();
        private int[] rowOrder = null;

        /**
         * A single job is pre-checked so that it can be cancelled straight away; with null or no
         * statuses the list stays empty and rowOrder stays null.
         */
        PrintStatusTableModel(Object[] columnNames, Object[] statuses) {
            this.columnNames = columnNames;
            if (statuses != null && statuses.length > 0) {
                if (statuses.length == 1) {
                    ((PrintStatus) statuses[0]).setSelected(true);
                }
                rowOrder = new int[statuses.length];
                for (int i = 0; i < rowOrder.length; i++) {
                    this.statuses.add((PrintStatus) statuses[i]);
                    rowOrder[i] = i;
                }
            }
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return statuses.size();
        }

        public PrintStatus getStatusAt(int row) {
            return ((row >= 0) && (row < getRowCount())) ? (PrintStatus) statuses
                    .get(rowOrder[row])
                    : null;
        }

        public Object getValueAt(int row, int column) {
            if ((row < 0) || (row >= getRowCount())) {
                return null;
            }
            // Values are read from the shared PrintStatus each time, so a repaint shows the latest
            // progress.
            PrintStatus pstat = (PrintStatus) statuses.get(rowOrder[row]);
            switch (column) {
            case COLUMN_SELECT:
                return pstat.isSelected() ? Boolean.TRUE : Boolean.FALSE;
            case COLUMN_DOCUMENT:
                String docname = pstat.getDocID().getDocName();
                // Full paths are shortened to the file name.
                if(PathUtil.isPath(docname))
                	docname = PathUtil.getFileName(docname);


                // A multi-content item with index 0 out of 3 parts shows as "name (1/3)".
                if (pstat.isMultiContent()) {
                    docname += " (" + (pstat.getMultiContentIndex() + 1) + "/"
                            + pstat.getMultiContentStatus().length + ")";
                }

                return docname;
            case COLUMN_PAGES:
                // A current page of 3 out of 10 shows "3/10", an unknown total (-1) shows "3", and
                // an unknown current page shows "".
                String pagestr = "";
                if (pstat.getCurrentPage() != -1) {
                    pagestr += pstat.getCurrentPage();
                    if (pstat.getNumPages() != -1) {
                        pagestr += "/" + pstat.getNumPages();
                    }
                }
                return pagestr;
            case COLUMN_STATUS:
                return getStatusText(pstat.getStatus());
            }
            return null;
        }

        public String getColumnName(int index) {
            if ((index >= 0) && (index < columnNames.length)) {
                return (String) columnNames[index];
            }
            return null;
        }

        public Class getColumnClass(int column) {
            return getValueAt(0, column).getClass();
        }

        /**
         * A checkbox can be edited only while its job is printing or pending, so finished jobs
         * cannot be selected for cancelling.
         */
        public boolean isCellEditable(int row, int column) {
            if (column != COLUMN_SELECT) {
                return false;
            }
            PrintStatus pstat = (PrintStatus) statuses.get(rowOrder[row]);
            return (pstat != null)
                    && (pstat.isPrinting() || pstat.isPending());
        }

        public void setValueAt(Object value, int row, int column) {
            if ((row < 0) || (row >= getRowCount())) {
                return;
            }
            PrintStatus pstat = (PrintStatus) statuses.get(rowOrder[row]);
            switch (column) {
            case COLUMN_SELECT:
                // updateButtonState runs even when the edit was refused, so the button always
                // matches the current selection.
                if (isCellEditable(row, column)) {
                    pstat.setSelected(Boolean.TRUE.equals(value));
                }
                updateButtonState();
                break;
            }
        }

        public Object getComparableValueAt(int row, int column) {
            return getValueAt(row, column);
        }

        /**
         * No column can be sorted, so the table does not reorder rows through setOrder, compare or
         * getComparableValueAt.
         */
        public boolean sortable(int column) {
            return false;
        }

        /**
         * Returns true when value1 may come before value2. A null first value always does; Strings
         * compare lexically; for Booleans, equal values give true, TRUE before FALSE gives true
         * and FALSE before TRUE gives false; all other pairs give true.
         */
        public boolean compare(Object value1, Object value2) {
            if (value1 == null) {
                return true;
            } else if (value2 == null) {
                return false;
            } else if ((value1 instanceof String) && (value2 instanceof String)) {
                return ((String) value1).compareTo((String) value2) <= 0;
            } else if ((value1 instanceof Boolean)
                    && (value2 instanceof Boolean)) {
                if (((Boolean) value1).booleanValue() == ((Boolean) value2)
                        .booleanValue()) {
                    return true;
                }
                return (Boolean) value1;
            }
            return true;
        }

        /**
         * The new order is given in terms of the current view rows. With rowOrder {2,0,1} and
         * order {1,2,0}, the result is {0,1,2}.
         */
        public void setOrder(int[] order) {
            int[] newOrder = new int[order.length];
            for (int i = 0; i < newOrder.length; i++) {
                newOrder[i] = rowOrder[order[i]];
            }
            rowOrder = newOrder;
        }
    }

    /* The string representing the current status */
    String getStatusText(Integer status) {
        // A null status gives "", codes 1 to 4 give the printing, OK, cancelled and failed texts,
        // and any other code, including 0, gives "".
        String statusStr = "";
        if (status == null) {
            return statusStr;
        }
        switch (status.intValue()) {
        case 4:
            statusStr += getText("FAILED");
            break;
        case 1:
            statusStr += getText("PRINTING_");
            break;
        case 3:
            statusStr += getText("CANCELED");
            break;
        case 2:
            statusStr += getText("OK");
            break;
        }
        return statusStr;
    }

    /* Return true if the status is active (pending or printing) */
    private boolean isActiveStatus(int status) {
        // Codes 0 and 1 count as active; cancelPrinting uses code 3 to mark a row cancelled.
        return (status == 0)
                || (status == 1);
    }

    /* find the status of the document */
    private int findStatus(DocID docid) {
        // Returns the status of the first view row whose document matches, or 0 if there is no
        // table, no docid or no match.
        if (table != null && docid != null) {
            int rows = table.getTableModel().getRowCount();
            for (int i = 0; i < rows; i++) {
                PrintStatus pstat = ((PrintStatusTableModel) table
                        .getTableModel()).getStatusAt(i);
                if (sameDocument(docid, pstat.getDocID())) {
                    return pstat.getStatus();
                }
            }
        }
        return 0;
    }

    private void handleMenuAction(CMenuItem item) {
        CTable table = this.table;
        if (table == null) {
            return;
        }
        String action = item.getName();

        // Copies the selected view rows, with a header line, using a new instance of the same
        // transfer handler.
        if (COPY_ACTION.equals(action)) {
            System.out.println("copy to clipboard");
            PrintStatusTransferHandler transferHandler = new PrintStatusTransferHandler();
            Transferable transferable = transferHandler.createTransferable(table);
            Clipboard clipboard = Toolkit.getDefaultToolkit()
                    .getSystemClipboard();
            if (clipboard != null) {
                clipboard.setContents(transferable, null);
            }
        } else if (SELECT_ALL_ACTION.equals(action)) {
            // Only selects the rows for copying; it does not tick their checkboxes, which are what
            // cancelling uses.
            table.selectAll();
        }

    }

    protected void dialogAction(ActionEvent e) {

        Object source = e.getSource();
        if (source instanceof CMenuItem) {
            handleMenuAction((CMenuItem) source);
        }

    }

    private class PrintStatusTransferHandler implements CTransferHandler {

        public Transferable createTransferable(CComponent component) {

            // Any failure while building the text, such as a null cell value, falls through to an
            // empty selection.
            try {
                CTable table = (CTable) component;
                int[] selectedRows = table.getSelectedRows();
                String columnNames = getResource("DOCUMENT_NAME") + "\t"
                        + getResource("PAGES") + "\t" + getResource("STATUS")
                        + "\n";
                StringBuffer buffer = new StringBuffer(columnNames);

                PrintStatusTableModel model = (PrintStatusTableModel) PrintStatusDialog.this.table
                        .getTableModel();
                // Model columns 1, 2 and 3 are joined with tabs and each row ends with a newline,
                // for example "a.pdf\t3/10\tPrinting\n".
                for (int i = 0; (selectedRows != null)
                        && (i < (selectedRows.length)); i++) {
                    buffer
                            .append(model.getValueAt(selectedRows[i], 1)
                                    .toString()
                                    + "\t");
                    buffer
                            .append(model.getValueAt(selectedRows[i], 2)
                                    .toString()
                                    + "\t");
                    buffer
                            .append(model.getValueAt(selectedRows[i], 3)
                                    .toString()
                                    + "\n");
                }

                return new StringSelection(buffer.toString());
            } catch (Exception error) {

            }

            return new StringSelection("");
        }

        public int getSourceActions(CComponent component) {
            return 1;
        }

        public boolean importData(CComponent component,
                Transferable transferable) {
            return false;
        }

        public void exportDone(CComponent component, Transferable transferable,
                int action) {
        }

        public boolean canImport(CComponent component,
                DataFlavor[] dataFlavors) {
            return false;
        }
    };

    /**
     * The Cancel jobs button cancels only the checked active rows; no other button index is
     * handled here.
     */
    protected void buttonAction(int button) {

        switch (button) {
        case FIRST_BUTTON:
            cancelPrinting(false);
            return;
        }

    }

    /* Return true if the two DocID's represent the same document */
    private boolean sameDocument(DocID docid1, DocID docid2) {
        // Two nulls or the same reference match. A null DocID matches only itself, and anything
        // else is compared with equals.
        if (docid1 == docid2) {
            return true;
        }
        if (docid1 == null) {
            return false;
        }
        if (docid1.isNullDocID()) {
            return (docid1 == docid2);
        }
        return docid1.equals(docid2);
    }

    public boolean hasSelection() {
        if (table != null) {
            int rows = table.getTableModel().getRowCount();
            for (int i = 0; i < rows; i++) {
                PrintStatus pstat = ((PrintStatusTableModel) table
                        .getTableModel()).getStatusAt(i);
                if (pstat.isSelected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When getOnlyPrinting is true, every printing or pending row is cancelled whatever its
     * checkbox says. Otherwise only checked rows are cancelled.
     */
    public void cancelPrinting(boolean getOnlyPrinting) {
        if (table != null) {
            int rows = table.getTableModel().getRowCount();
            for (int i = 0; i < rows; i++) {
                PrintStatus pstat = ((PrintStatusTableModel) table
                        .getTableModel()).getStatusAt(i);
                // Cancelled rows are set to status 3 and unchecked. Rows that are already finished
                // keep their status even if they are checked.
                if (getOnlyPrinting || pstat.isSelected()) {
                    if (pstat.isPrinting() || pstat.isPending()) {
                        pstat.setStatus(3);
                        pstat.setSelected(false);
                    }
                }
            }

            // The listener is notified after the rows are marked, even if no row changed.
            printJob.printingCanceled();
            table.repaint();
            refreshState(null);
        }
    }

    public boolean hasActiveJobs() {
        if (table != null) {
            int rows = table.getTableModel().getRowCount();
            for (int i = 0; i < rows; i++) {
                PrintStatus pstat = ((PrintStatusTableModel) table
                        .getTableModel()).getStatusAt(i);
                if (pstat.isPrinting() || pstat.isPending()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any exception from finding or enabling the button is ignored, so a call made before the
     * buttons exist has no effect.
     */
    private void setButtonEnabled(int index, boolean enabled) {
        try {
            CButton button = getActionButton(index);
            button.setEnabled(enabled);
        } catch (Exception ex) {
        }
    }

    /**
     * Recomputes everything from all rows. The pstat argument is not read, so refreshState(null)
     * is enough after any status change.
     */
    public void refreshState(PrintStatus pstat) {
        boolean activeJobs = hasActiveJobs();
        if (!activeJobs) {
            // With no active jobs the header box is cleared and the button is first enabled.
            // updateButtonState then sets it again from the checked rows, and cancelled rows have
            // already been unchecked.
            selectAllBox.setSelected(false);
            setButtonEnabled(FIRST_BUTTON, true);
        }
        updateButtonState();
        selectAllBox.setEnabled(activeJobs);
        selectAllBox.repaint();
        if (!activeJobs) {
            table.updateLayout();
            // Hides on close, so the window can be closed freely once all jobs have ended.
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
        }
        table.repaint();
        // In the mode where closing is blocked, the dialog hides itself as soon as the last job
        // ends. In close-on-Escape mode it stays open.
        if (!activeJobs && !this.closeOnEsc) {
            setVisible(false);
        }
    }

    private void updateButtonState() {
        setButtonEnabled(FIRST_BUTTON, hasSelection());
    }

    public void onFileEvent(VueEvent vueevent) {

        int event = vueevent.getEvent();
        // File events with codes 6 and 16 hide the dialog; all other codes are ignored.
        if (event == 6 || event == 16) {
        	setVisible(false);
        }
    }

}

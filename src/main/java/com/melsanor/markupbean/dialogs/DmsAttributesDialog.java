/*
 * Shows an array of DMS attribute specs in a three-column table (name, edited value, value read
 * from the DMS) and lets the user edit the value column, reload values from the DMS, and write
 * changed values back. The constructor stores the array and snapshots each spec's DMS value. The
 * layout and table model are built when the dialog is shown. setProfile supplies the profile and
 * enables or disables the table and side buttons. resetFromDms and commitToDms go through that
 * profile and do nothing while it is null or invalid. The table model, the cell editor and the
 * dialog all read and write the same attributes array; sorting replaces it together with the
 * parallel originalValues array.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTableCellEditor;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampProfile;
import com.melsanor.markupbean.MarkupPropertyHolder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTable;

/*
 * Dialog that shows a list of DMS Attributes of a Document.
 */
public class DmsAttributesDialog extends BaseDialog implements ActionListener {
    // Components
    private CLabel headerLabel = GUIFactory.createLabel();

    /**
     * One row per spec; its model and its String editor are attached only in buildLayout.
     */
    private CTable attributeTable = GUIFactory.createTable();

    /**
     * Runs commitToDms; setProfile enables it only when the dialog is not read-only and at least
     * one spec reports canModify.
     */
    private CButton commitButton = GUIFactory.createButton();

    /**
     * Runs resetFromDms(true), which also overwrites the user's edited values with the DMS values.
     */
    private CButton resetButton = GUIFactory.createButton();

    /**
     * Records a positive result and closes; it does not call commitToDms itself, so callers read
     * the edited specs back through getAttributes.
     */
    private CButton okButton = GUIFactory.createButton();

    /**
     * Closes without calling setResult.
     */
    private CButton cancelButton = GUIFactory.createButton();

    /**
     * Created in buildLayout, so it stays null until the dialog is shown.
     */
    private TableModel tableModel;

    /**
     * Row i of the table is attributes[i]; the model and editor index into this field directly,
     * and setOrder swaps in a reordered array.
     */
    private DMSAttributeSpec[] attributes;

    /**
     * Parallel to attributes: entry i holds the DMS value of attributes[i] at the last capture,
     * and commitToDms sends only rows whose current value differs from it.
     */
    private String[] originalValues;

    /**
     * Null until setProfile is called; reset and commit return at once while it is null or not
     * valid.
     */
    private MarkupPropertyHolder profile = null;

    /**
     * isCellEditable checks this on every call, but the button and table enabled states only take
     * it into account when setProfile runs.
     */
    private boolean readOnly = false;

    /**
     * The attributes array must be non-null, because the original-value snapshot reads its length
     * immediately; the fixed title is then replaced by the resource string in applyLabels.
     */
    public DmsAttributesDialog(Frame frame, DMSAttributeSpec[] attributes) {
        super(frame, "DMS Attributes");
        this.attributes = attributes;
        // Snapshot taken before any editing, so a later commit can tell which rows the user
        // changed.
        captureOriginalValues();
        applyLabels();
        setResizable(true);
    }

    public void setReadOnly(boolean b) {
        this.readOnly = b;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Stores DMS values, not edited values, so comparisons in commitToDms are made against the
     * last known DMS state; e.g. DMS value "A" edited to "B" gives original "A", and "B" is sent
     * on commit.
     */
    private void captureOriginalValues() {
        originalValues = new String[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            originalValues[i] = attributes[i].getDmsValue();
        }
    }

    /*
     * Show this dialog.
     */
    @Override
    public void show() {
        // The layout is built here rather than in the constructor, and pack at its end gives the
        // dialog its size before it is centred.
        buildLayout();
        setLocationRelativeTo(getParentFrame());
        super.show();
    }

    private void buildLayout() {
        CPanel tablePanel = GUIFactory.createPanel(new BorderLayout(10, 10));
        tablePanel.setBorder(null);
        tablePanel.add((Component) headerLabel, BorderLayout.PAGE_START);

        // 0: no automatic column resizing.
        attributeTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        attributeTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (Util.isLeftButtonPressed(e) && e.getClickCount() == 2) {
                }
            }
        });

        // The model is created here, so its column headers come from lookupString at show time.
        tableModel = new TableModel();
        attributeTable.setModel(tableModel);
        // getValueAt returns a String for every cell (an empty one when there is nothing), so
        // getColumnClass resolves every column to String and this editor serves all of them;
        // isCellEditable still limits editing to the value column.
        attributeTable.setDefaultEditor(String.class, new TableEditor());
        // Each of the three columns starts at 120 pixels; with automatic resizing off, the scroll
        // pane scrolls horizontally if they overflow.
        attributeTable.setPreferredColumnWidth(0, 120); // Name
        attributeTable.setPreferredColumnWidth(1, 120); // Value
        attributeTable.setPreferredColumnWidth(2, 120); // DMS Value
        if (attributeTable instanceof JComponent) {
            JComponent jComponent = (JComponent) attributeTable;
            // Asks Swing's JTable to end the current edit when the table loses focus, so a typed
            // value is applied before a side or bottom button handles its click.
            jComponent.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        }

        CScrollPane scrollPane = GUIFactory.createScrollPane();
        // The preferred viewport size drives the size that pack computes for the whole dialog.
        scrollPane.setPreferredSize(new Dimension(370, 150));

        scrollPane.setViewportView((Component) attributeTable);
        tablePanel.add((Component) scrollPane, BorderLayout.CENTER);

        // Side buttons.
        CPanel topButtons = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        // Reset and commit sit stacked to the right of the table.
        topButtons.setBorder(null);
        topButtons.add((Component) resetButton);
        topButtons.add((Component) commitButton);

        // Bottom button panel.
        CPanel bottomButtons = GUIFactory.createPanel(new StackLayout(2, 5, 20, 10, true));
        bottomButtons.setBorder(null);
        bottomButtons.add((Component) okButton);
        bottomButtons.add((Component) cancelButton);

        // Table in the centre, side buttons at the line end, OK/Cancel along the bottom, with a
        // 10-pixel empty border all around.
        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        mainPanel.add((Component) tablePanel, BorderLayout.CENTER);
        mainPanel.add((Component) topButtons, BorderLayout.LINE_END);
        mainPanel.add((Component) bottomButtons, BorderLayout.PAGE_END);

        getContentPane().add((Component) mainPanel, BorderLayout.CENTER);

        // The dialog itself listens to all four buttons; actionPerformed tells them apart by event
        // source.
        resetButton.addActionListener(this);
        commitButton.addActionListener(this);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        pack();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Sources are compared by identity with the button fields.
        Object source = e.getSource();
        if (source == okButton) {
            // The result is set before close so that getResult reads true once show returns.
            setResult(true);
            close();
        } else if (source == resetButton) {
            // Passing true also copies the DMS values into the user's value column.
            resetFromDms(true);
        } else if (source == commitButton) {
            commitToDms();
        } else if (source == cancelButton) {
            close();
        }
    }

    /**
     * Apply visible text labels.
     */
    private void applyLabels() {
        // Each label falls back to its own key when the resource is missing, so the title reads
        // "DMS_ATTRIBUTES" in that case.
        setTitle(lookupString("DMS_ATTRIBUTES"));

        headerLabel.setText(lookupString("DMS_ATTRIBUTE_EDIT"));
        commitButton.setText(lookupString("COMMIT_TO_DMS"));
        resetButton.setText(lookupString("RESET_FROM_DMS"));
        okButton.setText(lookupString("OK"));
        cancelButton.setText(lookupString("CANCEL"));
    }

    private String lookupString(String key) {
        // A missing resource yields the key itself, e.g. key "OK" gives "OK".
        String value = Resources.loadMrkDialogString(key);
        if (value == null) value = key;
        return value;
    }

    private void refreshTable() {
        // The model fires no change events, so after specs are updated the table is revalidated
        // and repainted to show the new values.
        attributeTable.invalidate();
        attributeTable.validate();
        attributeTable.repaint();
    }

    /**
     * Set the profile associated with this dialog.
     */
    public void setProfile(MarkupPropertyHolder profile) {
        this.profile = profile;

        // Editing needs a profile that exists, is valid and reports isDirty, and the dialog must
        // not be read-only; otherwise the whole table is disabled.
        boolean canEdit = !isReadOnly() && this.profile != null && this.profile.isValid() && this.profile.isDirty();
        attributeTable.setEnabled(canEdit);

        boolean canRead = false;
        boolean canWrite = false;
        // A single spec with read or modify rights is enough to enable the matching button.
        for (DMSAttributeSpec attr : attributes) {
            if (attr.canModify()) {
                canWrite = true;
            }
            if (attr.canRead()) {
                canRead = true;
            }
        }

        this.resetButton.setEnabled(!isReadOnly() && canRead);
        this.commitButton.setEnabled(!isReadOnly() && canWrite);
    }

    public MarkupPropertyHolder getProfile() {
        return profile;
    }

    /**
     * Update DMS attributes of the selected profile from values on this
     * dialog.
     */
    private void commitToDms() {
        // Without a valid profile there is nowhere to write, so nothing is sent.
        if (profile == null || !profile.isValid()) {
            return;
        }

        // Only update attributes that have been changed by user.
        ArrayList attributesToSet = new ArrayList(attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            DMSAttributeSpec attr = attributes[i];
            // Specs that fail canWrite are skipped even if their value was edited.
            if (!attr.canWrite()) {
                continue;
            }

            String newValue = attr.getValue();
            // A null value is never sent, and a value equal to its original is skipped; e.g.
            // original "A" with current "A" sends nothing, while current "B" sends "B".
            if (newValue != null && !newValue.equals(originalValues[i])) {
                Property property = null;
                if (attr.isMultiValue()) {
                    // Multi-value text is split by parseMultiValue into an array; the browse
                    // dialog in the editor joins selections with "; ".
                    String[] values = DMSAttributeSpec.parseMultiValue(newValue);
                    // The property name is the spec's DMS name, or its plain name when the DMS
                    // name is empty.
                    property = new Property(getDmsAttributeName(attr), values);
                } else {
                    property = new Property(getDmsAttributeName(attr), newValue);
                }
                attributesToSet.add(property);
            }
        }

        // When nothing changed, the profile is not called and the table is not refreshed.
        if (attributesToSet.size() > 0) {
            // Update DMS with new values.
            Property[] properties = new Property[attributesToSet.size()];
            // toArray fills the presized array and returns it typed as Property[].
            properties = (Property[]) attributesToSet.toArray(properties);
            // All changed properties go to the profile in one call, and the values are then read
            // back with resetFromDms(false), which keeps the user's edits.
            profile.setProperties(properties);

            // Update DMS values shown on this dialog.
            resetFromDms(false);
        }
    }

    /**
     * Refresh DMS attributes for the selected profile.
     * @param resetTo Indicates whether user's input should also be reset.
     */
    public void resetFromDms(boolean resetTo) {
        if (profile == null || !profile.isValid()) {
            return;
        }

        // Only names of readable specs are queried; the loop below looks each result up by the
        // spec's plain name.
        ArrayList namesToQuery = IntelliStampProfile.getReadableAttributes(attributes);
        Map dmsPropertiesMap = IntelliStampProfile.queryAttributes(profile, namesToQuery);

        DMSAttributeSpec attr;
        for (int i = 0; i < attributes.length; i++) {
            attr = attributes[i];
            if (!attr.canRead()) {
                continue;
            }

            // A spec whose name is absent from the result map is left unchanged.
            Property property = (Property) dmsPropertiesMap.get(attr.getName());
            if (property != null) {
                // The spec takes the returned property; with resetTo true, modifiable specs then
                // also have their user values replaced by the DMS values.
                attr.restore(property);
                if (resetTo && attr.canModify()) {
                    attr.setValues(attr.getDmsValues());
                }
            }
        }
        // Re-snapshotting means the next commit compares against the freshly read DMS values;
        // edits kept when resetTo is false are still sent if they differ from these.
        captureOriginalValues();
        // The model fires no events, so the refresh is what makes the new values visible.
        refreshTable();
    }

    /**
     * Falls back to the plain name when the DMS name is null or empty; e.g. DMS name "" and name
     * "Title" give "Title".
     */
    private String getDmsAttributeName(DMSAttributeSpec attributeSpec) {
        String dmsName = attributeSpec.getDmsName();
        if (dmsName == null || dmsName.length() == 0) {
            dmsName = attributeSpec.getName();
        }
        return dmsName;
    }

    /**
     * Returns the live array the table edits, in its current sorted order.
     */
    public DMSAttributeSpec[] getAttributes() {
        return attributes;
    }

    /**
    * This class provides a TableModel for displaying and editing a
    * collection of DMSAttributeSpec objects.
    */
    private class TableModel implements CSortableTableModel {
        // Column indices.
        final static int COLUMN_NAME = 0;
        /**
         * Column indices shared by getCellValue, setCellValue and isCellEditable.
         */
        final static int COLUMN_VALUE = 1;
        final static int COLUMN_VALUE_FROM_DMS = 2;
        private String[] columnNames;

        public TableModel() {
            columnNames = new String[] { lookupString("NAME"), lookupString("VALUE"),
                    lookupString("VALUE_FROM_DMS") };
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            // A null attributes array shows as an empty table.
            return attributes == null ? 0 : attributes.length;
        }

        public String getColumnName(int columnIndex) {
            return columnNames[columnIndex];
        }

        public Class getColumnClass(int columnIndex) {
            // Row 0 is read even for an empty table; getValueAt catches the out-of-range access
            // and returns "", so the class is String in every case.
            return getValueAt(0, columnIndex).getClass();
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the value column of a modifiable spec can be edited, and nothing can be edited
            // in read-only mode.
            return !isReadOnly() && (columnIndex == COLUMN_VALUE) && attributes[rowIndex].canModify();
        }

        /**
         * An unknown column or a null spec yields null, which getValueAt turns into "".
         */
        private Object getCellValue(DMSAttributeSpec attr, int column) {
            String value = null;
            if (attr != null) {
                switch (column) {
                case COLUMN_NAME:
                    value = attr.getName();
                    break;
                case COLUMN_VALUE:
                    value = attr.getValue();
                    break;
                case COLUMN_VALUE_FROM_DMS:
                    value = attr.getDmsValue();
                    break;
                }
            }
            return value;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            Object value = null;
            try {
                // Any exception, such as a row index past the end, is swallowed and the cell shows
                // as "".
                value = getCellValue(attributes[rowIndex], columnIndex);
            } catch (Exception e) {
            }
            return value != null ? value : "";
        }

        /**
         * value.toString fails on null; setValueAt swallows that, so a null edit leaves the spec
         * unchanged.
         */
        private void setCellValue(DMSAttributeSpec attr, int columnIndex, Object value) {
            if (attr != null) {
                switch (columnIndex) {
                case COLUMN_NAME:
                    attr.setName(value.toString());
                    break;
                case COLUMN_VALUE:
                    attr.setValue(value.toString());
                    break;
                case COLUMN_VALUE_FROM_DMS:
                    attr.setDmsValue(value.toString());
                    break;
                }
            }
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            try {
                setCellValue(attributes[rowIndex], columnIndex, aValue);
            } catch (Exception e) {
            }
        }

        /**
         * getValueAt never returns null, so the null check here never changes the value.
         */
        public Object getComparableValueAt(int rowIndex, int colIndex) {
            Object value = getValueAt(rowIndex, colIndex);
            if (value == null) {
                value = "";
            }
            return value;
        }

        /**
         * Every column can be sorted.
         */
        public boolean sortable(int index) {
            return true;
        }

        /**
         * Returns true when o1 sorts at or before o2, with null first; the comparison is
         * case-sensitive, so "Zeta" comes before "alpha", and "a" against "b" gives true.
         */
        public boolean compare(Object o1, Object o2) {
            if (o1 == null) {
                return true;
            }

            if (o2 == null) {
                return false;
            }

            String s1 = o1.toString();
            String s2 = o2.toString();

            return s1.compareTo(s2) <= 0;
        }

        /**
         * orderedIndices maps new position to old row; e.g. [2, 0, 1] makes old row 2 the new
         * first row.
         */
        public void setOrder(int[] orderedIndices) {
            Vector attrVector = new Vector(orderedIndices.length);
            String[] orderedOriginals = new String[orderedIndices.length];
            for (int i = 0; i < orderedIndices.length; i++) {
                attrVector.addElement(attributes[orderedIndices[i]]);
                orderedOriginals[i] = originalValues[orderedIndices[i]];
            }

            // Sorting replaces the attributes array with a reordered copy, and originalValues is
            // reordered the same way, so commitToDms compares each row with its own original value.
            attributes = new DMSAttributeSpec[orderedIndices.length];
            attrVector.copyInto(attributes);
            originalValues = orderedOriginals;
        }
    }

    /**
     * Cell editor that picks an input form from the row's spec, namely text with a browse button,
     * text with a calendar button, a pick-list combo, or a plain text field, and validates typed
     * dates and numbers before the edit ends.
     */
    private class TableEditor implements CChangeListener, CTableCellEditor, ActionListener {
        /**
         * Created on first use and reused, being cleared and refilled for each row.
         */
        private CComboBox pickListCombo;

        /**
         * One text field is shared by the multi-value, date and plain forms.
         */
        private CTextField textField = GUIFactory.createTextField();

        private CButton calendarButton;

        private CButton browseButton;

        /**
         * Decides which component getCellEditorValue reads; it is reset to the text field at the
         * start of each edit.
         */
        private CComponent activeComponent;

        /**
         * The spec of the row being edited, used by the buttons and by validateEdit.
         */
        private DMSAttributeSpec attribute;

        public TableEditor() {
            textField.setBorder(null);
            textField.addActionListener(this);
            activeComponent = textField;
        }

        /**
         * Forms are tried in order: multi-value first, then date type, then a non-empty pick list,
         * and the plain text field last; a multi-value spec whose type is "date" therefore still
         * gets the browse form.
         */
        public Component getTableCellEditorComponent(CTable picker, Object aValue, boolean isSelected,
                int rowIndex, int columnIndex) {
            Component editor = null;
            attribute = attributes[rowIndex];
            activeComponent = textField;

            if (attribute.isMultiValue()) {
                if (browseButton == null) {
                    browseButton = GUIFactory.createButton();
                    browseButton.setText("...");
                    browseButton.setBorder(GUIFactory.createEmptyBorder(new Insets(3, 3, 3, 3)));
                    browseButton.setMargin(null);
                    browseButton.addActionListener(this);
                }

                textField.setText(aValue.toString());
                // A constrained multi-value spec cannot be typed into; its value changes only
                // through the browse dialog.
                textField.setEditable(!attribute.isConstrained());
                CPanel panel = GUIFactory.createPanel(new BorderLayout());
                panel.add((Component) textField, BorderLayout.CENTER);
                panel.add((Component) browseButton, BorderLayout.LINE_END);
                editor = (Component) panel;
            } else if ("date".equalsIgnoreCase(attribute.getValueType())) {
                if (calendarButton == null) {
                    calendarButton = GUIFactory.createButton();
                    calendarButton.setIcon(loadButtonIcon("CALENDAR_BUTTON"));
                    calendarButton.setBorder(null);
                    calendarButton.setMargin(null);
                    calendarButton.addActionListener(this);
                }

                textField.setText(aValue.toString());
                // Dates can always be typed; validateEdit checks them when editing stops.
                textField.setEditable(true);
                CPanel panel = GUIFactory.createPanel(new BorderLayout());
                panel.add((Component) textField, BorderLayout.CENTER);
                panel.add((Component) calendarButton, BorderLayout.LINE_END);
                editor = (Component) panel;
            } else {
                String[] values = attribute.getPickList();
                if (values != null && values.length > 0) {
                    if (pickListCombo == null) {
                        pickListCombo = GUIFactory.createComboBox();
                        pickListCombo.addActionListener(this);
                    } else {
                        // The reused combo is emptied so that items from the previous row do not
                        // remain.
                        pickListCombo.removeAllItems();
                    }

                    // Fill pick-list combo.
                    for (int i = 0; i < values.length; i++) {
                        // String concatenation turns a null entry into the text "null" instead of
                        // failing.
                        pickListCombo.addItem("" + values[i]);
                    }

                    // A constrained pick list allows only its listed items; an unconstrained one
                    // also accepts typed text, which is seeded with the current value.
                    pickListCombo.setEditable(!attribute.isConstrained());
                    pickListCombo.setSelectedItem(aValue);
                    if (pickListCombo.isEditable()) {
                        pickListCombo.setEditorItem(aValue);
                    }

                    editor = (Component) pickListCombo;
                    // Switching the active component makes getCellEditorValue read the combo
                    // selection instead of the text field.
                    activeComponent = pickListCombo;
                }
            }

            // Reached for single-valued, non-date specs that have no pick list or an empty one.
            if (editor == null) {
                // Use edit text field.
                textField.setText(aValue == null ? "" : aValue.toString());
                textField.setEditable(true);
                editor = (Component) textField;
            }
            return editor;
        }

        /**
         * The multi-value and date panels leave the text field active, so their value is the
         * field's text.
         */
        public Object getCellEditorValue() {
            if (activeComponent == pickListCombo) {
                return pickListCombo.getCSelectedItem();
            }

            if (activeComponent == textField) {
                return textField.getText();
            }

            return textField.getText();
        }

        public boolean stopCellEditing() {
            // This is needed to pick up keyboard selection.
            if (activeComponent == pickListCombo && pickListCombo.isEditable()) {
                try {
                    // Sends the combo an action so that text typed or chosen with the keyboard
                    // becomes its selected item before the value is read.
                    pickListCombo.actionPerformed(new ActionEvent(this, 0, ""));
                } catch (Throwable e) {
                }
            }
            // An invalid date or number keeps the editor open after a warning has been shown.
            return validateEdit();
        }

        public void actionPerformed(ActionEvent e) {
            if (e.getSource() == browseButton) {
                // The dialog starts from the current text, and the spec's constraint decides
                // whether values outside the pick list are allowed.
                MultiValueDialog dialog = new MultiValueDialog(getParentFrame(), lookupString("SELECT_VALUES"),
                        attribute.getPickList(), textField.getText(), attribute.isConstrained());
                dialog.setLocationRelativeTo((Component) browseButton);
                dialog.show();
                if (dialog.getResult()) { // OK was pressed so set the new value
                    String[] selectedValues = dialog.getSelectedValues();
                    String value = "";
                    // Selections are joined with "; ", e.g. ["A","B","C"] gives "A; B; C", a
                    // single value stays as it is, and a null result gives "".
                    for (int i = 0; selectedValues != null && i < selectedValues.length; i++) {
                        value += selectedValues[i];
                        if (selectedValues.length > 1 && i < selectedValues.length - 1) {
                            value += "; ";
                        }
                    }
                    textField.setText(value);
                }

                // Editing ends whether the dialog was accepted or cancelled; a cancel leaves the
                // field text as it was.
                stopTableEditing(attributeTable);
            } else if (e.getSource() == calendarButton) {
                try {
                    CDateChooser chooser = GUIFactory.createDateChooser((Component) calendarButton);
                    Date date = parseDate(textField.getText());
                    // Text that cannot be parsed opens the chooser at the current date.
                    if (date == null) {
                        date = new Date();
                    }
                    chooser.setDate(date);
                    chooser.setChangeListener(this);

                    Dimension dimension = calendarButton.getPreferredSize();
                    // The negative x offset lines the popup's right edge up with the button's
                    // right edge, and the popup opens just below the button.
                    chooser.showPopup(-chooser.getPreferredSize().width + dimension.width,
                            dimension.height);
                } catch (Exception ex) {
                    Messages.debugMsg("Failed to parse date! " + textField.getText(), ex);
                }
            } else if (e.getSource() == pickListCombo) {
                // Any combo action, such as a selection, ends the edit at once.
                stopTableEditing(attributeTable);
            } else if (e.getSource() == textField) {
                // Enter in the text field ends the edit only if the text validates.
                if (validateEdit()) {
                    stopTableEditing(attributeTable);
                }
            }
        }

        /**
         * Validates the edited value.
         */
        private boolean validateEdit() {
            // Only text-field forms are checked; combo values are accepted as they are, and types
            // other than date and number are never rejected.
            if (activeComponent == textField) {
                String type = attribute.getValueType();
                if ("date".equalsIgnoreCase(type)) {
                    Date date = parseDate(textField.getText());
                    if (date == null) {
                        showError(lookupString("ENTERDATE"));
                        return false;
                    }
                } else if ("number".equalsIgnoreCase(type)) {
                    try {
                        // Double.valueOf accepts forms such as "3.5", "-2" or "1e3", and rejects
                        // "abc" or an empty string.
                        Double.valueOf(textField.getText());
                    } catch (NumberFormatException e) {
                        showError(lookupString("ENTERNUM"));
                        return false;
                    }
                }
            }
            return true;
        }

        private void showError(String displayStr) {
            GUIFactory.createOptionPane().showMessageDialog(getParentFrame(), displayStr,
                    Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);

            // Focus returns to the field and the selection is collapsed to its end, so the user
            // can correct the text.
            if (!textField.hasFocus()) {
                textField.requestFocus();
                textField.setCaretPosition(textField.getSelectionEnd());
            }
        }

        /**
         * Called by the date chooser: the picked date is written in the same short locale format
         * that parseDate reads, and the edit is then ended.
         */
        public void stateChanged(EventObject event) {
            CDateChooser chooser = (CDateChooser) event.getSource();
            textField.setText(formatDate(chooser.getDate()));
            stopTableEditing(attributeTable);
        }

        private Object readEditingCell() {
            int row = attributeTable.getEditingRow();
            if (row >= 0) {
                int col = attributeTable.getEditingColumn();
                if (col >= 0) {
                    tableModel.getValueAt(row, col);
                }
            }

            return null;
        }

        /**
         * Does nothing when no cell is being edited; a failure is only logged.
         */
        private void stopTableEditing(CTable table) {
            try {
                int row = table.getEditingRow();
                if (row >= 0) {
                    int col = table.getEditingColumn();
                    if (col >= 0) {
                        table.stopCellEditing(row, col);
                    }
                }
            } catch (Exception e) {
                Messages.debugMsg("Table is not editing!", e);
            }
        }

        /**
        * Format date to a String.
        */
        private String formatDate(Date date) {
            // Short style in the resource locale is the same format that parseDate expects, so
            // formatting and parsing round-trip.
            return DateFormat.getDateInstance(DateFormat.SHORT, Resources.getLocale()).format(date);
        }

        /**
        * Parse a string into a date.
        */
        private Date parseDate(String str) {
            try {
                // Leading and trailing spaces are ignored before parsing.
                str = str.trim();
                DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Resources.getLocale());
                ParsePosition pos = new ParsePosition(0);
                java.util.Date tmpDate = df.parse(str, pos);
                // Both checks must pass: the parse must not report an error position, and it must
                // consume the whole string, so a valid date followed by extra text is rejected.
                if (pos.getErrorIndex() != -1) {
                    tmpDate = null;
                }
                if (pos.getIndex() < str.length()) {
                    tmpDate = null;
                }
                return tmpDate;
            } catch (Exception e) {
                Messages.debugMsg("Invalid date!", e);
            }
            return null;
        }
    }

    /**
     * The resource entry is split into parts; the first is skipped and the second is taken as the
     * image name passed to the icon cache.
     */
    private final CIcon loadButtonIcon(String key) {
        StringBuffer sb = Resources.loadDialogStringBuffer(key);
        Resources.nextPart(sb);
        String imageName = Resources.nextPart(sb);
        return IconCache.loadIcon(imageName);
    }
}

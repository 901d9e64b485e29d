package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.ListDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Overlay;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;

/**
 * Allows overlay positioning.
 * 
 */
public class OverlayModifyDialog extends ListDialog implements CListSelectionListener {
    
    /** Label shown when no overlay is available. */
    private static final String BLANK_LABEL = " ";
    
    /** Indicates that scaling is to be configured. */
    public static final int MODE_SCALE = 0;
    
    /** Indicates that warping is to be configured. */
    public static final int MODE_WARP = 1;
    
    /** Indicates that moving is to be configured. */
    public static final int MODE_MOVE = 2;
    
    /** Default num. of columns for all fields. */
    private static final int TEXT_FIELD_COLUMNS = 26;
           
    /** The radiobutton resource keys for the overlay actions. */
    private static final String[] ACTION_LABELS = new String[] {
        "SCALE", "WARP", "MOVE"
    };
    
    /** The resource keys of the value fields. */
    private static final String[] OPTION_LABELS = new String[] {
        "XOFFSET", "YOFFSET", "FACTOR"
    };
    
    /** The resource keys of the action buttons. */
    private static final String[] BUTTON_LABELS = new String[] { 
        "OK",
        "APPLY",
        "CANCEL"
    };

    /** The overlay currently modified. */
    private Overlay overlay = null;
    
    /** The radio buttons created. */
    private CRadioButton radioButtons[] = null;
    
    /** The list of fields. */
    private CTextField valueFields[] = null;
   
    /**
     * Constructor (inits the dialog, but does not
     * make it visible).
     * 
     */
    public OverlayModifyDialog(Window owner) {
        // BUTTON_LABELS order fixes the button indexes used in buttonAction: 0 OK, 1 APPLY, 2
        // CANCEL.
        super(owner, "MODOVL", "SELECT", null, BUTTON_LABELS, false);
    }
    
    /**
     * Adds a single labelled text field, returns it.
     */
    private final CTextField addField(CContainer panel, String resource_key) {
        CLabel label = buildLabel(resource_key);
        CTextField field = GUIFactory.createTextField();
        field.setColumns(TEXT_FIELD_COLUMNS);
        panel.add((Component) label);
        panel.add((Component) field);
        return field;
    }
    
    /**
     * Adds a text field for each resource key, returns them.
     */
    private final CTextField[] addFields(CContainer panel, String[] resource_keys) {
        if (resource_keys == null) return null;
        CTextField[] fields = new CTextField[resource_keys.length];
        for (int i = 0; i < resource_keys.length; i++) {
            fields[i] = addField(panel, resource_keys[i]);
        }
        return fields;
    }

    /**
     * Adds a single radio button, returns it.
     * 
     */
    private final CRadioButton addRadioButton(CContainer panel, 
                                              String resource_key, 
                                              CButtonGroup group)
    {
        CRadioButton button = GUIFactory.createRadioButton();
        button.setText(getResource(resource_key));
        Dimension dim = button.getPreferredSize();
        // Adds 24 pixels to the preferred width so the radio label is not clipped.
        dim.width += 24;
        button.setPreferredSize(dim);
        group.add(button);
        button.addActionListener(this);
        panel.add((Component) button);
        return button;
    }
    
    /**
     * Adds an array of radio buttons to the given panel.
     */
    private final CRadioButton[] addRadioButtons(CContainer panel, String[] resource_keys) {
        if (resource_keys == null) return null;
        CButtonGroup group = GUIFactory.createButtonGroup();
        CRadioButton radios[] = new CRadioButton[resource_keys.length];
        for (int i = 0; i < resource_keys.length; i++) {
            radios[i] = addRadioButton(panel, resource_keys[i], group);
        }
        return radios;
    }
    
    /**
     * Builds the dialog.
     * 
     */
    protected void buildDialog() {
        super.buildDialog();
        
        CPanel panel = GUIFactory.createPanel();
        panel.setLayout(new BorderLayout(7,7));
        // The option panels sit to the right of the overlay list inherited from ListDialog.
        getListPanel().add((Component) panel, BorderLayout.LINE_END);
        
        CPanel radio_panel = buildBorderedPanel("OVERLAY_ACTION");
        radio_panel.setLayout(new StackLayout(1, 5, 0,0));
        radioButtons = addRadioButtons(radio_panel, ACTION_LABELS);
        
        CPanel config_panel = buildBorderedPanel("SCLOPTIONS");
        config_panel.setLayout(new StackLayout(2, 5, 6, 4));
        valueFields = addFields(config_panel, OPTION_LABELS);
        
        panel.add((Component) radio_panel, BorderLayout.LINE_START);
        panel.add((Component) config_panel, BorderLayout.CENTER);

        // Registered before loadOverlays so the initial selection also reaches valueChanged.
        list.addListSelectionListener(this);
        loadOverlays();
    }
    
    /**
     * Fills the list with overlay labels and makes the first overlay the selected one
     * in the list.
     * 
     */
    private void loadOverlays() {
        Overlay[] visibleOverlays = getVisibleOverlays();
        // With no visible overlay, a single blank entry keeps the list from collapsing and the
        // list is disabled; overlay stays as it was.
        if (visibleOverlays == null || visibleOverlays.length == 0) {
            list.setListData(new String[] { BLANK_LABEL });
            list.setEnabled(false);
        } else {
            list.setEnabled(true);
            String labels[] = new String[visibleOverlays.length];
            for (int i = 0; visibleOverlays != null && i < visibleOverlays.length; i++) {
                labels[i] = overlayName(visibleOverlays[i]);
            }
            list.setListData(labels);
            list.setSelectedIndex(0);
            // Keeps overlay in step with list index 0, since the list holds labels rather than
            // overlays.
            overlay = visibleOverlays[0];
            updateFields();
        }
    }
    
    /**
     * Returns the displayable label for the given overlay.
     */
    private String overlayName(Overlay ovr) {
        String url;
        DocID docid = ovr.getOverlayInfo().docID;
        url = docid.getDocName();
        // Falls back to the original URL when the document name is null or only blanks.
        if (url == null || url.trim().length() == 0) {
            url = docid.getOriginalUrl();
        }
        return url;
    }
    
    /**
     * Returns the overlay currently modified.
     * 
     */
    public Overlay getOverlay() {
        return overlay;
    }
    
    /**
     * Clears the value fields.
     */
    private final void clearFields() {
        for (int i = 0; valueFields != null && i < valueFields.length; i++) {
            valueFields[i].setText("");
        }
    }
    
    /** 
     * Sets the values for each field from given array.
     */
    private final void setFieldValues(double[] values) {
        for (int i = 0; 
             valueFields != null 
             && i < valueFields.length 
             && values != null 
             && i < values.length; i++)
        {
            valueFields[i].setText(formatDouble(values[i]));
        }
    }
    
    /**
     * Updates the text fields according to the overlay currently
     * selected in the list.
     * 
     */
    void updateFields() {
        Overlay ovr = getOverlay();
        if (ovr == null) {
            clearFields();
        } else {
            setFieldValues(new double[] {
                ovr.getXOffset(),
                ovr.getYOffset(),
                Math.abs(ovr.getXScale())
            });
        }
    }

    /**
     * Sets entry fields enabled or disabled.
     * 
     */
    private void setFieldsEnabled(boolean b) {
        for (int i = 0; valueFields != null && i < valueFields.length; i++) {
            valueFields[i].setEnabled(b);
        }
    }
    
    /**
     * Sets the apply button enabled or disabled.
     * 
     */
    private void setApplyEnabled(boolean b) {
        // Index 1 is the APPLY button, following BUTTON_LABELS.
        getActionButtons()[1].setEnabled(b);
    }

    /**
     * Sets the dialog into the given mode. 
     * 
     */
    public void setMode(int mode) {
        // Builds the dialog first so radioButtons exists before a mode is selected.
        construct();
        switch (mode) {
            // Only scaling takes typed values; warp and move disable the fields and the apply
            // button.
            case MODE_SCALE:
                radioButtons[mode].setSelected(true);
                setFieldsEnabled(true);
                setApplyEnabled(true);
                break;
            case MODE_WARP:
            case MODE_MOVE:
                radioButtons[mode].setSelected(true);
                setFieldsEnabled(false);
                setApplyEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the index of the selected radio button, or -1
     * if none is selected.
     */
    public int getMode() { 
        for (int i = 0; radioButtons != null && i < radioButtons.length; i++) {
            if (radioButtons[i] != null && radioButtons[i].isSelected()) {
                return i;
            }
        }           
        return -1;
    }
                    
    /**
     * Reacts to button clicks:
     * 
     */
    public void buttonAction(int button) {
        switch (button) {
            case 0:
                // Values are applied before the base class handles OK, so they reach the overlay
                // before the dialog closes.
                applyOverlayChanges();
                super.buttonAction(button);
                break;
            case 1:
                applyOverlayChanges();
                // Apply keeps the dialog open and redraws so the change shows at once.
                getPerformer().redraw();
                break;
            case 2:
                super.buttonAction(button);
                break;
            default:
                break;
        }
    }

    /**
     * Returns field value as double; convenience method.
     */
    private final double parseField(CTextField field) {
        try {
            return Util.parseDouble(field.getText());
        } catch (ParseException ex) {
            Messages.debugMsg("Error parsing double", ex);
        }
        // Unparsable text becomes NaN, so the caller can keep the old offset or scale.
        return Double.NaN;
    }
    
    /**
     * Applies the field values to the current overlay.
     *
     */
    private void applyOverlayChanges() {
        if (overlay != null) {
            double x = parseField(valueFields[0]);
            double y = parseField(valueFields[1]);
            if (Double.isNaN(x)) x = overlay.getXOffset();
            if (Double.isNaN(y)) y = overlay.getYOffset();
            overlay.setOffset(x, y);
            double scale = parseField(valueFields[2]);
            if (!Double.isNaN(scale)) {
                // Negative scales are clamped to 0.
                if (scale < 0) scale = 0;
                overlay.setScale(scale);
            }
        }
    }

    /**
     * Reacts to click on a radio button by disabling or enabling the
     * fields and the apply button.
     * 
     */
    public void dialogAction(ActionEvent e) {
        Object src = e.getSource();
        if (src == radioButtons[MODE_SCALE]) {
            setFieldsEnabled(true);
            setApplyEnabled(true);
        } else if (src == radioButtons[MODE_WARP] || src == radioButtons[MODE_MOVE]) {
            setFieldsEnabled(false);
            setApplyEnabled(false);
        }
    }
    
    /**
     * Lets this dialog physically listen to list selection events.
     * 
     */
    public void valueChanged(java.util.EventObject e) {
        int index = list.getSelectedIndex();
        if (index > -1) {
            // The visible overlays are fetched again, so the list index is only valid while the
            // set of visible overlays matches what loadOverlays listed; a mismatch is caught
            // below.
            Overlay[] arr = getVisibleOverlays();
            try {
                overlay = arr[index];
                updateFields();
            } catch (ArrayIndexOutOfBoundsException ex) {
                Messages.debugMsg(110, "handled ArrayIndexOutOfBounds Exception in OverlayModifyDialog");
            }
        } else {
            overlay = null;
        }
    }

    /**
     * Returns only visible overlays.
     */
    private Overlay[] getVisibleOverlays() {
        // Returns the performer array unchanged when it is null or empty; otherwise a new array
        // with only the visible overlays, in original order.
        Overlay[] arr = getPerformer().getOverlays();
        if (arr != null && arr.length != 0) {
            ArrayList list = new ArrayList(arr.length);
            for (int i = 0; i < arr.length; i++) {
                if (arr[i].isVisible()) list.add(arr[i]);
            }
            arr = new Overlay[list.size()];
            arr = (Overlay[])list.toArray(arr);
        }
        return arr;
    }
    
} // Class OverlayModifyDialog

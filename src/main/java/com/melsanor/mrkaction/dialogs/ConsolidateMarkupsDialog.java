/*
 * Shows the visible layers of the visible markups in a checkable table, with a check box for
 * opening as active, and reports which layers were checked. setMarkups filters the layers with
 * collectVisibleLayers and loads them into the LayerTableModel made in the constructor, so it also
 * works before the table exists. Select all and unselect all change every row and then refresh the
 * table. OK closes the dialog only when at least one layer is checked. getSelectedLayers and
 * getOpenState are read after that.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.Property;
import com.melsanor.dialogs.ElementEditDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public class ConsolidateMarkupsDialog extends ElementEditDialog {
    /**
     * Read only when buildDialog sets up the check box, so changing it later does not change a box
     * already built.
     */
    private boolean openAsActive = true;

    protected CCheckBox openCheckBox = null;
    protected CTable layerTable = null;
    protected LayerTableModel layerModel = null;

    protected String[] columnTitles = null;
    
    /*
     * constants
     */
     private static final String[] COLUMN_KEYS = {
         "MARKUP", "LAYER_NAME"
     };

    /**
     * buttonAction reads indices 0 to 3 in this order: OK, cancel, select all, unselect all.
     */
    private static final String[] BUTTON_KEYS = {
        "OK", "CANCEL", 
        "SELECT_ALL", "UNSELECT_ALL"
    };
    
    /**
     * Open states returned by getOpenState().
     */
    public static final int STATE_OFF = 0;
    /**
     * Only STATE_OFF or STATE_ON is ever returned by getOpenState.
     */
    public static final int STATE_ON = 3;
    
    /**
     * Creates a new <code>ConsolidateMarkupsDialog</code> instance.
     */
    public ConsolidateMarkupsDialog(Window owner) {
        super(owner, "CONSOLIDATE_MARKUPS", BUTTON_KEYS, null, true);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(true);

        // collect common names for tables
        columnTitles = getResources(COLUMN_KEYS);
        // Built here, not in buildDialog, so setMarkups can fill rows before the table exists;
        // refreshLayout skips the table while it is null.
        layerModel = new LayerTableModel(columnTitles);
    }

    public void setOpenAsActive(boolean active) {
        openAsActive = active;
    }

    protected void buildDialog() {
        super.buildDialog();

        // create a panel to hold the controls
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10, true));

        // create the item list table
        layerTable = GUIFactory.createTable();
        CPanel itemPanel = buildBorderedScrollable(layerTable, "SELECT_TO_CONSOLIDATE");

        layerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        layerTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        layerTable.setModel(layerModel);
        itemPanel.setPreferredSize(new Dimension(400, 200));
        // The model has one more column than columnTitles: column 0 is the check box, 1 the markup
        // name, 2 the layer name.
        layerTable.setPreferredColumnWidth(0, 25);
        layerTable.setPreferredColumnWidth(1, 165);
        layerTable.setPreferredColumnWidth(2, 165);

        panel.add((Component) itemPanel);

        // add the open-as-active checkbox
        openCheckBox = GUIFactory.createCheckBox();
        openCheckBox.setText(getResource("CONSOLIDATE_ACTION_OPEN_AS_ACTIVE"));
        openCheckBox.setSelected(openAsActive);
        panel.add((Component) openCheckBox);

        addToCenter(panel, BorderLayout.PAGE_END);
    }

    public Property toProperty() {
        return new Property("Markup", collectProperties());
    }

    private void refreshLayout() {
        if (layerTable != null) {
            ((Component) layerTable).invalidate();
            layerTable.updateLayout();
        }
    }

    public void setMarkups(Markup[] markups) {
        MarkupLayer[] layers = collectVisibleLayers(markups);
        // Rows start unchecked, so OK does nothing until the user checks a layer or uses select
        // all.
        layerModel.setLayers(layers, false);
        refreshLayout();
    }
    
    public MarkupLayer[] getSelectedLayers()
    {
        return layerModel.getCheckedLayers();
    }

    protected void buttonAction(int which) {
        switch (which) {
            case 0:
                // check if any layer has been selected
                MarkupLayer[] layers = getSelectedLayers();
                // With nothing checked, OK returns without setting a result, and the dialog stays
                // open.
                if (layers.length <= 0) {
                    // nothing selected
                    return;
                }
                // dispose dialog
                setResult(true);
                close();
                break;
            case 1:
                setResult(false);
                close();
                break;
            case 2:
                layerModel.setAllChecked(true);
                refreshLayout();
                break;
            case 3:
                layerModel.setAllChecked(false);
                refreshLayout();
                break;
            default:
                break;
        }
    }

    public int getOpenState() {
        // openCheckBox exists only after buildDialog, so calling this earlier throws a
        // NullPointerException.
        return openCheckBox.isSelected() ? STATE_ON : STATE_OFF;
    }

    /**
     * Obtains visible layers for a set of markups.
     *
     * @param markups the set of markups
     * @return layers in the markups which are visible
     */
    private static MarkupLayer[] collectVisibleLayers(Markup[] markups) {
        // Example: markups M1 (hidden, layer A visible) and M2 (visible, layers B visible and C
        // hidden) give [B]; A is skipped because its markup is hidden, and a null array gives an
        // empty result.
        Vector visibleLayers = new Vector();
        if (markups != null) {
            // make a vector holding all visible layers of visible markups
            for (int i=0; i<markups.length; i++) {
                if (markups[i].isVisible()) {
                    MarkupLayer[] layers = markups[i].getLayers();
                    for (int j=0; j<layers.length; j++) {
                        if (layers[j].isVisible()) {
                            visibleLayers.addElement(layers[j]);
                        }
                    }
                }
            }
        }
        MarkupLayer[] layers = new MarkupLayer[visibleLayers.size()];
        // Copies into a typed array because the raw Vector holds plain Objects.
        visibleLayers.copyInto(layers);
        return layers;
    }
}

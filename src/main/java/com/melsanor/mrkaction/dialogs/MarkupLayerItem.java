package com.melsanor.mrkaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.mrkaction.LayerColorIcon;
import com.melsanor.util.Util;

import java.awt.Color;

/**
 * Toggle row for a single markup layer, carrying a color icon and label used for display.
 */
public class MarkupLayerItem extends MarkupItem {
    /**
     * The layer of this item; null if this item was initialized without a layer.
     */
    private MarkupLayer layer = null;
    private LayerColorIcon icon = null;
    private CLabel label = null;
    
    /**
     * Creates a new <code>MarkupLayerItem</code> instance.
     */
    public MarkupLayerItem(MarkupLayer layer) {
        this(layer, false);
    }
    
    /**
     * Creates a new <code>MarkupLayerItem</code> instance.
     */
    public MarkupLayerItem(MarkupLayer layer, boolean syncEnable) {
        // The layer must not be null, since its markup is taken before the layer is stored.
        super(layer.getMarkup());
        
        setLayer(layer, syncEnable);
    }

    /**
     * Creates a new <code>MarkupLayerItem</code> instance.
     * No layer in this version.
     */
    public MarkupLayerItem(Markup markup, String layerName,
        Color layerColor, boolean doEnable) 
    {
        super(markup);
        
        initItem(markup, layerName, layerColor, doEnable);
    }

    /**
     * Initializes this item by setting the layer information.
     *
     * @param layer sets the default layer for this item
     * @param syncEnable whether to sync the enabled status of this item with the layer's
     */
    public void setLayer(MarkupLayer layer, boolean syncEnable) {
        // initItem clears layer and disables the item, so the layer is assigned afterwards and the
        // enabled state is synced only after that.
        initItem(layer.getMarkup(), layer.getName(), layer.getColor(), false);
        this.layer = layer;
        if (syncEnable) {
            // With syncEnable the item is checked exactly when the layer's information state is 1.
            setEnabled(layer.getInformation().getState() == 1);
        }
    }
    
    /**
     * Initializes this item without a layer.
     */
    public void initItem(Markup markup, String layerName, Color layerColor,
        boolean doEnable
        )
    {
        // Drops any earlier layer, so getLayer returns null for items built with this constructor.
        layer = null;
        this.markup = markup;
        this.name = layerName;
        if (this.name == null) {
            // A null layer name becomes empty so name-based columns never show null.
            this.name = "";
        }
        
        // create icon, label, etc.
        icon = new LayerColorIcon(layerColor, 14);
        label = GUIFactory.createLabel();
        label.setIcon(icon);
        label.setText(icon.getText());
        
        setEnabled(new Boolean(doEnable));
    }
    
    /**
     * The MarkupLayer stored in this Item.
     */
    public MarkupLayer getLayer() {
        return layer;
    }
    
    /**
     * Returns the layer's color.
     *
     * @return the layer's color
     */
    public Color getColor() {
        return icon.getColor();
    }
    
    /**
     * Returns the layer's color icon.
     *
     * @return the layer's color icon
     */
    public ColorIcon getIcon() {
        return icon;
    }

    /**
     * Obtains a label displaying color.
     */
    public CLabel getLabelComponent() {
        return label;
    }
    
    /**
     * Sets the color for this layer.
     *
     * @param color the color for this layer
     */
    public void setColor(Color color) {
        setColor(color, null);
    }
    
    /**
     * Sets the color for this layer.
     *
     * @param color the color for this layer
     * @see #setColor(Color)
     */
    public void setColor(Color color, String name) {
        icon.setColor(color, name);
        // The label text comes from the icon, so it is refreshed after every color change.
        label.setText(icon.getText());
    }

    /**
     * Writes the name, color and visibility (the check state) of this item into its layer; an item
     * without a layer changes nothing.
     */
    public void update() {
        if (layer == null) {
            return;
        }
        PAN_LAYER info = new PAN_LAYER(layer.getInformation());
        info.setName(getName());
        info.setColor(Util.jToWinRGB(getColor()));
        info.setState(isEnabled() ? (byte) 1 : (byte) 0);
        layer.setInformation(info);
    }
}

package com.melsanor.mrkaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.MrkActionModifyArrowStyle;
import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.mrkaction.MrkActionModifyFillType;
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.mrkaction.MrkActionModifyLineStyle;
import com.melsanor.mrkaction.MrkActionModifyLineThickness;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

/**
 * Implements the Properties dialog for markup entities, the properties of which are changed using one
 * or more actions. In general, the number and types of the components (Checkbox, CTextField, ComboBox,
 * etc.), as well as the actions that they handle, are known beforehand.
 */
public class MarkupEntityPropertiesDialog extends VueBasicDialog {
    /** Height of the combo boxes. */
    static final int ROW_HEIGHT = 29;
    
    /** Resource names for the different alignments. */
    private static final String[] ALIGN_NAMES = { 
        "ALIGN_TOPLEFT",
        "ALIGN_TOPCENTER",
        "ALIGN_TOPRIGHT",
        "ALIGN_CENTERLEFT",
        "ALIGN_CENTERCENTER",
        "ALIGN_CENTERRIGHT",
        "ALIGN_BOTTOMLEFT",
        "ALIGN_BOTTOMCENTER",
        "ALIGN_BOTTOMRIGHT"
    };

    /** The default leader alignment is <code>ALIGN_CENTERCENTER</code>. */
    static final int DEFAULT_LEADER_ALIGNMENT = 4;
    
    /** Whether we have loaded the resources yet. */
    private static boolean namesLoaded = false;
    
    /** Whether to fix the leader alignment when setting things. */
    private boolean leaderAlignmentFixed = false;
    
    /** Selected line style (used for controlling the selection). */
    private int lastValidLineStyleIndex = 0;

    /** Collects line style, line color, and line thickness changes. */
    private CComboBox lineColorCombo = GUIFactory.createComboBox();
    private CComboBox lineStyleCombo = GUIFactory.createComboBox();
    private CComboBox lineThicknessCombo = GUIFactory.createComboBox();
    private CTextField widthField = GUIFactory.createTextField();
    private CComboBox arrowStyleCombo = GUIFactory.createComboBox();

    /** Collects fill type and fill color changes. */
    private CComboBox fillTypeCombo = GUIFactory.createComboBox();
    private CComboBox fillColorCombo = GUIFactory.createComboBox();
    
    /** Collects lyer changes. */
    private CComboBox layerCombo = GUIFactory.createComboBox();
    
    /** Collects leader alignment changes. */
    private CComboBox leaderAlignmentCombo = GUIFactory.createComboBox();
    
    /** Collects bounding box changes. */
    private CComboBox boundingBoxCombo = GUIFactory.createComboBox();
    
    /** Action object for working on the dialog. */
    private MrkActionModifyLineThickness lineThicknessAction = null;
    private MrkActionModifyLineStyle lineStyleAction = null;
    private MrkActionModifyLineColor lineColorAction = null;
    private MrkActionModifyFillType fillTypeAction = null;
    private MrkActionModifyFillColor fillColorAction = null;
    private MrkActionModifyArrowStyle arrowStyleAction = null;

    /** Bitmask of the properties changed by the user. */
    private int changeMask = 0;
    
    /**
     * Constructs a markup entity dialog box owned by the given window.
     *
     * @param owner  the owner window.
     */
    public MarkupEntityPropertiesDialog(Window owner) {
        super(owner, "MARKUP_ENTITY_PROPERTIES");
        // On a page turned by other than a right angle the nine box positions no longer line up
        // with the page, so the alignment stays at the center.
        leaderAlignmentFixed = getPerformer().getMarkupBean().isPageRotated();
    }
    
    /**
     * Attaches listeners to different combo boxes.
     */
    public void attachListeners() {
        // The listener always refreshes the width field from the action, but only marks the
        // thickness change when the event carries modifiers, so programmatic updates leave the
        // mask untouched.
        lineThicknessCombo.addActionListener(new LineThicknessActionListener());

        // Each mask bit here must match the bit that applyChanges tests; 16 is the line style bit
        // checked as 0x10.
        lineStyleCombo.addActionListener(new ModifierFlagListener(16));
        lineStyleCombo.addItemListener(new LineStyleItemListener());

        // Line color, fill type and fill color use bits 1, 4 and 2, matching the tests in
        // applyChanges.
        lineColorCombo.addActionListener(new ModifierFlagListener(1));
        fillTypeCombo.addActionListener(new ModifierFlagListener(4));
        fillColorCombo.addActionListener(new ModifierFlagListener(2));
        // 384 is 0x180, both arrow bits at once; applyChanges accepts either bit and then sets
        // both again.
        arrowStyleCombo.addActionListener(new ModifierFlagListener(384));
        // 4096 is 0x1000 and 1024 is 0x400, the leader alignment and bounding box bits tested in
        // applyChanges.
        leaderAlignmentCombo.addActionListener(new ModifierFlagListener(4096));
        boundingBoxCombo.addActionListener(new ModifierFlagListener(1024));
    }
   
    /**
     * Creates the underlying action objects so that the panels can be easily populated.
     */
    private final void initActions() {
        VueFrame frame = getFrame();
        
        // The line thickness
        lineThicknessAction = new MrkActionModifyLineThickness();
        // Every action is built with immediate apply off so that nothing changes until OK runs
        // applyChanges.
        lineThicknessAction.setApplyImmediately(false);
        lineThicknessAction.setItemViewPriority();
        lineThicknessAction.setFrame(frame);

        // The line style
        lineStyleAction = new MrkActionModifyLineStyle();
        lineStyleAction.setApplyImmediately(false);
        lineStyleAction.setFrame(frame);

        // The line color
        lineColorAction = new MrkActionModifyLineColor() {
            @Override
            protected StringBuffer loadResourceStringBuffer(String key) {
                return Resources.loadDialogStringBuffer(key);
            }
        };
        
        lineColorAction.setApplyImmediately(false);
        lineColorAction.setFrame(frame);

        // The fill type
        fillTypeAction = new MrkActionModifyFillType();
        // The spec may be null when the markup bean is absent; the fill type is only seeded when a
        // spec exists.
        MarkupEntitySpec spec = getEntitySpec();
        if (spec != null) {
            fillTypeAction.setFillType(spec.getFillType());
        }
        
        fillTypeAction.setApplyImmediately(false);
        fillTypeAction.setFrame(frame);

        // The fill color
        fillColorAction = new MrkActionModifyFillColor() {
            @Override
            protected StringBuffer loadResourceStringBuffer(String key) {
                return Resources.loadDialogStringBuffer(key);
            }
        };
        
        fillColorAction.setApplyImmediately(false);
        fillColorAction.setFrame(frame);

        // The arrow style
        arrowStyleAction = new MrkActionModifyArrowStyle();
        arrowStyleAction.setApplyImmediately(false);
        arrowStyleAction.setFrame(frame);
        // The width field stays read-only until the thickness listener finds a custom width
        // selected.
        widthField.setEditable(false);
    
        // Layers, leader alignments and text box visibility
        populateLayers(); 
        populateLeaderAlignments();
        populateTextBoxVisibility();
    }
    
    /**
     * Overrides the base class to build the labels and components, bind the components
     * to their actions and lay them out in a panel.
     */
    @Override
    public void buildDialog() {
        super.buildDialog();
        // Actions must exist before the views are bound in addViewsToContext below.
        initActions();
        
        CLabel lineStyleLabel = buildLabel("LINESTYLE");
        CLabel lineColorLabel = buildLabel("LINECOLOR");
        CLabel lineThicknessLabel = buildLabel("LINETHICKNESS");
        CLabel widthLabel = buildLabel("WIDTH_PIXELS");
        CLabel arrowStyleLabel = buildLabel("ARROWSTYLE");
        CLabel fillTypeLabel = buildLabel("FILLTYPE");
        CLabel fillColorLabel = buildLabel("FILLCOLOR");
        CLabel layerLabel = buildLabel("MARKUP_LAYER");
        CLabel leaderAlignmentLabel = buildLabel("LEADER_ALIGNMENT");
        CLabel boundingBoxLabel = buildLabel("TEXT_BOX_VISIBILITY");

        // Labels and controls are added in pairs, so each label must directly precede its control
        // for the two-column layout.
        CPanel panel = GUIFactory.createPanel(new StackLayout(2, 4, 4, 6));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
        panel.add((Component) lineColorLabel);
        panel.add((Component) lineColorCombo);
        panel.add((Component) lineStyleLabel);
        panel.add((Component) lineStyleCombo);
        panel.add((Component) lineThicknessLabel);
        panel.add((Component) lineThicknessCombo);
        panel.add((Component) widthLabel);
        panel.add((Component) widthField);
        panel.add((Component) arrowStyleLabel);
        panel.add((Component) arrowStyleCombo);
        panel.add((Component) fillTypeLabel);
        panel.add((Component) fillTypeCombo);
        panel.add((Component) fillColorLabel);
        panel.add((Component) fillColorCombo);
        panel.add((Component) layerLabel);
        panel.add((Component) layerCombo);
        panel.add((Component) leaderAlignmentLabel);
        panel.add((Component) leaderAlignmentCombo);
        panel.add((Component) boundingBoxLabel);
        panel.add((Component) boundingBoxCombo);
        addViewsToContext();
        
        // During a collaboration session the line color and layer cannot be changed from this
        // dialog.
        if (isCollaborationActive()) {
            lineColorCombo.setEnabled(false);
            layerCombo.setEnabled(false);
        }
        
        setComboHeights();
        addToCenter(panel);
    }

    private boolean isCollaborationActive() {
        VueBean vue = getPerformer();
        if (vue != null) {
            CollaborationBean cb = vue.getCollaborationBean();
            if (cb != null) {
                return cb.isInSession();
            }
        }
        return false;
    }
    
    
    /**
     * Sets the height of the combo boxes.
     */
    private void setComboHeights() {
        CComponent[] cbs = new CComponent[] {
            lineStyleCombo,
            lineColorCombo,
            lineThicknessCombo,
            widthField,
            arrowStyleCombo,
            fillTypeCombo,
            fillColorCombo,
            layerCombo,
            leaderAlignmentCombo,
            boundingBoxCombo
        };
        
        for (int i = 0; i < cbs.length; i++) {
            Dimension dim = cbs[i].getPreferredSize();
            // Only the height is forced; the preferred width is kept.
            dim.height = ROW_HEIGHT;
            cbs[i].setPreferredSize(dim);            
        }
    }
    
    /**
     * Populates the layers within the <code>VueBean</code> into the layers combo box.
     */
    private void populateLayers() {
        MarkupBean bean = getPerformer().getMarkupBean();
        MarkupEntitySpec spec = getEntitySpec();
        MarkupLayer layer = spec.getMarkupLayer();
        Markup markup = spec.getMarkup();
        Markup[] markups = bean.getMarkups();
        Markup activeMarkup = bean.getActiveMarkup();
               
        // Figure out which markup the entity is in.
        for (int i = 0; i < markups.length; i++) {
            if (markup == markups[i]) {
                activeMarkup = markups[i];
                break;
            }              
        }
        
        MarkupLayer[] layers = activeMarkup.getLayers();
        
        for (int i = 0; i < layers.length; i++) {
            MarkupLayerItem item = new MarkupLayerItem(layers[i]);
            layerCombo.addItem(item);
            
            // If the entity's layer is not in the list, the combo keeps its default selection.
            if (layers[i] == layer) {
                layerCombo.setSelectedItem(item);
            }
        }
    }
    
    /**
     * Populates the leader alignment combo box.
     */
    private void populateLeaderAlignments() {
        MarkupEntitySpec spec = getEntitySpec();
        int alignment = spec.getLeaderAlignment();
        
        String[] names = loadAlignmentNames();
        
        for (int i = 0; i < names.length; i++) {
            leaderAlignmentCombo.addItem(names[i]);
            // An alignment outside 0 to 8 selects nothing here.
            if (i == alignment) {
                leaderAlignmentCombo.setSelectedIndex(i);
            }
        }
        
        // A fixed alignment overrides the entity's value with center-center and locks the combo.
        if (leaderAlignmentFixed) {
            leaderAlignmentCombo.setSelectedIndex(DEFAULT_LEADER_ALIGNMENT);
            leaderAlignmentCombo.setEnabled(false);
        }
    }    
    
    /**
     * Populates the text box visibility option.
     */
    private void populateTextBoxVisibility() {
        MarkupEntitySpec spec = getEntitySpec();
        boolean visible = spec.isBoundingBoxVisible();
        int index;
        
        boundingBoxCombo.addItem(getResource("ATTRIBUTE_ON"));
        boundingBoxCombo.addItem(getResource("ATTRIBUTE_OFF"));
         
        // Index 0 is "on" and 1 is "off"; applyChanges relies on this order.
        if (visible) {
            index = 0;
        } else {
            index = 1;
        }

        boundingBoxCombo.setSelectedIndex(index);
    }
    
    /**
     * Overrides base class to handle the "OK", "Cancel," and "Help" buttons.
     *
     * @param id  the button ID that was pressed
     */
    @Override
    public void buttonAction(int id) {
        switch (id) {
            case 0:
                // OK is refused while a custom width is invalid, keeping the dialog open.
                if (!validateLineWidth()) {
                    return;
                }
                
                applyChanges();
                setResult(true);
                close();
                break;

            case 1:
                setResult(false);
                close();
                break;

            case 2:
                getFrame().help();
                break;
        }
    }
    
    /**
     * Overrides the base class to update the data in the modifier action so that the panels
     * show the combo boxes with correct values.
     */
    @Override
    public void show() {
        // Refreshes the choice before recording it, so the first rejected style falls back to the
        // shown one.
        lineStyleAction.updateComboChoice();
        lastValidLineStyleIndex = lineStyleCombo.getSelectedIndex();
        super.show();
    }
    
    /*
     * Overrides the base class to remove any views from the context as soon as the dialog is
     * closed. This way, it makes sure that nothing happens behind the user's back.
     */
    @Override
    public void close() {
        // Views are detached after closing so later action updates no longer reach these combos.
        super.close();
        removeViewsFromContext();
    }
    
    /**
     * Adds the different combo boxes in the view to their respective actions.
     */
    private void addViewsToContext() {
        // For each action the combo is attached first, then filled, then activated.
        lineThicknessAction.addViewToContext(lineThicknessCombo);
        lineThicknessAction.updateData();
        lineThicknessAction.viewActivated();

        lineStyleAction.addViewToContext(lineStyleCombo);
        lineStyleAction.updateComboChoice();
        lineStyleAction.viewActivated();
        
        lineColorAction.addViewToContext(lineColorCombo);
        lineColorAction.updateData();
        lineColorAction.viewActivated();
        
        fillTypeAction.addViewToContext(fillTypeCombo);
        fillTypeAction.updateComboChoice();
        fillTypeAction.viewActivated();
       
        fillColorAction.addViewToContext(fillColorCombo);
        fillColorAction.updateData();
        fillColorAction.viewActivated();
        
        arrowStyleAction.addViewToContext(arrowStyleCombo);
        arrowStyleAction.updateData();
        arrowStyleAction.viewActivated();
    }
    
    /**
     * Scans through the actions and removes ourselves (combo boxes) from the view in the action.
     */
    public void removeViewsFromContext() {
        // Null checks allow this to run even if close happens before the actions were built.
        if (lineThicknessAction != null) {
            lineThicknessAction.removeViewFromContext(lineThicknessCombo);
        }
        
        if (lineStyleAction != null) {
            lineStyleAction.removeViewFromContext(lineStyleCombo);
        }
        
        if (lineColorAction != null) {
            lineColorAction.removeViewFromContext(lineColorCombo);
        }
        
        if (fillTypeAction != null) {
            fillTypeAction.removeViewFromContext(fillTypeCombo);
        }
        
        if (fillColorAction != null) {
            fillColorAction.removeViewFromContext(fillColorCombo);
        }
        
        if (arrowStyleAction != null) {
            arrowStyleAction.removeViewFromContext(arrowStyleCombo);
        }           
    }
    
    /**
     * Validates the line width that the user typed in. The valid range is 1 to 10. An error appears
     * if the type isn't a double or the user typed a value outside the range.
     *
     * @return <code>true</code> if the width is valid.
     */
    private boolean validateLineWidth() {
        boolean valid = true;
        double value = 0.0D;
        
        // A preset width needs no check; only the typed custom width is parsed.
        if (!lineThicknessAction.getCustomLineWidth()) {
            return true;
        }
        
        String str = widthField.getText().trim();
        
        try {
            value = Util.parseDouble(str);
            
            if (value < 1.0) {
                
                // must be >= 1
                showWarning("ENTERRANGEINT", new String[] { formatDouble(1.0), formatDouble(10.0) });
                // Out-of-range input is replaced with the nearest bound, e.g. 12 becomes 10, but
                // OK still fails this time.
                widthField.setText(formatDouble(1.0));
                valid = false;
            }
            
            if (value > 10.0) {
                
                 // must be <= 10
                showWarning("ENTERRANGEINT", new String[] { formatDouble(1.0), formatDouble(10.0) });
                widthField.setText(formatDouble(10.0));
                valid = false;
            }            
        } catch (ParseException e) {
            showWarning(getResource("ASKDOUBLE"));
            // Unparseable text clears the field.
            widthField.setText("");
            valid = false;
        }
        
        if (valid) {
            // Only a valid width is handed to the action, for applyChanges to read.
            lineThicknessAction.setSelectedLineWidth(value);
        }
        
        return valid;
    }
    
    /**
     * Applies the changes to the markup entity. Well, it modifies the markup entity's specification.
     */
    private void applyChanges() {
        MarkupBean markupBean = getPerformer().getMarkupBean();
        MarkupEntitySpec spec = getEntitySpec();
        
        // Get the layer
        MarkupLayerItem li = (MarkupLayerItem)layerCombo.getCSelectedItem();
        
        if (li != null) {
            MarkupLayer layer = li.getLayer();
            spec.setMarkupLayer(layer);
            
            if (layer != markupBean.getActiveMarkupLayer()) {
                markupBean.setActiveMarkupLayer(layer);
                
                // Moving to a hidden layer needs an explicit change notice so the view refreshes.
                if (!layer.isVisible()) {
                    markupBean.notifyMarkupChanged();
                }
            }
        }
        
        // Leader alignment
        if (!leaderAlignmentFixed && (changeMask & 0x1000) != 0) {
            int alignment = leaderAlignmentCombo.getSelectedIndex();
            
            if (isValidAlignment(alignment)) {
                spec.setLeaderAlignment(alignment);
                markupBean.getMarkupEntitySpec().setLeaderAlignment(alignment);
            }
        }
        
        // Bounding box
        if ((changeMask & 0x400) != 0) {
            boolean visible = boundingBoxCombo.getSelectedIndex() == 0;            
            spec.setBoundingBoxVisible(visible);                  
            markupBean.getMarkupEntitySpec().setBoundingBoxVisible(visible); 
        }
        
        // Line thickness  
        if ((changeMask & 8) != 0) {
            double value = lineThicknessAction.getSelectedLineWidth();

            spec.setLineWidth(value);
            spec.setLineWidthAbsolute(true);
            
            markupBean.getMarkupEntitySpec().setLineWidth(value);
            markupBean.getMarkupEntitySpec().setLineWidthAbsolute(true);
        }

        // Line style
        if ((changeMask & 0x10) != 0) {
            int value = lineStyleAction.getSelectedLineStyle();
            
            spec.setLineType(value);
            lineStyleAction.setLineStyle(value);
            
            markupBean.getMarkupEntitySpec().setLineType(value);
        }
        
        // Line color
        if ((changeMask & 1) != 0) {
            Color color = lineColorAction.getSelectedLineColor();
            
            spec.setColor(color);
            markupBean.getMarkupEntitySpec().setColor(color);
        }
        
        // Fill type
        if ((changeMask & 4) != 0) {
            int fillType = fillTypeAction.getSelectedFillType();
            
            spec.setFillType(fillType);
            // Store as the new default fill type
            getFrame().getProfile().addInteger("Markup Options", "DEF_FILLTYPE", fillType);
            fillTypeAction.setFillType(fillType);
            
            markupBean.getMarkupEntitySpec().setFillType(fillType);
        }

        // Fill color
        if ((changeMask & 2) != 0) {
            Color fillColor = fillColorAction.getSelectedFillColor();
            
            spec.setFillColor(fillColor);
            markupBean.getMarkupEntitySpec().setFillColor(fillColor);
        }

        // Arrow style
        if ((changeMask & 0x100) != 0
            || (changeMask & 0x80) != 0) {

            // Just want to set the masks again
            changeMask |= 0x180;
            
            int arrowStyle = arrowStyleAction.getSelectedArrowStyle();
            arrowStyleAction.setArrowStyleChoice(arrowStyle, spec);
            arrowStyleAction.setArrowStyleChoice(arrowStyle, markupBean.getMarkupEntitySpec());
        }

        // The mask limits selectionSetSpec to the changed properties; it is reset to -1, all bits,
        // afterwards.
        spec.setMask(changeMask);
        markupBean.selectionSetSpec(spec);
        spec.setMask(-1);
        
        // Entities moved onto a hidden layer are deselected.
        if (!spec.getMarkupLayer().isVisible()) {
            markupBean.selectionClear();
        }
        if (markupBean.getActionMode() == 'A') {
            markupBean.setMarkupEntityClass(markupBean.getMarkupEntityName());
            markupBean.setActionMode('A', false);
        }
        MarkupEvent me = new MarkupEvent(markupBean, 16, markupBean.getActiveMarkup());
        markupBean.getMarkupBroadcaster().notifyListeners(me);
    }
    
    /**
     * Returns the selected entity's specification, or the default one within the
     * <code>Markup</code> bean if the object is not found.
     *
     * @return the selected entity's specification or the default entity spec.
     */
    private MarkupEntitySpec getEntitySpec() {
        MarkupBean markupBean = getPerformer().getMarkupBean();
        
        if (markupBean == null) {
            return null;
        }
        
        // With no selected entity the dialog edits the bean's default spec.
        MarkupEntity selectedEntity = markupBean.selectionGetEntity();
        MarkupEntitySpec spec = null;
        
        if (selectedEntity == null) {
            spec = markupBean.getMarkupEntitySpec();
        } else {
            spec = markupBean.getMarkupEntitySpec(selectedEntity);
        }
        
        return spec;
    }
    
    /**
     * Loads and returns the resource strings for different alignments.
     * 
     * @return Names of alignments.
     */
    private static String[] loadAlignmentNames() {
        // Resource lookups overwrite the shared static array once; later calls return the loaded
        // names, and keys with no resource stay as they are.
        if (!namesLoaded) {
            for (int i = 0; i < ALIGN_NAMES.length; i++) {
                String str = Resources.loadMrkDialogString(ALIGN_NAMES[i]);
                
                if (str != null) {
                    ALIGN_NAMES[i] = str;
                }
            }               

            namesLoaded = true;
        }
        
        return ALIGN_NAMES;
    }
    
    /**
     * Determines if the index is within the range 0 to 8.
     *  
     * @param index Index to check.
     * @return <code>true</code> if index is in range.
     */
    public boolean isValidAlignment(int index) {
        return (index >= 0 && index < ALIGN_NAMES.length);
    }
    
    /**
     * Implementation of an Item listener class for line style combo items,
     * to make the unavailable line styles unselectable.
     */    
    class LineStyleItemListener implements ItemListener {
        /**
         * Implementation of <code>itemStateChanged</code> for the line style combo box item
         * listener. Checks whether the selected item is enabled. If it is enabled, the new item
         * is accepted. Otherwise, deny the change by selecting the last valid item.
         * 
         * @param ie Item event.
         */
        @Override
        public void itemStateChanged(ItemEvent ie) {
            if (ie.getSource() == lineStyleCombo) {            
                int index = lineStyleCombo.getSelectedIndex();
                // Items are expected to be components so their enabled state can veto the
                // selection.
                CComponent item = (CComponent)lineStyleCombo.getItemAt(index);

                // Make sure the selected item is enabled
                if (!item.isEnabled()) {
                    // Restoring the old index fires this listener again, which then accepts the
                    // enabled item.
                    lineStyleCombo.setSelectedIndex(lastValidLineStyleIndex);
                } else {
                    lastValidLineStyleIndex = index;
                }
            }
        }
    }
    
    /**
     * Helper class to track whether switches have been touched within a combo box.
     */
    class ModifierFlagListener implements ActionListener {
        /** Mask bit to set. */
        private int maskBit = 0;
        
        /**
         * Creates an action listener to set the mask bit.
         *
         * @param mask Mask bits to set.
         */
        ModifierFlagListener(int mask) { maskBit = mask; }
        
        /**
         * Receives action events from the combo box and updates the change mask to
         * reflect these changes.
         *
         * @param ae  action event
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            // Events with no modifiers come from programmatic changes and must not count as user
            // edits.
            if (ae.getModifiers() != 0) {
                changeMask |= maskBit;
            }
        }
    }

    /**
     * Helper class for the line thickness combo box. Reacts to actions on this
     * combo box.
     */
    class LineThicknessActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent ae) {
            if (lineThicknessAction != null) {
                // The field shows the width rounded to a whole number, e.g. 2.5 becomes 2 under
                // round-half-even.
                int width = (int)Math.rint(lineThicknessAction.getSelectedLineWidth());
                widthField.setText(Integer.toString(width));                
                widthField.setEditable(lineThicknessAction.getCustomLineWidth());
                
                if (ae.getModifiers() != 0) {
                    changeMask |= 0x28;
                }
            }
        }
    }
}

package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

/**
 * Class to handle the "Fill Color" dialog, one of those change property
 * dialogs that allow entities to be changed. This just lets the user
 * select a fill color.
 */
public class MarkupEntityFillColorDialog extends VueBasicDialog {
    /** The fill color combo box. */
    private CComboBox fillColorCombo = GUIFactory.createComboBox();
    
    /** Action object for working on the dialog. */
    private MrkActionModifyFillColor fillColorAction = null;

    /**
     * Constructs a markup dialog box owned by the given window.
     *
     * @param owner  the owner window.
     */
    public MarkupEntityFillColorDialog(Window owner) {
        super(owner, "MARKUP_ENTITY_FILL_COLOR");
    }
    
    /**
     * Creates the underlying action object so that the panel can be easily populated.
     */
    private final void initAction() {
        VueFrame frame = getFrame();
        
        // The fill color
        fillColorAction = new MrkActionModifyFillColor() {
            @Override
            protected StringBuffer loadResourceStringBuffer(String key) {
                return Resources.loadDialogStringBuffer(key);
            }
        };
        
        fillColorAction.setApplyImmediately(false);
        fillColorAction.setFrame(frame);
    }   
    
    /**
     * Overrides the base class to build the label and the combo box, bind the
     * combo box to its action and lay them out in a panel.
     */
    @Override
    public void buildDialog() {
        super.buildDialog();
        
        initAction();

        CLabel fillColorLabel = buildLabel("FILLCOLOR");

        CPanel panel = GUIFactory.createPanel(new StackLayout(2, 4, 4, 6));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
        panel.add((Component) fillColorLabel);
        panel.add((Component) fillColorCombo);
        addViewToContext();
        
        setComboHeight();
        addToCenter(panel);
    }
    
    /**
     * Sets the height of the fill color combo box.
     */
    private void setComboHeight() {
        Dimension dim = fillColorCombo.getPreferredSize();
        dim.height = MarkupEntityPropertiesDialog.ROW_HEIGHT;
        fillColorCombo.setPreferredSize(dim);
    }
    
    /**
     * Overrides base class to handle the "OK" and "Cancel" buttons.
     *
     * @param id  the button ID that was pressed
     */
    @Override
    public void buttonAction(int id) {
        switch (id) {
            case 0:
                applyChanges();
                setResult(true);
                close();
                break;

            case 1:
                setResult(false);
                close();
                break;
        }
    }
    
    /**
     * Overrides the base class to remove any views from the context as soon as
     * the dialog is closed. This way, it makes sure that nothing happens
     * behind the user's back.
     */
    @Override
    public void close() {
        super.close();
        removeViewFromContext();
    }
    
    /**
     * Adds the fill color combo box to its action.
     */
    private void addViewToContext() {
        // The combo is attached before its data is loaded and the view activated.
        fillColorAction.addViewToContext(fillColorCombo); 
        fillColorAction.updateData();
        fillColorAction.viewActivated();
    }
    
    /**
     * Removes the fill color combo box from the view in the action.
     */
    public void removeViewFromContext() {
        // The null check allows closing before buildDialog created the action.
        if (fillColorAction != null) {
            fillColorAction.removeViewFromContext(fillColorCombo);
        }
                   
    }
    
    /**
     * Applies the changes to the markup entity. Well, it modifies the markup
     * entity's specification.
     */
    private void applyChanges() {
        MarkupBean markupBean = getPerformer().getMarkupBean();
        MarkupEntitySpec spec = getEntitySpec();
        
        // Fill color
        Color fillColor = fillColorAction.getSelectedFillColor();

        // The color goes to both the entity's spec and the bean's default spec, so new entities
        // use it too.
        spec.setFillColor(fillColor);
        markupBean.getMarkupEntitySpec().setFillColor(fillColor);
        
        // No mask is set here, so the whole spec is passed to the selection.
        markupBean.selectionSetSpec(spec);

        // In mode 'A' the entity class is refreshed from the current name before the mode is set
        // again.
        if (markupBean.getActionMode() == 'A') {
            markupBean.setMarkupEntityClass(markupBean.getMarkupEntityName());
            markupBean.setActionMode('A', false);
        }
        
        // Listeners are told the active markup changed after the spec is applied.
        MarkupEvent me = new MarkupEvent(markupBean,
            16, markupBean.getActiveMarkup());
        markupBean.getMarkupBroadcaster().notifyListeners(me);
    }
    
    /**
     * Returns the selected entity's specification, or the default one within
     * the <code>Markup</code> bean if the object is not found.
     *
     * @return the selected entity's specification or the default
     * entity spec.
     */
    private MarkupEntitySpec getEntitySpec() {
        // A null bean returns null, which applyChanges does not handle.
        MarkupBean markupBean = getPerformer().getMarkupBean();
        
        if (markupBean == null) {
            return null;
        }
        
        // With no selection the default spec is edited instead of an entity's.
        MarkupEntity selectedEntity = markupBean.selectionGetEntity();
        MarkupEntitySpec spec = null;
        
        if (selectedEntity == null) {
            spec = markupBean.getMarkupEntitySpec();
        } else {
            spec = markupBean.getMarkupEntitySpec(selectedEntity);
        }
        
        return spec;
    }
}

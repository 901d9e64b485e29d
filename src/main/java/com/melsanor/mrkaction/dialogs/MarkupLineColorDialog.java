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
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

public class MarkupLineColorDialog extends VueBasicDialog
{
    private CComboBox                   colorCombo     = GUIFactory.createComboBox();

    private MrkActionModifyLineColor    lineColorMenu  = null;
      
    /**
     * Constructs a Markup Line Color Dialog object.
     * 
     * @param owner
     *            The window that owns the dialog.
     */
    public MarkupLineColorDialog(Window owner)
    {
        super(owner, "MARKUP_ENTITY_LINE_COLOR");
    }
    
    private final void createLineColorMenu()
    {
        VueFrame frame = getFrame();
        // The anonymous subclass loads its color resources from the dialog resource file.
        lineColorMenu = new MrkActionModifyLineColor()
        {
            protected StringBuffer loadResourceStringBuffer( String name )
            {
                return Resources.loadDialogStringBuffer( name );
            }
        };
        // Keeps the menu from applying a color as soon as it is picked; the color is applied only
        // in applyLineColor when OK is pressed.
        lineColorMenu.setApplyImmediately(false);
        lineColorMenu.setFrame(frame);
    }

    /**
     * Build and layout the dialog.
     */
    public void buildDialog()
    {
        super.buildDialog();
        // The menu must exist before initMenu binds it to the combo.
        createLineColorMenu();
        CLabel colorLabel = buildLabel("LINECOLOR");
        CPanel inner = GUIFactory.createPanel(new StackLayout(2, 4, 4, 6));
        inner.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));
        inner.add((Component) colorLabel);
        inner.add((Component) colorCombo);
        // Binds the combo to the menu and fills it; this must come before adjustComboHeight so the
        // preferred width reflects the loaded items.
        initMenu();
        adjustComboHeight();
        addToCenter(inner);
    }
    
    private void adjustComboHeight()
    {
        Dimension d = colorCombo.getPreferredSize();
        // Only the height is forced to 29 pixels; the width the combo computed is kept.
        d.height = 29;
        colorCombo.setPreferredSize(d);
    }

    /**
     * A button was pressed on the dialog.
     * 
     * @param buttonNumber Button number on the dialog.
     */
    public void buttonAction(int buttonNumber)
    {
        switch (buttonNumber)
        {
            case 0: // OK button
                applyLineColor();
                setResult(true);
                // The color is applied before close, because close detaches the menu from the
                // combo.
                close();
                break;
            case 1: // Cancel
                setResult(false);
                close();
                break;
        }
    }

    /**
     * Closes, destroys the dialog.
     */
    public void close()
    {
        super.close();
        // Unbinds the combo from the shared menu context after closing, so the menu no longer
        // drives this combo.
        detachMenu();
    }
    
    private void initMenu()
    {
        lineColorMenu.addViewToContext( colorCombo );
        lineColorMenu.updateData();
        lineColorMenu.viewActivated();
    }

    public void detachMenu()
    {
        // Null when the dialog was never built, because the menu is created only in buildDialog.
        if (lineColorMenu != null)
        {
            lineColorMenu.removeViewFromContext( colorCombo );
        }
    }

    /**
     * Set the current mark entity line color using the selected UI settings.
     */
    private void applyLineColor()
    {
        MarkupBean mb = getPerformer().getMarkupBean();
        // The spec may be null when the performer has no markup bean; mb would then already be
        // null on the line above.
        MarkupEntitySpec spec = getSelectedMarkupSpec();
        Color lineColor = lineColorMenu.getSelectedLineColor();
        spec.setColor( lineColor );
        // Also sets the bean's default spec, so entities drawn later use the same color.
        mb.getMarkupEntitySpec().setColor( lineColor );
        
        mb.selectionSetSpec(spec);
        // In mode 'A' the entity class and mode are set again so the current drawing tool picks up
        // the new spec.
        if(mb.getActionMode() == 'A')
        {
            mb.setMarkupEntityClass(mb.getMarkupEntityName());
            mb.setActionMode('A', false);
        }

        // Notify the markup listeners of the change
        MarkupEvent me = new MarkupEvent(mb, 16, mb.getActiveMarkup());
        mb.getMarkupBroadcaster().notifyListeners(me);
    }

    /**
     * Returns the MarkupEntitySpec of the selected markup entity from the
     * active markup in MarkupBean of the dialog performer.
     * 
     * @return The MarkupEntitySpec of selected, active markup entity or null if
     *         not found
     */
    private MarkupEntitySpec getSelectedMarkupSpec()
    {
        MarkupEntitySpec spec = null;
        MarkupBean mb = getPerformer().getMarkupBean();
        if (mb == null)
        {
            return spec;
        }
        
        // With no selected entity, the bean's default spec is edited instead.
        MarkupEntity me = mb.selectionGetEntity();        
        if (me == null)
        {
            spec = mb.getMarkupEntitySpec();
        }
        else
        {
            spec = mb.getMarkupEntitySpec(me);
        }
        return (spec);
    }

}

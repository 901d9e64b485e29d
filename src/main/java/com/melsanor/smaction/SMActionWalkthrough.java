/*
 * Switches a walkthrough camera mode through an Apply choice and shows walkthrough info through an
 * Info choice, keeping the mouse tool, key listeners, markups and a saved view state in step.
 * Apply sets the mode and, unless isInClbModeAndViewLocked is true, the camera's walkthrough flag.
 * Model events of type 34 run handleWalkthroughEvent, which reads the camera's flag and attaches
 * or detaches listeners, shows or closes the dialog and swaps view states. File events close the
 * dialog and forget the saved state.
 */
package com.melsanor.smaction;

import com.melsanor.core.ViewState3D;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.markupbean.Markup;
import com.melsanor.smaction.dialogs.SMWalkthroughDialog;
import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.smaction.mouseTools.MouseToolWalkthrough;
import com.melsanor.vueaction.VueActionFileMarkup;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Component;

public final class SMActionWalkthrough extends SMActionAbstractMouseMode
{
    /**
     * View state kept from the last switch; it is restored on a later switch whose mode matches
     * its walkthrough flag, and cleared by file events.
     */
    private ViewState3D savedViewState = null;
    private SMWalkthroughDialog dialog = null;
    /**
     * Component that currently has the mouse tool attached as key and wheel listener; null when
     * none is attached.
     */
    private Component keyComponent = null;
    
    /**
     * Indices into choiceLabels and choiceKeys, which must keep the same order.
     */
    private static final int choiceApply = 0;
    private static final int choiceInfo = 1;
    
    private static final String[] choiceLabels = new String[] {"Apply", "Info"};
    private static final String[] choiceKeys   = new String[] {"SMVIEW_WALKTHROUGH", "SMVIEW_WALKTHROUGH_INFO"};
        
    public SMActionWalkthrough()
    {
        super((String)null, (String)null, null, choiceKeys, choiceLabels);
        setModelListener(true);
        setMarkupListener(true);
    }

    // -- override superclass --
    @Override
    public void onModelEvent(VueModelEvent modelEvent)
    {
        if (!getPerformer().is3dPage()) return;
        
        switch (modelEvent.getType())
        {
            case 34:
                handleWalkthroughEvent(modelEvent);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void onMarkupEvent(VueEvent event)
    {
        int eventid = event.getEvent();

        switch (eventid)
        {
            case 12000:
                // True only on a 3D page with the camera in walkthrough; pushed as the WALKTHROUGH
                // markup property only in markup mode. The superclass still receives every markup
                // event.
                boolean walkCheckState = getPerformer().is3dPage() &&
                                         get3DController().getCamera().isWalkthrough();
                if (getPerformer().isMarkupModeEnabled())
                {
                    getPerformer().getMarkupBean().setProperty("WALKTHROUGH", walkCheckState ? Boolean.TRUE : Boolean.FALSE);
                    updateOperations(walkCheckState);
                }
                break;

            default:
                break;
        }

        super.onMarkupEvent(event);
    }

    @Override
    protected String getModeKey()
    {
        return "SMVIEW_WALKTHROUGH";
    }

    @Override
    protected com.melsanor.smaction.mouseTools.MouseTool createMouseTool()
    {
        // The walkthrough tool gets a default cursor plus a second cursor registered under code
        // 506.
        MouseTool tool = new MouseToolWalkthrough(getFrame());

        tool.setDefaultCursor(CursorFactory.getCursor(35));

        tool.setCursor(CursorFactory.getCursor(21), 506);

        return tool;
    }

    /**
     * -- override superclass --
     * @param choice int
     */
    @Override
    public void choiceAction(int choice)
    {
        switch (choice)
        {
        case choiceApply:
            // Apply's checkbox state drives the mode; the camera is changed only when the view is
            // not locked.
            boolean state = getChoice(choice);
            super.setModeActive(state);

            if (!isInClbModeAndViewLocked())
            {
                get3DController().getCamera().setWalkthrough(state);
            }

            break;

        case choiceInfo:
            // The Info checkbox shows or closes the dialog.
            if (getChoice(choiceInfo))
                showDialog();
            else
                closeDialog();

            break;

        default:
            break;
        }
    }
    
    private void handleWalkthroughEvent(VueModelEvent modelEvent)
    {
        boolean locked = isInClbModeAndViewLocked();
        // The mode comes from the camera, not from the Apply checkbox.
        boolean mode = getPerformer().is3dPage() && get3DController().getCamera().isWalkthrough();

        super.setModeActive(mode);
        
        if (mode)
        {
            // Entering walkthrough attaches the key listeners; the dialog opens automatically when
            // the view is not locked and the profile option WalkthroughShowDialog, true by
            // default, is set.
            updateKeyListeners(true);
                
            if (locked)
            {
                closeDialog();
            }
            else if (getFrame().getProfile().getBoolean("Options", "WalkthroughShowDialog", true))
            {
                showDialog();
                setChoice(choiceInfo, true);
            }

            updateOperations(true);
        }
        else
        {
            updateKeyListeners(false);
            closeDialog();
            
            updateOperations(false);
        }

        // Info is usable only in walkthrough and when the view is not locked.
        setEnabledChoice(choiceInfo, !locked && mode);
        
        if (getPerformer().isMarkupModeEnabled())
        {
            getPerformer().getMarkupBean().setProperty("WALKTHROUGH", mode ? Boolean.TRUE : Boolean.FALSE);

            Markup[] markups = getMarkupBean().getMarkups();
            // Each markup's displayability follows the mode.
            for (int i = 0; i < markups.length; i++)
                VueActionFileMarkup.setEntityDisplayability(markups[i], mode);
        }

        if (!isInClbModeAndViewLocked())
        {
            // The event argument is cast to ViewState3D. A state with the walkthrough flag set is
            // dropped unless WalkthroughSaveState is set, which defaults to false; any kept state
            // is tagged with the current modifiers and page.
            ViewState3D state = (ViewState3D) modelEvent.getArgument();
            
            if (!getFrame().getProfile().getBoolean("Options", "WalkthroughSaveState", false) && state.isWalkthrough())
            {
                // Do not want to save while switching into walkthrough,
                //  unless the user has asked for it (restore last state)
                state = null;
            }
            else
            {
                state.setModifiers(get3DController().getModifiers(false, false));
                state.setPage(getPerformer().getPage());
            }

            // Restore to last state
            if (this.savedViewState != null && savedViewState.isWalkthrough() == mode)
            {
                get3DController().setViewState(this.savedViewState, true);
                
            }
            else
                get3DController().zoomFit();
                
            // The previous saved state was restored if its walkthrough flag matches the new mode,
            // otherwise the view zooms to fit; the event's state then becomes the saved one.
            this.savedViewState = state;
        }
    }
    
    private void updateKeyListeners(boolean add)
    {
        MouseToolWalkthrough mouse = (MouseToolWalkthrough)getMouseTool();

        // The tool is reset and any earlier component is unhooked before listeners are re-added,
        // so repeated calls do not stack listeners.
        mouse.reset();

        if (keyComponent != null)
        {
            keyComponent.removeKeyListener(mouse);
            keyComponent.removeMouseWheelListener(mouse);
            
            keyComponent = null;
        }

        // Listeners are re-added only when asked and Apply is checked, on the active bean's client
        // area.
        if (add && getChoice(choiceApply))
        {
            keyComponent = getFrame().getActiveVueBean().getClientArea();
            keyComponent.addKeyListener(mouse);
            keyComponent.addMouseWheelListener(mouse);
        }
    }

    private void showDialog()
    {
        // Built once per open, bound to the walkthrough mouse tool and registered for dialog
        // events.
        if (dialog == null)
        {
            dialog = new SMWalkthroughDialog(getFrame(), (MouseToolWalkthrough)getMouseTool());
            addDialogListener(dialog);
        }

        dialog.show();
    }
    
    private void closeDialog()
    {
        if (dialog != null)
        {
            dialog.close();
            dialog = null;
        }
        
        // Info is unchecked even when no dialog existed.
        setChoice(choiceInfo, false);
    }
    
    @Override
    protected int getFeature()
    {
        return 29;
    }
    
    /**
     * Update operation states based on walkthrough mode
     * @param walkthrough boolean
     */
    private void updateOperations(boolean walkthrough)
    {
        // Walkthrough sends operation codes 0 and 2; leaving it sends 2 and 3.
        notifyOperationChanged(walkthrough ? 0 : 2);
        notifyOperationChanged(walkthrough ? 2 : 3);
    }
    
    @Override
    protected boolean isEnabledInMode()
    {
        return true;
    }

    // -- override superclass --
    @Override
    public void onFileEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
            // Cancel walkthrough and clean up
            case 1:
            // These codes clean up and still reach the superclass; code 16 cleans up without it,
            // and any other code only goes to the superclass.
            case 6:
            case 18:
            case 19:
                    closeDialog();
                    clearSavedState();
                    super.onFileEvent(event);
                    break;

            case 16:
                closeDialog();
                clearSavedState();
                break;
                
            default:
                super.onFileEvent(event);
                break;
        }
    }
    
    // -- override superclass --
    @Override
    protected void setEnabledByCurrentState()
    {
        super.setEnabledByCurrentState();
        
        // A locked view closes the dialog, and Info is disabled unless a 3D page is in
        // walkthrough.
        if (isInClbModeAndViewLocked())
        {
            closeDialog();
        }
        
        boolean checkSa = getPerformer().is3dPage() && get3DController().getCamera().isWalkthrough();
        
        if (!checkSa) setEnabledChoice(choiceInfo, false);
    }
    
    // -- override superclass --
    @Override
    protected void onDialogClosing()
    {
        // Drops the reference and unchecks Info without calling close.
        dialog = null;
        setChoice(choiceInfo, false);
    }

    private void clearSavedState()
    {
      this.savedViewState = null;
    }
}

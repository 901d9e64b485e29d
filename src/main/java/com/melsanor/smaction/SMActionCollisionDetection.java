package com.melsanor.smaction;

import com.melsanor.smaction.dialogs.SMVueCollisionDetection;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Action of the "Collision Detection" menu item: shows the collision detection dialog. The
 * collisions computed are kept for the document, so the dialog does not compute them again when
 * it is opened anew.
 */
public class SMActionCollisionDetection extends VueActionMultiMenu
{
    private static final String MENU_NAME = "SMVIEW_COLLISION_DETECTION";

    /** collisions kept, at most this many */
    private static final int CACHE_SIZE = 1000;

    private SMVueCollisionDetection dialog = null;

    private SMVueCollisionDetection.CollisionsCache resultsCache = null;

    public SMActionCollisionDetection()
    {
        super(MENU_NAME);
        setCheckboxes(true);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * @return the collisions computed for the document
     */
    public SMVueCollisionDetection.CollisionsCache getResultsCache()
    {
        if (resultsCache == null)
        {
            // Built on first use and kept on the action, not the dialog, so it outlives each
            // dialog; only a change of document or page (see onFileEvent) drops it.
            resultsCache = new SMVueCollisionDetection.CollisionsCache(64, CACHE_SIZE, 0.0);
        }
        return resultsCache;
    }

    @Override
    protected void choiceAction(int choice)
    {
        // The menu item toggles the dialog: choosing it while the dialog shows closes it.
        if (dialog != null && dialog.isShowing())
        {
            dialog.close();
        }
        else
        {
            if (dialog == null)
            {
                // A new dialog is built after every close, since onDialogClosing drops it; the
                // collisions stay in resultsCache.
                dialog = new SMVueCollisionDetection(getFrame(), this);
                addDialogListener(dialog);
            }
            // The item is checked before the dialog opens, and onDialogClosing unchecks it.
            setChoice(0, true);
            dialog.open(isInClbModeAndViewLocked());
        }
    }

    @Override
    protected void onDialogClosing()
    {
        setChoice(0, false);
        // Dropping the dialog makes the next choice build a fresh one.
        dialog = null;
    }

    /**
     * While the dialog shows, its sets follow the selection (9) and its results the coordinate
     * system (21).
     */
    @Override
    public void onModelEvent(VueModelEvent event)
    {
        if (dialog != null && dialog.isShowing())
        {
            if (event.getType() == 9)
            {
                dialog.onEntitiesSelectionChanged();
            }
            else if (event.getType() == 21)
            {
                dialog.onCoordinateSystemChanged();
            }
        }
    }

    @Override
    public void onFileEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
            // another document or page: its collisions are not ours
            case 1:
            case 6:
            case 18:
            case 19:
                // Closing runs onDialogClosing as any other close does.
                if (dialog != null)
                {
                    dialog.close();
                }
                // Dropped even when no dialog exists, so no collisions carry over to the next
                // document.
                resultsCache = null;
                break;
            default:
                break;
        }
        // The base handling runs after the dialog is closed and the collisions are dropped.
        super.onFileEvent(event);
    }
}

/*
 * Zoom-previous action that steps back through the performer's stack of view extents. The top of
 * the stack stands for the current view. Choosing the action discards it and applies the entry
 * beneath, which stays on the stack as the new current view. The choice is enabled only while the
 * main performer's stack holds more than one entry.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.util.EmptyStackException;
import java.util.Stack;

/*
 *    Execute the zoom previous command using the extents stack.
 *
 */

public final class SMActionZoomPrv extends VueActionMultiMenu {

    private static final String[] menuKeys =
        new String[]{
                "SMVIEW_ZOOMPREV"
            };

    private static final String[] rightClickKeys =
        new String[]{
                "RMB_ZOOM_PREV"
            };

    public SMActionZoomPrv() {
        super(null, null, null, menuKeys, menuKeys, rightClickKeys, null);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Handle user choice.
     */
    public void choiceAction(int science) {
        try {
            Stack ext = getPerformer().getExtentsStack();
            // Pop drops the current extents and peek reads the previous ones without removing
            // them. With a single entry, pop empties the stack, peek throws EmptyStackException,
            // and nothing is applied.
            ext.pop();
            PAN_CtlRange r = (PAN_CtlRange)ext.peek();
            VueBean tgt = null;
            // When another bean is current, the main performer is made current just for the
            // setViewExtents call, and the original bean is restored afterwards.
            if(getPerformer() != getMainPerformer()) {
                tgt = getPerformer();
                getFrame().getActiveView().setCurrentBean(getMainPerformer());
            }
            getMainPerformer().getController().get3DController().setViewExtents(r);
            if(tgt != null) {
                getFrame().getActiveView().setCurrentBean(tgt);
            }
        }
        catch(EmptyStackException e) {
        }
    }

    protected void updateEnabledState() {
        boolean newState = false;
        try {
            // Any failure while reading the stack, such as a missing performer, is logged and
            // leaves the choice disabled.
            newState = getMainPerformer().getExtentsStack().size() > 1;
        }
        catch(Throwable e) {
            Messages.debugMsg("Disabling zoom previous", e);
        }
        setEnabledChoice(0, newState);
    }

    public void onViewEvent(VueEvent event) {
        switch(event.getEvent()) {
            // View event 3003 re-evaluates the enabled state; all other view events go to the base
            // class.
            case 3003:
                setEnabledByCurrentState();
                break;

            default:
                super.onViewEvent(event);
        }
    }

    protected void enableAll() {
        // Routes a blanket enable through the stack-depth check, so a general enable still honours
        // how many extents are stored.
        updateEnabledState();
    }
}

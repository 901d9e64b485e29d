/*
 * Zoom-to-selection action that frames the bounding box of the entities selected in the 3D
 * controller, then notifies listeners with a model event carrying that selection. It moves the
 * camera by the box centre and converts that centre into camera space. It then either points a
 * walkthrough camera at the resulting range or sets that range as the view extents. Enabled state
 * tracks whether a selection exists on a 3D page and is refreshed on model events of type 9 and in
 * enableAll.
 */
package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * Perform a zoom over the selected components.
 */
public final class SMActionZoomSel extends VueActionMultiMenu {

    private static final String[] menuKeys =
        new String[]{
                "SMVIEW_ZOOMSEL"
            };

    private static final String[] rightClickKeys =
        new String[]{
                "RMB_ZOOM_SEL"
            };

    public SMActionZoomSel() {
        super(null, null, null, menuKeys, menuKeys, rightClickKeys, null);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    public void choiceAction(int science) {
        VueEntity[] selection = getPerformer().getController().get3DController().getSelector().get();
        // A missing selection or a bounding box that cannot be computed ends the action without
        // moving the camera or broadcasting.
        if(selection == null) {
            Messages.debugMsg("Failed to perform zoom selected: Selection is not set");
            return;
        }

        PAN_CtlRange bbox = Vue3DUtil.getBoundingBox(selection);
        if(bbox == null) {
            return;
        }

        HMatrix M_m0 = getController3D().getCamera().getModelTransform(null);

        PAN_CtlPoint sp_m = bbox.center();
        PAN_CtlPoint sp_m0 = M_m0.transform(sp_m, null);
        // Moves the camera by the negated model-frame position of the box centre. The model-view
        // transform is read only after this move, so the centre's camera-space position reflects
        // it.
        getController3D().getCamera().translate(sp_m0.scale(-1.0),false);

        HMatrix M_c = getController3D().getCamera().getModelViewTransform(M_m0);
        PAN_CtlPoint sp_c = M_c.transform(sp_m, sp_m0);

        // The range keeps the box's maximum extents but is repositioned at the centre's
        // camera-space point.
        PAN_CtlRange sel_c = bbox.getMaxExtents(bbox).moveTo(sp_c);
        if(getController3D().getCamera().isWalkthrough()) {
            getController3D().getCamera().lookAt(sel_c);
        }
        else {
            getController3D().setViewExtents(sel_c);
        }
        // Listeners learn which entities were framed through a model event of type 12 that carries
        // the selection.
        VueModelEvent newEvent = new VueModelEvent(12, null, selection);
        getPerformer().getVueEventBroadcaster().notifyListeners(newEvent);
    }

    public void onModelEvent(VueModelEvent event) {
        // Model events on non-3D pages are dropped entirely, including those the base class would
        // otherwise handle.
        if(!getPerformer().is3dPage()) {
            return;
        }
        switch(event.getType()) {
            case 9:
                if ( getPerformer().getController().get3DController().getSelector().get() == null ) {
                    setEnabled(false);
                }
                else {
                    setEnabledByCurrentState();
            	}
                break;

            default:
                super.onModelEvent(event);
        }
	}

    private final Vue3DController getController3D() {
	    return getPerformer().getController().get3DController();
    }

    protected void enableAll() {
        // Enabled only on a 3D page that has a non-null selection; otherwise the whole action is
        // disabled.
        if( getPerformer().is3dPage() && getPerformer().getController().get3DController().getSelector().get() != null ) {
            setEnabled(true);
        }
        else {
            setEnabled(false);
        }
    }
}

/*
 * Keeps a viewer in step with model changes made by other collaboration participants. Remote model
 * events arrive through onRemoteEvent, or are replayed from a session checkpoint by
 * onSessionUpdate. Each event is rebroadcast to local collaboration listeners, and while the view
 * is locked handleModelEvent also applies it. handleModelEvent chooses a helper by event code, and
 * the helpers set the camera, selection, lighting, node modifiers, imported files, coordinate
 * systems or PMI visibility on the 2D or 3D controller. A 2D selection that cannot be fully
 * resolved yet is held in the modelListener field and retried on later model events.
 */
package com.melsanor.collaboration;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.collaboration.event.RemoteEventListener;
import com.melsanor.core.CheckPoint;
import com.melsanor.core.ClbBeanID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.core.ViewState3D;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueCoordinateSystem;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.util.Vector;

/**
 * ModelUpdater is the remote event listener for the model,
 * It broadcasts a Collaboration event whenever a model event is received
 */

public class ModelUpdater implements RemoteEventListener {

    /**
     * Supplies the lock state, the event broadcaster and the session info, and through its VueBean
     * the 2D and 3D controllers that every handler uses.
     */
    private CollaborationBean bean = null;

    // For listening to local events
    private VueModelListener modelListener = null;

    public ModelUpdater(CollaborationBean bean) {
        this.bean = bean;
    }

    /**
     * Only RemoteModelEvent instances are handled, and other events are ignored. Exceptions are
     * logged here, so one failing event does not stop the replay loop in onSessionUpdate.
     */
    public void onRemoteEvent(RemoteEvent event) {
        try {
            if (event instanceof RemoteModelEvent) {
                broadcastModelEvent((RemoteModelEvent) event);
            }
        } catch (Exception e) {
            Messages.error("ModelUpdater: Exception while proceeding remote event...", e);
        }
    }

    public void processCheckPoint(CheckPoint ckpt) {

    }

    public void onSessionUpdate(CollaborationSessionInfo info) {
        CollaborationBean bean = getBean();
        // the controller should ignore the model updates
        if (bean.isController()) {
            return;
        }

        // set the model according to the check point;
        CheckPoint chkpt = info.getCheckPoint();
        ClbBeanID cid = bean.getClbBeanID();
        // Only the events recorded for the page this bean currently shows are replayed. They go in
        // checkpoint order through onRemoteEvent, so each one is also rebroadcast.
        int pageNumber = chkpt.getCurrentPage(cid);
        RemoteEvent[] events = chkpt.getRemoteModelViewEvents(cid, pageNumber);
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                onRemoteEvent(events[i]);
            }
        }
    }

    // Broadcasts a CollaborationEvent containing the new state
    // In case a model event is received

    private void broadcastModelEvent(RemoteModelEvent event) {
        // When the view is locked, apply the model changes locally.
        if (getBean().isViewLocked()) {
            // The change is applied before the broadcast, so the view is already updated when
            // listeners are notified.
            handleModelEvent(event);
        }

        // The broadcast happens whether or not the view is locked. It uses type 9 and carries the
        // original remote event.
        CollaborationEvent cevent = new CollaborationEvent(9, this, event);
        getBean().getClbEventBroadcaster().notifyListeners(cevent);
    }

    public void handleModelEvent(RemoteModelEvent event) {
        // Apply the view changes of a remote model event.
        try {
            Object param = event.getParameter();
            // The parameter's runtime type depends on the event code, and each branch casts it to
            // match. A mismatched type throws an exception, which the catch below logs. Codes that
            // are not listed are ignored.
            switch (event.getEvent()) {
                case 1:
                    applyViewState(event);
                    break;
                case 3:
                    // Selections carry int entity IDs on a 3D page and string pairs on an ECAD
                    // page. On any other page the event does nothing.
                    if (getVueBean().is3dPage()) {
                        selectEntities3D((int[]) param);
                    } else if (getVueBean().isEcadPage()) {
                        selectEntities2D((String[][]) param);
                    }
                    break;
                case 9:
                    applyLighting(event);
                    break;
                case 101:
                    applyModifiers(event);
                    break;
                case 102:
                    if (param != null && param instanceof NodeModifier) {
                        applyModifier((NodeModifier) param);
                    }
                    break;
                case 61:
                    syncImportedModels(event);
                    break;
                case 62:
                    applyCoordinateSystem(event);
                    break;
                case 64:
                    applyVisibility(event);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            Messages.error("Exception while updating the view..." + e);
        }
    }

    private void applyCoordinateSystem(RemoteModelEvent event) {
        VueCoordinateSystem vcstm = get3DController().getCoordinateSystem();
        // The parameter is a two-element array: the coordinate systems at index 0 and an Integer
        // at index 1.
        Object[] param = (Object[]) event.getParameter();
        vcstm.set((CoordinateSystem[]) param[0], (Integer) param[1]);
    }

    private void applyViewState(RemoteModelEvent event) {
        ViewState3D tstate = (ViewState3D) event.getParameter();
        Vue3DController controller = get3DController();
        // If the walkthrough mode changes, the state is set in one step. If the mode matches, the
        // camera is animated to the new state instead.
        if (tstate.isWalkthrough() != controller.getCamera().isWalkthrough()) {
            controller.setViewState(tstate);
        } else {
            animateViewState(tstate);
        }
    }

    private void applyModifier(NodeModifier modifier) {
        get3DController().setModifier(modifier);
    }

    private void syncImportedModels(RemoteModelEvent event) {
        Vue3DController controller = get3DController();
        PAN_CtlImportFile[] local = controller.getImportedModels();
        PAN_CtlImportFile[] remote = (PAN_CtlImportFile[]) event.getParameter();
        // First pass: any local import with no equal remote entry is deleted from the scene by its
        // ID. A null remote list counts as empty.
        for (int i = 0; local != null && i < local.length; i++) {
            boolean different = true;
            for (int j = 0; remote != null && j < remote.length; j++) {
                if (local[i].equals(remote[j])) {
                    different = false;
                    break;
                }
            }
            if (different) {
                // delete also from controller
                int id = local[i].getID();
                VueEntity entity = controller.findEntity(id);
                controller.delete(entity);
            }
        }
        // Second pass: every remote document ID is registered with the session, including files
        // already loaded, and any remote file with no equal local entry is imported. Example:
        // local {A, B} and remote {B, C} deletes A, imports C, and registers B and C.
        for (int i = 0; remote != null && i < remote.length; i++) {
            bean.getSessionInfo().addFile(remote[i].getDocID());
            boolean missing = true;
            for (int j = 0; local != null && j < local.length; j++) {
                if (remote[i].equals(local[j])) {
                    missing = false;
                    break;
                }
            }
            if (missing) {
                try {
                    controller.import3DFile(remote[i]);
                } catch (UnsupportedFormatException e) {
                    // An unsupported format only logs a debug message, and the loop continues with
                    // the next file.
                    Messages.debugMsg("Failed to import 3D file");
                }
            }
        }
    }

    private void applyVisibility(RemoteModelEvent event) {
        // The parameter holds a boolean array at index 0 and an int array at index 1. They are
        // stored as the PMI tree and PMI view visibility attributes of the root 3D entity.
        Object[] data = (Object[]) event.getParameter();
        boolean[] tree = (boolean[]) data[0];
        int[] view = (int[]) data[1];
        VueEntityAttributes attribs = get3DController().getVueEntity().getEntityAttributes();
        attribs.setUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY, tree);
        attribs.setUserAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY, view);
    }

    // set ecad selection view
    private void selectEntities2D(final String[][] pairs) {
        // Any earlier pending listener is removed first, so at most one unresolved 2D selection
        // waits at a time and a newer one replaces it.
        if (modelListener != null) {
            getVueBean().getVueEventBroadcaster().removeModelListener(modelListener);
        }
        // resolveEntities2D already applies whatever part of the selection resolves now. The
        // listener is added only when some pair is still missing.
        if (!resolveEntities2D(pairs)) {
            // entities cannot be resolved yet; set a local event waiting for model update action (populate)
            modelListener = new VueModelListener() {
                public void onModelEvent(VueModelEvent mevent) {
                    switch (mevent.getType()) {
                        // Each model event of type 3 triggers a retry. Once every pair resolves,
                        // the listener unregisters itself and clears the field.
                        case 3:
                            if (resolveEntities2D(pairs)) {
                                getVueBean().getVueEventBroadcaster().removeModelListener(this);
                                modelListener = null;
                            }
                            break;
                    }
                }
            };
            getVueBean().getVueEventBroadcaster().addModelListener(modelListener);
        }
    }

    // set ecad selection view
    private boolean resolveEntities2D(String[][] pairs) {
        // Stays true when pairs is null or empty, and in that case null is passed to the selector
        // and the highlight.
        boolean allResolved = true;
        Vue2DController controller = getBean().getVueBean().getController().get2DController();
        Vue2DEntity[] ventities = null;
        Vector list = new Vector();
        if (pairs != null && pairs.length > 0) {
            Vue2DEntity vue2Dentity = null;
            for (int ii = 0; ii < pairs.length; ii++) {
                // Example: three pairs where one lookup returns null give a two-entity selection
                // and a false result.
                vue2Dentity = controller.getEntity(pairs[ii][0], pairs[ii][1]);
                if (vue2Dentity != null) {
                    list.addElement(vue2Dentity);
                } else {
                    allResolved = false;
                }
            }
            ventities = new Vue2DEntity[list.size()];
            list.copyInto(ventities);
        }
        controller.getSelector().set(ventities, null);
        controller.getHighlight().set(ventities);
        return allResolved;
    }

    private void selectEntities3D(int[] idsOfSelectedEntities) {
        // A null or empty ID array passes null to the 3D selector.
        if (idsOfSelectedEntities == null || idsOfSelectedEntities.length < 1) {
            get3DController().getSelector().set(null);
        } else {
            VueEntity[] selist = new VueEntity[idsOfSelectedEntities.length];
            for (int i = 0; i < idsOfSelectedEntities.length; i++) {
                // Each ID is searched from the root on its own. An ID with no match leaves a null
                // entry at its position.
                selist[i] = findEntityById(get3DController().getVueEntity(), idsOfSelectedEntities[i]);
            }
            get3DController().getSelector().set(selist);
        }
    }

    /**
     * Depth-first search that checks the entity before its children. It returns the first match in
     * child order, or null when the subtree holds none.
     */
    private VueEntity findEntityById(VueEntity entity, int id) {
        if (entity.getID() == id) {
            return entity;
        } else if (entity.getChildCount() > 0) {
            VueEntity[] children = entity.getChildren();
            VueEntity foundEntity = null;
            for (int i = 0; i < entity.getChildCount(); i++) {
                foundEntity = findEntityById(children[i], id);
                if (foundEntity != null) {
                    return foundEntity;
                }
            }
        }
        return null;
    }

    private void applyLighting(RemoteModelEvent event) {
        // The parameter holds the ambient level, the number of active sources, and one color and
        // one position per source. A null parameter restores the default lighting.
        Object[] lighting = (Object[]) event.getParameter();
        if (lighting != null) {
            double ambient = ((Double) lighting[0]).doubleValue();
            int num = ((Integer) lighting[1]).intValue();
            int[] color = (int[]) lighting[2];
            PAN_CtlPoint[] position = (PAN_CtlPoint[]) lighting[3];
            VueLighting vlighting = get3DController().getLighting();
            // Sources below num are enabled and take color[i] and position[i], and the rest are
            // disabled. Example: with four sources and num 2, sources 0 and 1 are set and sources
            // 2 and 3 are switched off.
            for (int i = 0, on = vlighting.getMaxSources(); i < on; i++) {
                if (i < num) {
                    vlighting.enable(i, true);
                    vlighting.setColor(i, color[i]);
                    vlighting.setPosition(i, position[i]);
                } else {
                    vlighting.enable(i, false);
                }
            }
            vlighting.setAmbientLight(ambient);
        } else {
            get3DController().getLighting().restoreDefaults();
        }
    }

    private void applyModifiers(RemoteModelEvent event) {
        NodeModifier[] modifiers = (NodeModifier[]) event.getParameter();
        get3DController().setModifiers(modifiers, 255);
    }

    public CollaborationBean getBean() {
        return bean;
    }

    public VueBean getVueBean() {
        return getBean().getVueBean();
    }

    private Vue3DController get3DController() {
        return getVueBean().getController().get3DController();
    }

    public void processPendingEvents() {
    }

    public void detachListener() {
        if (modelListener != null) {
            getVueBean().getVueEventBroadcaster().removeModelListener(modelListener);
        }
    }

    /**
     * Blocks the calling thread while it moves the camera in frames about 20 ms apart until the
     * end state is reached.
     */
    private void animateViewState(ViewState3D end) {
        VueCamera cam = get3DController().getCamera();
        cam.setWalkthrough(end.isWalkthrough());

        // model transform
        HMatrix sm = cam.getModelTransform(null);
        // The end transform is multiplied by the inverse of the start transform. Each frame takes
        // a slerp fraction of this relative motion and combines it with the start transform.
        HMatrix inv = new HMatrix(sm);
        inv.invert();
        HMatrix em = end.getModelTransform();
        em = em.mult(inv);

        // view extents
        PAN_CtlRange sr = get3DController().getViewExtents(null);
        PAN_CtlRange er = end.getViewExtents();

        // camera to eye
        PAN_CtlPoint se = cam.getCameraPosition(null);
        PAN_CtlPoint st = cam.getCameraTargetPosition(null);
        PAN_CtlPoint su = cam.getCameraUpDirection(null);
        PAN_CtlPoint ee = end.getCameraPosition();
        PAN_CtlPoint et = end.getCameraTargetPosition();
        PAN_CtlPoint eu = end.getCameraUpDirection();

        // progress per elapsed millisecond
        final double SPF = 0.0016666666666666668;
        final long start = System.currentTimeMillis();
        double progress;
        do {
            progress = SPF * (System.currentTimeMillis() - start);
            // On the first frame no time has passed, so a 0.04 step makes that frame move. Values
            // above 1.0 are capped, so the last frame lands on the end state and the loop ends.
            if (progress == 0) {
                progress = 0.04;
            } else if (progress > 1.0) {
                progress = 1.0;
            }

            PAN_CtlPoint e = interpolatePoint(se, ee, progress);
            PAN_CtlPoint t = interpolatePoint(st, et, progress);
            PAN_CtlPoint u = interpolatePoint(su, eu, progress);
            cam.setCameraPosition(e, false);
            cam.setCameraTargetPosition(t, false);
            cam.setCameraUpDirection(u, false);

            PAN_CtlPoint min = interpolatePoint(sr.min, er.min, progress);
            PAN_CtlPoint max = interpolatePoint(sr.max, er.max, progress);
            get3DController().setViewExtents(new PAN_CtlRange(min, max));

            HMatrix m = new HMatrix();
            em.slerp(progress, m);
            // This is the only camera call in the frame that passes true.
            cam.setModelTransform(m.mult(sm), true);

            try {
                // An interruption is ignored, so the animation always runs until progress reaches
                // 1.0.
                Thread.sleep(20L);
            } catch (InterruptedException e1) {
                //do nothing
            }
        } while (progress < 1.0);
    }

    /**
     * Interpolates each axis linearly into a new point. Example: a.x 0, b.x 10 and t 0.25 give
     * 2.5.
     */
    private PAN_CtlPoint interpolatePoint(PAN_CtlPoint a, PAN_CtlPoint b, double t) {
        PAN_CtlPoint c = new PAN_CtlPoint();
        c.x = a.x + (b.x - a.x) * t;
        c.y = a.y + (b.y - a.y) * t;
        c.z = a.z + (b.z - a.z) * t;
        return c;
    }
}

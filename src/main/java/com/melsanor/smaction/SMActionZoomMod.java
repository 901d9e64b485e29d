/*
 * Zoom-in and zoom-out action for a 3D view, driven either by its two menu choices or by the
 * numeric keypad plus and minus keys. Both paths end in choiceAction. It ignores the request
 * unless the current performer is a 3D page whose camera is not in walkthrough mode, and otherwise
 * rescales the controller's view extents. The key listener is built in the constructor but
 * attached only in register and detached in unregister, so those calls must be paired. Enabling or
 * disabling the action is also pushed to every menu it has been added to.
 */
package com.melsanor.smaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CMenu;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Enumeration;

public final class SMActionZoomMod extends VueActionMultiMenu {

    private static final String[] zoomLabels= {"In", "Out"};
    private static final String[] zoomResourceKeys = {
        "SMVIEW_ZOOMIN", "SMVIEW_ZOOMOUT"
    };

    public static final int ZOOM_IN = 0;
    public static final int ZOOM_OUT = 1;
    public static final int NO_ZOOM = -1;
    private static final int[] zoomActions = {ZOOM_IN, ZOOM_OUT, NO_ZOOM};
    /**
     * Built once in the constructor and reused, so unregister removes the same instance that
     * register added.
     */
    private KeyListener keyListener = null;
    private CMenu zoomMenu = null;

    public SMActionZoomMod() {
        super(null, zoomResourceKeys, zoomLabels);
        setItemView((byte) 2, 3);

        // Keypad plus maps to ZOOM_IN and keypad minus to ZOOM_OUT. Every other key becomes
        // NO_ZOOM, which choiceAction passes through its default case without effect, so every key
        // press can be forwarded unconditionally.
        keyListener = new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                int keyCode = evt.getKeyCode();
                int action;
                switch(keyCode) {
                    case KeyEvent.VK_ADD:
                        action = ZOOM_IN;
                        break;

                    case KeyEvent.VK_SUBTRACT:
                        action = ZOOM_OUT;
                        break;

                    default:
                        action = NO_ZOOM;
                        break;
                }
                choiceAction(action);
            }
        };

        setCollaborationEventListener(true);
        setViewListener(true);
    }

    /**
     * Reads three successive parts from the frame resource string. Indexes 0 and 2 hold those
     * parts as read, while index 1 holds the icon resolved from the second part's path.
     */
    private final Object[] loadResourceParts(String resourceString) {
        Object iconObject = null;

        Object[] rval = new Object[3];
        StringBuffer buf = Resources.loadFrameStringBuffer(resourceString);

        rval[0] = Resources.nextPart(buf);
        rval[1] = getIconFromPath(Resources.nextPart(buf));
        rval[2] = Resources.nextPart(buf);
        return rval;
    }

    private final String getFirstResourcePart(String resourceString) {
        return (String )loadResourceParts(resourceString)[0];
    }

    /**
     * Remembers the menu whose visible text equals the localized text of the first part of the
     * zoom resource, then always hands the context to the base class so every context is still
     * added.
     */
    public void addViewToContext(Object context, String name) {
        if(context instanceof CMenu) {
            CMenu menu = (CMenu )context;
            String menuName = Resources.getText(getFirstResourcePart("IDS_SMVIEW_ZOOM"));
            if(menu.getText().equals(menuName)) {
                zoomMenu = menu;
            }
        }
        super.addViewToContext(context, name);
    }

    public void register() {
        super.register();
        getFrame().getTopLevelParentFrame().addKeyListener(keyListener);
    }

    public void unregister() {
        super.unregister();
        // The null checks let unregister run after the frame or its top-level parent is gone;
        // register has no such guard and expects both to exist.
        if(getFrame() != null && getFrame().getTopLevelParentFrame() != null) {
            getFrame().getTopLevelParentFrame().removeKeyListener(keyListener);
        }
    }

    public void choiceAction(int science) {
        if(getPerformer() == null || !getPerformer().is3dPage() || getController3D().getCamera().isWalkthrough()) {
            return;
        }

        switch(science) {
            case ZOOM_IN:
                zoomIn();
                break;

            case ZOOM_OUT:
                zoomOut();
                break;

            default:
                break;
        }
    }

    private final Vue3DController getController3D() {
	    return getPerformer().getController().get3DController();
    }

    private void zoomIn() {
        // Zoom in
        PAN_CtlRange r = getController3D().getViewExtents(null);
        // Scaling by 2/3 here and by 1.5 in zoomOut are inverses (2/3 × 1.5 = 1), so one step in
        // followed by one step out gives back the previous extents.
        r.scale(2.0 / 3.0);
        // Now set the view to these extents
        getController3D().setViewExtents(r);
    }

    private void zoomOut() {
        // Zoom out
        PAN_CtlRange r = getController3D().getViewExtents(null);
        r.scale(1.5);
        double zoomFactor = getController3D().getZoom(r);
        // The enlarged extents are applied only when the zoom factor rounds to at least 1. For
        // example, 0.4 gives (int)(0.9) = 0 and the zoom out is refused, while 0.6 gives
        // (int)(1.1) = 1 and is applied.
        if(((int )(zoomFactor + 0.5)) > 0) {
            getController3D().setViewExtents(r);
        }
    }

    protected void setEnabled(boolean state) {
        super.setEnabled(state);

        // Every CMenu context the action was added to follows the same enabled state, not only the
        // action itself.
        for(Enumeration i = getContexts(); i.hasMoreElements(); ) {
            Object o = i.nextElement();
            if(o instanceof CMenu) {
                ((CMenu)o).setEnabled(state);
            }
        }
    }

    protected int getFeature() {
        return 31;
    }
}

package com.melsanor.smaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.model.Vue3DPage;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.PrintingPageRenderer;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareFrame;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Action to toggle the 3D manipulator on the visible selected entities.
 * 
 * This class is responsible for managing the manipulator rendering and
 * mouse events:
 *  1. When the feature is on and there is a visible selection, the
 *     manipulator is added to the view and mouse listeners are registered.
 *  2. The listeners forward mouse events to the manipulator and repaint.
 *  3. When there are no more selected items or the feature is canceled, the
 *     manipulator and mouse listeners are removed from the main 3D view.
 */                   
public class SMActionManipulator extends VueActionMultiMenu implements MouseListener, MouseMotionListener { 

    /**
     * The manipulator instance.
     */
    private Vue3DManipulator manipulator = null;
    
    /**
     * Constructor is used to set listeners.
     */
    public SMActionManipulator() {
        super("SMVIEW_MANIPULATOR");        
        setCheckboxes(true);
        setViewListener(true);
        setModelListener(true);
    	setCollaborationEventListener(true);
    }
    
    /**
     * Manage user feature. Refer to base class for parameters.
     */
    @Override
    public void choiceAction(int m) {    	
        // The operation change is only announced when the feature turns on; the refresh runs
        // either way to add or remove the manipulator.
        if (getChoice(0)) {
            notifyOperationChanged(0);
        }
        refreshManipulator();	
    }
    
    /**
     * Turn the feature off if it's a compare view. Refer to base class for parameters.
     */
    @Override
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            case 1:     
            case 18:
                setEnabledByCurrentState();
                // A compare view turns the feature off.
                if (getChoice(0) && getFrame().getActiveView() instanceof CompareFrame) {
                    setChoice(0, false);
                }
                break;
                
            case 6:
            case 19:
                setEnabled(false);
                break;
                
            default:
                break;
        }
    }

    /**
     * Override setEnabled method to clear the choice if enable set to false.
     * @param e true if we are going to enable, false if we are going to disable.
     */
    @Override
    public void setEnabled(boolean e) {
      super.setEnabled(e);
      // Disabling always clears the choice, so closing a file also turns the manipulator off.
      if (!e)
        setChoice(0, false);
    }
    
    /**
     * Repaint the manipulator. Note that events by the page must all pass verification for
     * a 3D page. Otherwise, we may try to access page variables that do not exist yet!
     * @param ve event details. 
     */
    @Override
    public void onViewEvent(VueEvent ve) {
        if (!getPerformer().is3dPage())
            return;
        switch(ve.getEvent()) {
        case 3012:
            if (manipulator != null && getPerformer().is3dPage()
                  && ve.getParameter() instanceof Graphics) {
                manipulator.paint((Graphics)ve.getParameter());
    		}
    	    break;
       	case 3030:
            // If the user has a selection and the manipulate feature is on,
            // make sure the mouse listeners are in place.
            if (getChoice(0) && ve.getParameter() != this && getVisibleSelection() != null) {
                addMouseListeners();
            }
            break;
    	default:
    	    super.onViewEvent(ve);
    	}
    }

    /**
     * Return our feature ID to base class core. See also onConflictOpInvoked.
     * @return the manipulator feature ID
     */
    @Override
    protected int getFeature() { return 6; }

    /**
     * On conflict operation, make sure to clear the choice and remove the
     * manipulator.
     */
    @Override
    protected void onConflictOpInvoked(int mine) {
        setChoice(0, false);
        refreshManipulator();
    }
    	    
    /**
     * Refresh manipulator 3D on target, selection and attachment changes.
     */
    @Override
    public void onModelEvent(VueModelEvent ve) {
        if (!getPerformer().is3dPage())
            return;
	    switch (ve.getType()){
	    case 4:
            handleModelTarget(ve);
            break;
	
	    case 9:
            refreshManipulator();
            break;
            
        case 28:
            // A local copy keeps the object checked for null the same one that is invalidated and
            // initialized.
            Vue3DManipulator manip = manipulator;
            if (manip != null) {
                manip.invalidate();
                manip.initialize();
            }
            break;

    	default:
    	}
	}
	
    /**
     * Refreshes the manipulator when the collaboration session state changes.
     */
    @Override
    public void onCollaborationEvent(CollaborationEvent cbe) {
        super.onCollaborationEvent(cbe);
        switch (cbe.getEvent()) {
        case 6:
        case 11:
        case 13:
            refreshManipulator();
            break;
        }
    }
	
    /**
     * Add "3D manipulator" mouse listeners. We only do this when the
     * manipulator feature is on and there is a visible selection.
     */
    private void addMouseListeners() {
        // The listeners are registered at index 2; removeMouseListeners must use the same index.
        int l = 2;
        VueMouseToolManager m = getMouseToolManager();
        m.setMouseListener(l, this);
        m.setMouseMotionListener(l, this);
    }
    
    /**
     * Remove "3D manipulator" mouse listeners.
     */
    private void removeMouseListeners() {
        int l = 2;
        VueMouseToolManager m = getMouseToolManager();
        m.removeMouseListener(l, this);
        m.removeMouseMotionListener(l, this);
    }

	/**
	 * Check if the given entity matches the given topological filter types.
	 * @param info highlight options holding the topological filter.
	 * @param ve check for this entity.
	 * @return true if matches the filters.
	 */
    private boolean matchesTopologicalFilter(HighlightOptions info, VueEntity ve) {
        int[] tf = info.getTopologicalFilter();
        if (tf == null)
            return true;
            
        for (int i = 0; i < tf.length; i++) {
            if (tf[i] == ve.getType()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Set or clear the bounding box highlight color of the given entities.
     * 
     * @param selection the given entities array.
     * @param addHighlights set true to add highlights; false to remove ones.
     */
    private void updateSelectionHighlight(VueEntity[] selection, boolean addHighlights) {        
        try {
            // A nonzero SelectionHighLight option skips every highlight change.
            if (getProfile().getInteger("Options", "SelectionHighLight", 0) != 0) {
                return;
            }
            
            // A null color when removing clears the bounding box color attribute.
            Color c = null;
            if (addHighlights) {
                c = SMColorsConfiguration.getColor(getProfile(), 2);
            }
            
            // A null selection is treated as empty.
            int nt = selection == null ? 0 : selection.length;
            for (int i = 0; i < nt; i++){
                selection[i].getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_BBOX_COLOR, c);
            }
        } catch (Exception e) {
            // Errors are logged, not thrown, so a failed highlight does not stop the manipulator
            // refresh.
            Messages.debugMsg(100, 
                    "Exception while updating selection highlights.", e);
        }
    }
    
    /**
     * Shows or removes the manipulator according to the choice and the visible selection.
     */
    private void refreshManipulator() {
        VueEntity[] visibleSelection = getVisibleSelection();
        if (getChoice(0) && visibleSelection != null) {
            addMouseListeners();
            // The manipulator is created and registered with the view once; later refreshes only
            // replace its entities.
            if (manipulator == null) {
                manipulator = new Vue3DManipulator(getPerformer(), visibleSelection);
                getManipulatorView().renderStencilOutline(manipulator);
            } else {
                manipulator.setEntities(visibleSelection);
            }
            
            // Bounding box highlights are removed while the manipulator is shown and restored when
            // it is removed.
            updateSelectionHighlight(visibleSelection, false);
            refreshView();
        } else {
            // Removal runs only when a manipulator exists, so repeated refreshes with the feature
            // off do nothing.
            if (manipulator != null){
                removeMouseListeners();
                getManipulatorView().renderLabels(manipulator);                
                manipulator = null;
                // visibleSelection may be null here, in which case no highlight is restored.
                updateSelectionHighlight(visibleSelection, true); //restore highlights
                refreshView();
            }
        }
    }
    
    /**
     * Processes model events about a changed target.
     * @param e event object
     */
    private void handleModelTarget(VueModelEvent e) {
        if (manipulator == null)
            return;
        
        VueEntity[] entities = null;
        Object target = e.getTarget();
        if (target instanceof VueEntity) {
            // A single entity target is wrapped in a one element array.
            entities = new VueEntity[] {(VueEntity)target};
        } else if (target instanceof VueEntity[]) {
            entities = (VueEntity[])target;
        }
        if (entities != null) {
            manipulator.updateEntities(entities);
        }
    }
	
    /**
     * Checks if the given point should be processed by manipulator. If yes, the event
     * is sent to manipulator for processing.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // Don't process already consumed events.
        if (e.isConsumed() || Util.isRightButtonPressed(e)) { 
            return;
        }
        
        PAN_CtlPoint handlePoint = null;
        
        if (manipulator != null) {
            int handle = manipulator.pickHandle(e, true); 
            if (handle != -1) {   // -1 means no handle picked             
                //handle is picked, trace the model and check the handle's depth
                RayTraceOptionsImpl rayTraceOptions = new RayTraceOptionsImpl(
                    new PAN_CtlPoint(e.getX(), e.getY()),
                            2.0, 
                            new int[] {4});                
                PAN_CtlPoint worldHit = null;
                
                // The model is ray traced so a handle lying behind geometry does not take the
                // click.
                getVue3DController().getRayTrace().rayTrace(rayTraceOptions);
                VueEntity[] entities = rayTraceOptions.getHitEntities();
                if (entities != null && entities.length > 0) {
                    worldHit = rayTraceOptions.getSnapPoint(entities[0], worldHit);
                }
                
                if (worldHit != null) {
                    PAN_CtlPoint clientHit = getVue3DController().worldToClient(worldHit, worldHit);
                    PAN_CtlPoint tmpPoint = manipulator.getHitPoint(handlePoint);
                    tmpPoint = getVue3DController().worldToClient(tmpPoint, tmpPoint);
                    
                    //pick handle only if it is nearer to camera than the model.
                    if (clientHit.z + clientHit.z * 0.01 < tmpPoint.z) {
                        // The model depth gets a 1% tolerance: with a hit depth of 100, the handle
                        // is dropped when its depth exceeds 101.
                        handle = -1;
                    } 
                }
                
                if (handle != -1) {
                    manipulator.mousePressed(e);
                    // Events for these handle types are not consumed.
                    if ((handle != 4100)
                          && (handle != 4101)
                          && (handle != 4102)) {
                        // Consuming keeps later listeners that skip consumed events from handling
                        // the press; handles 4100, 4101 and 4102 are left unconsumed.
                        e.consume();
                    }
                    refreshView();
                }           
            }
        }
    }
	
    /**
     * Request manipulator to perform common mouse release operations.
     * @param e MouseEvent  The mouse event details.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isConsumed() || Util.isRightButtonPressed(e)) {
            return;
        }

        if (manipulator == null) {
            return;
        }

        // A release is processed only if a press was taken by a handle.
        int handle = manipulator.getPressedHandle();
        if (handle != -1) { 
            manipulator.mouseReleased(e);
            // See comments in the mousePressed method above.
            if ((handle != 4100) && (handle != 4101)
                  && (handle != 4102)) {
                e.consume();
            }
            
            refreshView();
        } 
    }

    /**
     * Request the manipulator to translate/rotate the part/parts.
     * @param e MouseEvent  The mouse event.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (e.isConsumed() || manipulator == null) {
            return;
        }
        
        if (manipulator.getPressedHandle() != -1) {
            manipulator.mouseDragged(e);
            e.consume();
            // With a local range, the full view is not refreshed on each drag.
            if (!manipulator.isUseLocalRange()) {
                refreshView();
            }
        }                        
    }
	
    /**
     * Manipulator mouse listener for moved events.
     * Events are consumed while a handle press is in progress; otherwise they
     * are passed to the manipulator.
     * @param e MouseEvent the mouse details.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (e.isConsumed()) {
            return;
        }
        
        if (manipulator != null) {
            // While a handle is pressed, moves are consumed and not forwarded to the manipulator.
            if (manipulator.getPressedHandle() != -1) {        
                e.consume();
            } else {   
                manipulator.mouseMoved(e);
            }                        
        }
    }

	/**
	 * Required for MouseListener implementation. Placeholder.
	 * @param e MouseEvent  The mouse details.
	 */
    @Override
    public void mouseEntered(MouseEvent e) { }
    /**
     * Required for MouseListener implementation. Placeholder.
     * @param e MouseEvent  The mouse details.
     */
    @Override
    public void mouseExited(MouseEvent e) { }

    /**
     * Required for MouseListener implementation. Placeholder.
     * @param e MouseEvent  The mouse details.
     */
    @Override
    public void mouseClicked(MouseEvent e) { }

	/**
     * Quick access to 3d controller for this performer.
     * @return The 3D controller for the performer.
     */
    private Vue3DController getVue3DController() {
		return getPerformer().getController().get3DController();
	}
	
    /**
     * Quick access to the view object that manages manipulator drawing.
     * @return manipulator view.
     */
    private PrintingPageRenderer getManipulatorView() {
        // The cast assumes the controller holds a 3D page.
        return (PrintingPageRenderer)((Vue3DPage)(getVue3DController().getVueEntity()))
                  .getContext().getPageView();
    }
	
	/**
     * Convenience method for refresh.
     */
    private void refreshView() {
        getManipulatorView().requestRedraw();
        getPerformer().getViewer().requestRepaint();
    }
		
    /**
     * Returns selected entities or null if there is no visible entities in
     * selection.
     * @return array of visible selected entities or null
     */
    private VueEntity[] getVisibleSelection() {
        // Null means no visible selection; callers treat null as nothing to manipulate.
        VueEntity selectedEntities[] = getVue3DController().getSelector().get();
        if (selectedEntities == null 
                ||selectedEntities.length == 0) {
            return null;
        }
        
        Vector vec = new Vector();        
        for (int i = 0; i < selectedEntities.length; i++) {
            VueEntity entity = selectedEntities[i];        
            if (Vue3DUtil.isVisible(entity)) {
                vec.addElement(entity);                
            }
        }
        
        if (vec.size() == 0)
            return null;
        
        VueEntity ret[] = new VueEntity[vec.size()];
        vec.copyInto(ret);
        
        return ret;
    }
    
    /**
     * Checks the entity type against the editable types.
     * @return true if entity type is 5 or 6.
     */
	private boolean isEditableEntity(VueEntity entity) {
		return (entity.getType() == 5 ||
				entity.getType() == 6);
	}
    
    
}

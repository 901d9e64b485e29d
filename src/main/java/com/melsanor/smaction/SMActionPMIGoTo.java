package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;

/**
 * This view menu action fulfills the goto functionality in context to PMI
 * component within the 3DView.
 * When the component is selected, the camera aligns to picked entities center
 * of bounding box.
 */
public final class SMActionPMIGoTo
	extends VueActionMultiMenu
{

	private static final int GOTO_ACTION    	= 0;
	private static final int ALIGN_ACTION  		= 1;

	private static final String actionKeys[]    = {"GOTO", "ALIGNTO"};
	private static final String actionLabels[]  = {"GoTo", "AlignTo"};
	
	public SMActionPMIGoTo()
	{
		super(null, null, actionKeys, actionLabels);
		setItemView((byte) 0, 1);
		setModelListener(true);
		setCollaborationEventListener(true);

	}
	/**
	 * Implements abstract method.
	 * 
	 * @param selectedActionIndex
	 */
	public void choiceAction(int selectedActionIndex)
	{
	 	// Only acts on exactly one selected PMI leaf entity.
	 	if( !hasSingleSelection())
	 	{
	 		return;
	 	}
	 	switch(selectedActionIndex)
		{
		
		case GOTO_ACTION:
			// GoTo aligns first so that fitting uses the new camera orientation.
			alignCameraToEntity();
			fitViewToEntity();
			break;
		case ALIGN_ACTION:
			alignCameraToEntity();
			break;
		}	
	}

	private void alignCameraToEntity()	
	{
		  GeomShape geoShape = (GeomShape) getSelectedEntity().getGeometry();
		  if (geoShape == null)
		  {
		  	return;
		  }
		  
		  
		  VueCamera camera = getController3D().getCamera();
		  
	      PAN_CtlPoint point1 = geoShape.getFirstPoint();
		  	PAN_CtlPoint point2 = geoShape.getSecondPoint();
		  	PAN_CtlPoint point3 = geoShape.getThirdPoint();
		  	if(point1 == null || point2 == null || point3 == null)	
		  	{
		  		return;	
		  	}
		   	
	      // get the part transform
	    
	      HMatrix entityTransf = getSelectedEntity().getEntityTransform().getCompleteTransform(null);
	      // transform the Datum points to world coordinates
	      entityTransf.transform(point1, null);
		  	point2 = entityTransf.transformRelative(point2, null);
		  	point3 = entityTransf.transformRelative(point3, null);
		    
		    
	      // get bounding box central point as the target point
	      PAN_CtlRange range = getSelectedEntity().getEntityInfo().getBoundingBox(null);
	      PAN_CtlPoint centerPoint = Vue3DUtil.transform(entityTransf,range ,null , range).center();
	     
		    
		  	// get VueCamera transform
		   	HMatrix vueCameraTransf = camera.getModelTransform(null);
		   	// transform the datum points to view coordinates
		   	centerPoint = vueCameraTransf.transform(centerPoint,null);
		   	
		  	point2 = vueCameraTransf.transformRelative(point2, null);
		  	point3 = vueCameraTransf.transformRelative(point3, null);
		    // compute the norm of the datum by
		    // taking the cross product of the two points
		  	PAN_CtlPoint crossPoint = point2.cross(point3);
		    // normalize the point
		  	crossPoint.normalize();
		   	// get the magnitude of the CameraPosition [Point]
			PAN_CtlPoint cameraPos = camera.getCameraPosition(null);
			// Distance from the target to the camera is kept, so the camera moves along the normal
			// without changing zoom.
			cameraPos = cameraPos.offset(centerPoint);
			double magnitude = cameraPos.norm();
		      
		     
		      	  
		    // Set the camera position normal to the datum
		    // Use the camera position  magnitude
		    
		    PAN_CtlPoint newCameraTargetPosition= crossPoint.scale(magnitude);
		      
		   //compute the new translated camera position
		   newCameraTargetPosition.translate(centerPoint);  
			
		    // set the Camera Target Position    	 	
		 	camera.setCameraTargetPosition(centerPoint,false);
		    
		 	//Normalize the up direction point      	
		  	point3.normalize();	
		  	
	 		// The last call passes true, presumably to redraw once after the other two changes.
	 		camera.setCameraUpDirection(point3,false);		
	 		
	 		camera.setCameraPosition(newCameraTargetPosition,true);
	 	
	}
	
	
	private void fitViewToEntity()
	{
    PAN_CtlRange viewRange = Vue3DUtil.getBoundingBox(new VueEntity[]{getSelectedEntity()});
    if (viewRange == null)
    {
    	return;	
    }
       
    VueCamera camera = getController3D().getCamera();
  
    // Get the current Model transform
    HMatrix curTransf = camera.getModelTransform(null);
    // get the center point of the range
    PAN_CtlPoint centerPt = viewRange.center();
    // map this point to camera coordinates
    PAN_CtlPoint viewDelta = curTransf.transform(centerPt, null);
    // center the camera on the range
    camera.translate(viewDelta.scale(-1.0), false);

    curTransf = camera.getModelViewTransform(curTransf);
    centerPt = curTransf.transform(centerPt, viewDelta);
 
    // Extents are widened to their maximum and moved onto the new center before being applied.
    viewRange = viewRange.getMaxExtents(viewRange);

    viewRange = viewRange.moveTo(centerPt);
    
    getController3D().setViewExtents(viewRange);
	}
	
	
	private boolean hasSingleSelection()
	{
		VueEntity selection[] = getController3D().getSelector().get();
		// entity type 5 is a PMI item
		return (selection != null && selection.length == 1 
			    && selection[0].getType() == 5
			    && selection[0].getChildCount() == 0);
	}

	private VueEntity getSelectedEntity()
	{
		VueEntity entity = null;
		VueEntity selection[] = getController3D().getSelector().get();
		if (selection != null && selection.length != 0)
		{
			entity = selection[0];
		}
		return entity;
	}
	
	/**
	 * Extends the superclass.
	 */
	public void onModelEvent(VueModelEvent modelEvent)
	{
		if (!getPerformer().is3dPage())
		{
			return;
		}
		
		int type = modelEvent.getType();
		switch (type)
		{
		
			// Model event 9 re-evaluates enablement; a configuration selection disables the
			// action.
			case 9:
			{
			  // Check if the entity is configuration or a instance.
			  // GOTO is disabled in case of configuration selected.
			  if (hasSingleSelection() && !Vue3DUtil.isConfiguration(getSelectedEntity()))
			  {
			  	setEnabledByCurrentState();
			  }
			  else
			  {
			  	setEnabled(false);
			  }
			}
			break;
		}

	}
	
	private final Vue3DController getController3D()
	{
		return getPerformer().getController().get3DController();
	}

}

package com.melsanor.smaction;

import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.TreeModifier;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionFileConvert;
import com.melsanor.vuebean.Vue3DController;

/**
 * SMViewer implementation of the 'Save As' function.
 * Adds extra parameters required by SMViewer for the
 * 2D and 3D converters.
 */
@SuppressWarnings("serial")
public class SMActionFileConvert extends VueActionFileConvert {

  /**
   * Key for loading the label of the menu item.
   */
  private static final String convertKey = "FILE_CONVERT";

  /**
   * Class constructor.
   */

  public SMActionFileConvert() {
    super(convertKey);
  }

  /**
   * Invokes PDM convert operation using the specified convert options.
   * @param options The convert operation options.
   */
  @Override
  protected void convert(ConvertOptions options) {
    if (options instanceof ConvertOptions2D) {
      ConvertOptions2D options2D = (ConvertOptions2D)options;

      //
      // Calculate the region of interest to export
      // for 2D output.
      //
      options2D.setInputRange(computeViewExtents(options2D));

      //
      // Calculate the entity modifiers have a
      // SMViewer specific entity parameter.
      //
      TreeModifier treeModifier = null;
      int[] ids = null;
      // Area 3 exports the selected entities; their IDs limit visibility in the tree modifier,
      // while area 0 treats the whole model.
      if (options2D.getArea() == 3) {
        VueEntity[] entities = getPerformer().getController().get3DController().getSelector().get();
        if (entities != null) {
          ids = new int[entities.length];
          for (int index = 0; index < entities.length; index++) {
            ids[index] = entities[index].getID();
          }
        }
      }
      treeModifier = createTreeModifier(options2D.getArea() == 0, ids);

      options2D.setTreeModifier(treeModifier);

      //
      // The range and modifiers are set, convert with area 1.
      //
      options2D.setArea(1);

      //
      // Ask the performer to convert
      //
      getPerformer().convert(options2D);
    }
    else {
      // Every option set that is not 2D is cast to ConvertOptions3D.
      ConvertOptions3D options3D = (ConvertOptions3D)options;

      //
      // Calculate the entity modifiers have a
      // SMViewer specific entity parameter.
      //
      TreeModifier treeModifier = createTreeModifier(true, options3D.getSelectedEntities());

      options3D.setTreeModifier(treeModifier);
      //
      // Ask the performer to convert
      //
      getPerformer().convert(options3D);
    }
  }

  /**
   * Creates a modifier for entity properties.
   */

  private TreeModifier createTreeModifier(boolean allEntities, int[] entityIDs) {
    // On a 2D page no tree modifier is produced and the converter receives null.
    if (!getPerformer().is3dPage())
      return null;

    Vue3DController controller = getPerformer().getController().get3DController();
    PAN_CtlPoint pt = new PAN_CtlPoint();
    PAN_CtlRange range = new PAN_CtlRange();

    //
    // Create an instance for the
    // user modifiable parameters
    //
    TreeModifier treeModifier = new TreeModifier();

    //
    // Set the pmi rendering text style setting
    //
    treeModifier.setPmiTextRenderingStyle(
        getPerformer().getProfile().getInteger("Options",
                                               "PmiTextRenderingStyle",
                                               0));

    //
    // Get all view parameters and modify the transform if needed.
    //
    VueCamera camera = controller.getCamera();
    treeModifier.setPerspectiveMode(camera.isPerspectiveView());
    treeModifier.setWalkthroughMode(camera.isWalkthrough());

    PAN_CtlPoint cameraPosition = camera.getCameraPosition(null);
    PAN_CtlPoint cameraTargetPosition = camera.getCameraTargetPosition(null);
    PAN_CtlPoint cameraUpDirection = camera.getCameraUpDirection(null);

    HMatrix cameraTransform = camera.getModelTransform(null);

    if (allEntities) {
      //
      // Set the model at the origin with the same orientation.
      //
      HMatrix entityTransform = controller.getVueEntity().getEntityTransform().getCompleteTransform(null);
      // The bounding box and its max extents share the same range object, reused as output.
      PAN_CtlRange extents = controller.getVueEntity().getEntityInfo().getBoundingBox(range).getMaxExtents(range);

      //
      // The extents are kept valid in the transform.
      // For the extents to match the model you have to transform them by the model transform first
      // even if you don't want to apply the transform.
      //
      PAN_CtlRange modelExtents = Vue3DUtil.transform(entityTransform,extents,null,extents);

      //
      // Check if we are in walkthrough mode
      //
      if (camera.isWalkthrough()) {
        //
        // In walkthrough mode:
        //
        // (1) position the camera at the origin (directly on the model) plus the difference
        // between the current camera position and its target, and apply the model transform.
        //
        // (2) keep the camera's target position
        //
        PAN_CtlPoint newExt = cameraTransform.transform(modelExtents.center(), null).scale(-1);
        cameraTransform = HMatrix.IDENTITY().translate(newExt, true).mult(cameraTransform);

        //
        // Get the difference between target position and current camera position
        PAN_CtlPoint diffPt = new PAN_CtlPoint(cameraTargetPosition).offset(cameraPosition).normalize();

        //
        // Set the camera target position
        cameraTargetPosition.setPoint(0,0,0);
        cameraPosition.setPoint(cameraTargetPosition);

        //
        // Back the camera up by the radius
        //
        cameraPosition.add(diffPt,-modelExtents.getRadius());
      }
      else {
        //
        // In fly mode :
        //
        // (1) align the model on the origin and align it's axis with the world axis
        //
        // (2) apply no model transform.
        //
        PAN_CtlPoint newExt = modelExtents.center(pt);
        // Fly mode replaces the entity transform with a pure translation, dropping rotation so the
        // model axes align with the world axes.
        newExt = cameraTransform.transform(newExt, newExt).scale(-1);
        entityTransform.loadIdentity();
        entityTransform.translate(newExt, true);
        cameraTransform = entityTransform.mult(cameraTransform);
      }
    }

    //
    // set the modified camera parameters
    //
    treeModifier.setModelTransform(cameraTransform);
    treeModifier.setCameraPosition(cameraPosition);
    treeModifier.setCameraTargetPosition(cameraTargetPosition);
    treeModifier.setCameraUpDirection(cameraUpDirection);

    //
    // Create the node modifiers from the viewer.
    //
    NodeModifier[] nodeModifiers = controller.getModifiers();

    //
    // By default we would have all entities visible but if
    // required we hide all those not in the list.
    //
    if ((entityIDs != null) && (entityIDs.length > 0)) {
      // Each modifier gets type 1 forced so its visibility is written even if it previously
      // carried none; only IDs in the list are shown again.
      for (int i = 0; i < nodeModifiers.length; i++) {
        //
        // Hide everything but force the visibility to be set.
        //
        nodeModifiers[i].addType(1);
        nodeModifiers[i].setVisibility(false);
        //
        // Turn back on what's in the list.
        //
        for (int j = 0; j < entityIDs.length; j++) {
          if (nodeModifiers[i].getID() == entityIDs[j])
            nodeModifiers[i].setVisibility(true);
        }
      }
    }
    treeModifier.setNodeModifiers(nodeModifiers);

    //
    // Apply the custom lighting to the model.
    //
    applyLighting(controller, treeModifier);

    return treeModifier;
  }

  /**
   * Applies the custom lighting, if there is any,
   * to the tree modifier.
   * @param controller the 3D controller of the VueBean.
   * @param treeModifier the tree modifier to which the lighting is applied.
   */
  private void applyLighting(Vue3DController controller, TreeModifier treeModifier) {
    VueLighting lighting = controller.getLighting();
    // three counts enabled lights in the first pass and is reused as the fill index in the second
    // pass.
    int maxSources = lighting.getMaxSources(),three = 0;
    for (int i = 0; i < maxSources; i++) {
      //
      // Find out how many lights are enabled.
      //
      if (lighting.isEnabled(i)) 
        three++;
    }
    if (three > 0) {
      //
      // Apply the custom lighting.
      //
      treeModifier.setIsLightSet(true);
      //
      // Ambient light is set.
      //
      treeModifier.setAmbientLight(lighting.getAmbientLight());
      //
      // Light positions.
      //
      PAN_CtlPoint[] positions = new PAN_CtlPoint[three];
      //
      // Light colors.
      //
      int[] colors = new int[three];
      //
      // Number of lights.
      //
      three =0;
      // Arrays are sized by the first count, so enabled states must not change between the two
      // loops.
      for (int i = 0; i < maxSources; i++) {
        //
        // Copy the enabled lights.
        //
        if (lighting.isEnabled(i)) {
          //
          // Copy the light points from the lighting. 
          //
          colors[three] = Util.jToWinRGB(lighting.getColor(i));
          positions[three] = lighting.getPosition(i, null);
          three++;
        }
      }
      treeModifier.setNumLightSources(three);
      treeModifier.setLightColors(colors);
      treeModifier.setLightPositions(positions);
    } else {
      //
      // Using default white light.
      //
      treeModifier.setIsLightSet(false);
    }
  }

  /**
   * Returns the extents of the area to convert, in view coordinates.
   */
  private PAN_CtlRange computeViewExtents(ConvertOptions2D options) {
    // The returned file info is not used.
    getPerformer().getFileInfo();
    Vue3DController controller = getPerformer().getController().get3DController();

    PAN_CtlRange range = null;

    //
    // Set the range parameter for the importer if
    // it is a cropped output.
    //
    if (options.getArea() == 1) {
      range = getPerformer().getController().getViewExtents();
    } else if (options.getArea() == 3) {

		//
		// The extents are kept valid in the transform.
		// For the extents to match the model you have to 
		// transform them by the model transform first
		// even if you don't want to apply the transform.
		//
		VueEntity[] entities = controller.getSelector().get();
		// Area 3 uses the bounding box of the selected entities, transformed into view
		// coordinates.
		range = new PAN_CtlRange(Vue3DUtil.getBoundingBox(entities));
		HMatrix modelTransform = controller.getCamera().getModelViewTransform(null);
		range = Vue3DUtil.transform(modelTransform,range,null,range);
	}
    else {

      //
      // Always get the extents as if the model's transform wasn't set.
      // The extents are always transformed with the model's view transform.
      //
      if (controller.getCamera().isWalkthrough()) {
        range = getPerformer().getController().getViewExtents();
      }
      else {
        range = controller.getModelExtents();

		//
		// The extents are kept valid in the transform.
		// For the extents to match the model you have to 
		// transform them by the model transform first
		// even if you don't want to apply the transform.
		//
		HMatrix modelTransform = controller.getCamera().getModelViewTransform(null);
		range = Vue3DUtil.transform(modelTransform,range,null,range);

		//
		// Get the model's view transform without applying the model transform to pivot
		// the extents around the origin.
		//
		modelTransform = controller.getCamera().getViewTransform(modelTransform);
		
		//
		// Move the range extents to the view transform;
		//
		range.moveTo(modelTransform.getTranslation(null));
      }
    }
    return range;
  }
}

package com.melsanor.jvue3d.gl;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryContext;

import java.awt.Color;
import java.awt.Rectangle;

import javax.media.opengl.GL;

/**
 * What the entity renderers need from the view they draw into: its colors and options, its
 * transforms and its textures.
 */
interface DrawContext {
	Color getBackgroundColor();

	/**
	 * @return the color of entities that have none
	 */
	Color getForegroundColor();

	Color getSectionEdgeColor();

	Color getSectionFillHatchColor();

	Color getSectionFillColor();

	/**
	 * @return the model color of the index, or null
	 */
	Color getGlobalColor(int index);

	/**
	 * @return true while the user moves the view with the mouse
	 */
	boolean isMouseActionActivated();

	int getDynamicDisplayMode();

	int getPmiTextRenderingStyle();

	boolean isPerspectiveView();

	double getCameraZoom();

	void setCameraZoom(double zoom);

	double getDefaultZoom();

	PAN_CtlPoint getViewDirection();

	/**
	 * @return the model units per pixel
	 */
	double getWorldScale();

	/**
	 * @return true if line styles are drawn
	 */
	boolean getLineStyle();

	HMatrix getModelViewTransform(HMatrix result);

	PAN_CtlRange getClipVolume(PAN_CtlRange result);

	/**
	 * @return the viewport of the view in pixels
	 */
	Rectangle getClientBounds(Rectangle result);

	/**
	 * @return the transform of the entity being drawn
	 */
	HMatrix getEntityTransform();

	/**
	 * Maps model coordinates to pixels of the client bounds; clientToWorld maps back.
	 */
	PAN_CtlPoint worldToClient(PAN_CtlPoint src, PAN_CtlPoint dst);

	PAN_CtlPoint clientToWorld(PAN_CtlPoint src, PAN_CtlPoint dst);

	GeometryContext getGeometryContext();

	/**
	 * @return true if PMI text is drawn as bitmaps
	 */
	boolean isTextBitmapRendering();

	/**
	 * Loads the image resource as a texture.
	 *
	 * @return the texture id, -1 if the image cannot be loaded
	 */
	int loadTexture(GL gl, String name);

	/**
	 * @return the texture id of the image, 0 if not loaded
	 */
	int getTextureId(String name);

	int getHighestTextureId();

	void setHighestTextureId(int highestTextureID);

	/**
	 * Takes the GL because texture names live in a GL context. A failed loadTexture gives -1,
	 * while getTextureId reports 0 for any name not loaded.
	 */
	void deleteTexture(GL gl, String name);

	/**
	 * The coordinate system the triads follow when isManipulatorAlignedWithUCS is true.
	 */
	CoordinateSystem getActiveCoordinateSystem();

	/**
	 * @return true if the triads are aligned with the active coordinate system
	 */
	boolean isManipulatorAlignedWithUCS();

	/**
	 * Sets the lights of the view again after an entity changed the lighting state.
	 */
	void refreshLighting(GL gl);
}

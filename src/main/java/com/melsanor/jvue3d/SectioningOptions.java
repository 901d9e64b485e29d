/*
 * Declares the settings for sectioning a 3D view: the entities to section, an on/off switch, a
 * cutting plane given by an origin point and a normal, and paired getters and setters for what is
 * drawn around the cut.
 */
package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A section plane and how the sectioned entities are shown.
 */
public interface SectioningOptions {
	public VueEntity[] getEntities();

	public void enable(boolean enabled);

	public boolean isEnabled();

	public PAN_CtlPoint getPlaneOrigin(PAN_CtlPoint result);

	public void setPlaneOrigin(PAN_CtlPoint origin);

	/**
	 * The plane's origin and normal have separate setters, so moving and turning the plane takes
	 * two calls.
	 */
	public PAN_CtlPoint getPlaneNormal(PAN_CtlPoint result);

	public void setPlaneNormal(PAN_CtlPoint normal);

	public boolean getOptionShowFront();

	public void setOptionShowFront(boolean show);

	public boolean getOptionShowBack();

	public void setOptionShowBack(boolean show);

	public boolean getOptionShowEdges();

	public void setOptionShowEdges(boolean show);

	public boolean getOptionCreateSection();

	public void setOptionCreateSection(boolean create);

	public boolean getOptionShowPlane();

	public void setOptionShowPlane(boolean show);

	public boolean getOptionShowShadedSection();

	public void setOptionShowShadedSection(boolean show);
}

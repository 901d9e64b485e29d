package com.bc.amviewxbeans;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.vuebean.VueBean;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A viewer bean showing page 1 of a raster file whose world coordinates are its client
 * coordinates, with no server behind it. What it paints goes to {@link #screen}.
 */
class PageView extends VueBean {

	/**
	 * Everything painted through getGraphics lands here, and the tests read pixels from it.
	 */
	final BufferedImage screen;

	PageView(int width, int height) {
		setBounds(0, 0, width, height);
		screen = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	@Override
	public Graphics getGraphics() {
		// BufferedImage gives a new Graphics on each call, so a caller disposing it does not
		// affect later painting.
		return screen.createGraphics();
	}

	@Override
	public int getPage() {
		return 1;
	}

	@Override
	public int getFileType() {
		return 1;
	}

	@Override
	public PAN_CtlFileInfo getFileInfo() {
		PAN_CtlFileInfo info = new PAN_CtlFileInfo();
		info.setType(1);
		return info;
	}

	@Override
	public PAN_CtlRange getViewExtents() {
		// The extents equal the component size, which matches the empty coordinate conversions
		// below.
		return new PAN_CtlRange(0, 0, 0, getWidth(), getHeight(), 0);
	}

	@Override
	public RenderOptions getRenderOptions() {
		return new RenderOptions();
	}

	/** The page is empty: the background the caller filled stays. */
	@Override
	public boolean renderOntoGraphics(Graphics g, RenderOptions options) {
		return true;
	}

	/**
	 * Both conversions leave the point unchanged, so world and client coordinates coincide.
	 */
	@Override
	public void worldToClient(PAN_CtlPoint point) {
	}

	@Override
	public void clientToWorld(PAN_CtlPoint point) {
	}
}

package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.WritableRaster;

/**
 * This class holds one image tile of a TileGrid. A tile renders its own
 * image, either directly or on a scheduled job.
 */

class ImageTile {

	/**
	 * This is null after recycle(); methods that dereference it must not be called on a recycled
	 * tile.
	 */
	private TileGrid manager = null;
	private int tileX;
	private int tileY;
	private Image image = null;
	// 0: no rendition, 1: pending, 2: partially rendered, 3: rendered
	private int state = 0;
	private Job job = null;
	/**
	 * Holds the value renderer.draw returned when interrupted; renderToImage passes it back
	 * through the options so drawing resumes there.
	 */
	private int displayListIndex = 0;
	private int overlayIndex = -1;
	private boolean visible = true;
	private boolean backgroundFilled = false;	
	
	/**
	 * Guards state, job and scheduling. renderLock is separate and is handed to renderers so pixel
	 * writes serialize without blocking state queries.
	 */
	private final Object imageLock = new Object();
	private final Object renderLock = new Object();
	
	/**
	 * The renderer version at the last scheduling; -1 means never scheduled, and reset() clears
	 * it.
	 */
	private long lastVersion = -1;

	/**
	 * Allocates an image tile based on the given parameters.
	 */
	ImageTile(TileGrid manager, int tileX, int tileY, Image image) {
		if (manager == null) {
			throw new IllegalArgumentException("Null image !!");
		}
		if (image == null) {
			throw new IllegalArgumentException("Null image !!");
		}
		this.manager = manager;
		this.tileX = tileX;
		this.tileY = tileY;
		this.image = image;
	}

	/**
	 * This method returns a lock for the Java Image.
	 * 
	 */
	public final Object getImageLock() {
		return imageLock;
	}
	
	/**
	 * This method returns a lock for the rendering.
	 * 
	 */
	public final Object getRenderLock() {
		return renderLock;
	}
	
	/**
	 * This method checks whether this tile has the given tile indices.
	 * 
	 */
	public final boolean matchesTile(int ix, int iy) {
		return ix == tileX && iy == tileY;
	}

	/**
	 * This method gets the Java Image.
	 * 
	 */
	public final Image getImage() {
		return image;
	}	

	/**
	 * This method gets the X tile index.
	 * 
	 */
	public final int getTileX() {
		return tileX;
	}

	/**
	 * This method gets the Y tile index.
	 * 
	 */
	public final int getTileY() {
		return tileY;
	}

	/**
	 * This method verifies whether this tile intersects a given region.
	 * 
	 */
	public final boolean intersects(PAN_CtlRange region) {
		Rect tileRect = manager.toTileRect(region);
		return (tileX >= tileRect.left && tileX <= tileRect.right
				&& tileY >= tileRect.top && tileY <= tileRect.bottom);
	}

	/**
	 * This method sets the display status of the image.
	 * 
	 */
	public final void setVisible(boolean visible) {		
		this.visible = visible;		
	}

	/**
	 * This method tells the display status of the image.
	 * 
	 */
	public final boolean isVisible() {
		return this.visible;
	}

	/**
	 * This method returns the renderer job group.
	 * 
	 */
	public final JobGroup getJobGroup() {
		synchronized (getImageLock()) {
			return manager.getRenderer().getRenderGroup();
		}
	}

	/**
	 * This method sets the state of the tile.
	 * 
	 */
	private final void setState(int mState) {
		synchronized (getImageLock()) {
			state = mState;
		}
	}

	/**
	 * This method gets the state of the tile.
	 * 
	 */
	public final int getState() {
		synchronized (getImageLock()) {
			return state;
		}
	}
	
	/**
	 * This method marks the tile as rendering in progress.
	 *
	 */
	public final void markRendering() {
		setState(1);
	}

	/**
	 * This method resets the state of the tile.
	 * 
	 */
	public final void reset() {		
		// Clears the resume point and version as well, so the next schedule starts a full
		// rendition.
		setState(0);
		displayListIndex = 0;
		overlayIndex = -1;		
		lastVersion = -1;
	}

	/**
	 * This method determines whether the tile is being rendered.
	 * 
	 */
	public final boolean isRendering() {
		synchronized (getImageLock()) {
			return (image != null) && (getState() == 1)
					&& (job != null) && !job.isCompleted();
		}
	}

	/**
	 * This method determines whether the tile was already rendered.
	 * 
	 */
	public final boolean isRendered() {
		synchronized (getImageLock()) {
			return (image != null) && (state == 3);
		}
	}

	/**
	 * This method cancels a scheduled job.
	 * 
	 */
	public final void cancelJob() {
		synchronized (getImageLock()) {
			if (job != null) {
				job.cancel();
				job = null;
				// The tile is reset only when a job existed; a tile with no job keeps its state.
				reset();
			}
		}
	}

	/**
	 * This method returns this image tile back to the pool.
	 * 
	 */
	public final void recycle() {
		synchronized (getImageLock()) {
			// cancelJob clears job first, so recycleImage always receives null here.
			cancelJob();
			if (image != null) {
				Messages.debugMsg(210,"Recycling image");
				manager.getRenderer().cacheImage(image, job);				
			}
			reset();
			// The tile cannot be used after this; manager and image are both null.
			manager = null;
			image = null;
		}
	}

	/**
	 * This method fills the background of the image tile with the background
	 * color.
	 * 
	 */
	private void fillBackground(RenderOptions options) {

		if (image == null || options == null) {
			return;
		}
		
		Graphics g = null;
		try {
			if (options.isTransparent()) 
			{
				// The background is filled at most once per tile; the flag is never cleared,
				// including by reset().
				if (backgroundFilled)
					return;
				
				if (image instanceof BufferedImage) {		
					synchronized(getRenderLock())
					{
						BufferedImage bi = (BufferedImage) image;										
						// Each pixel's alpha is set to zero across the full tile size from the
						// grid, making the tile fully transparent.
						WritableRaster raster = bi.getAlphaRaster();			
						int rgb[] = new int[1];		
						int h = manager.getTileHeight();
					
						for (int y=0; y<h; y++) {
							int w = manager.getTileWidth();						
							for (int x=0; x<w; x++) {														 
								raster.setPixel(x, y, rgb);
							}
						}
					}
					
					backgroundFilled = true;
				}		
			}
			else if (!backgroundFilled){
				g = image.getGraphics();			
				Rectangle r = options.getDestination().toRectangle();							
				if (!backgroundFilled) {
					if (options.fillBackground()) {
						synchronized(getRenderLock())						
						{
							g.setColor(options.getBackgroundColor());
							g.fillRect(0, 0, r.width, r.height);
						}
						backgroundFilled = true;
					}					
				}        				 			
			}
		} catch (Exception e) {
			// Fill failures are only logged, so rendering continues.
			Messages.debugMsg("Failed to fill backgorund", e);
		} finally {			
			if (g != null)
				g.dispose();
		}
	}

	/**
	 * This method draws the Image in the given display environment.
	 * 
	 */
	public final void render(TileRenderer renderer, RenderOptions options) {

		// Copied so that options set during rendering (image, lock, indices) do not leak back to
		// the caller.
		RenderOptions newOptions = new RenderOptions(options);

		if (newOptions.isThreaded()) {
			scheduleRender(renderer, newOptions);
		} else {
			renderToImage(renderer, newOptions);
		}
	}

	/**
	 * This method draws itself in a given display environment.
	 * 
	 */
	private void renderToImage(TileRenderer renderer, RenderOptions options) {

		Graphics g = null;

		try {
			if (image == null || options == null) {
				return;
			}

			Rectangle r = options.getDestination().toRectangle();
			g = image.getGraphics();
			
				// The render lock is passed in the options so renderers can serialize image writes
				// with background fills.
				options.setImageLock(getRenderLock());
				options.setImage(image);
				
				g.setClip(0, 0, r.width, r.height);
				markRendering();
				options.setDisplayListIndex(displayListIndex);
				options.setOverlayIndex(overlayIndex);
				
				if (displayListIndex > 0) {
					Messages.debugMsg(210,"Resuming rendering from DL: " + displayListIndex);
				}

				// Negative means interrupted, zero means nothing drawn, and a positive value
				// becomes the tile state (1 partial, 3 complete).
				int result = renderer.draw(g, options);
				if (result == TileRenderer.RESULT_NONE) {
					reset();					
					Messages.debugMsg(210,"Tile [" + tileX + ", "
							+ tileY + "] STATE SET TO NO_RENDITION");
				} else if (result < 0) {
					// Render has been interrupted, number returned is the last
					// item attempted to be drawn
					displayListIndex = result;
					overlayIndex = options.getOverlayIndex();
					Messages.debugMsg(210,"Stopped rendering at DL: "
							+ displayListIndex);
					setState(1);
				} else {
					// Everything is rendered.
					displayListIndex = 0;
					overlayIndex = -1;					
					setState(result);		
				}						
		} catch (Exception e) {
			Messages.debugMsg("image rendition error", e);
			reset();
		} finally {
			if (g != null) {
				g.dispose();
				g = null;
			}
		}
	}

	/**
	 * This method forces the RenderComponent to be updated.
	 * 
	 */
	private void updateImage(RenderOptions options) {

		if (options.getComponent() == null || !isVisible())
			return;

		int state = getState();
		if (state > 0 && manager != null) {
			Messages.debugMsg(210,"Updating tile");
			// A complete tile reports ALLBITS; a partial or pending tile reports FRAMEBITS so the
			// component repaints again later.
			int flags = (state == 3) ? ImageObserver.ALLBITS
					: ImageObserver.FRAMEBITS;
			options.getComponent().imageUpdate(image, flags, 0, 0,
					manager.getTileWidth(), manager.getTileHeight());
		}

	}

	/**
	 * This method schedules the drawing of the image in a given display
	 * environment.
	 * 
	 */
	private void scheduleRender(final TileRenderer renderer,
			final RenderOptions options) {

		synchronized (getImageLock()) {
			// Partial (2) or complete (3) tiles are not rescheduled; an interrupted tile (state 1)
			// can be.
			if (this.getState() >= 2) {
				Messages.debugMsg(10,"Tile [" + tileX + ", " + tileY
						+ "] is already rendered");
				return;
			}

			if (this.job != null) {
				Messages.debugMsg(10,"Tile [" + tileX + ", " + tileY
						+ "] has a pending rendition.");
				return;
			}
			
			// Abort if we were already rendered.
			long version = manager.getRenderer().getVersion();
			// The same renderer version is never scheduled twice, even if the previous job was
			// cancelled; reset() clears lastVersion to allow it.
			if (version == lastVersion) {
				Messages.debugMsg(10,"Tile [" + tileX + ", " + tileY
						+ "] is already updated");
				return;
			}
			lastVersion = version;			

			// Create a new render options.
			final RenderOptions renderOptions = new RenderOptions(options);
			final TileRenderer rendererCopy = renderer;
			
			// Fill the background at the main-thread level.
			fillBackground(renderOptions);

			// Create a job and schedule it.
			this.job = new Job("ImageTile[" + getTileX() + "," + getTileY()
					+ "]") {
				@Override
				public void doWork() {
					try {
						renderToImage(rendererCopy, renderOptions);
						synchronized (getImageLock()) {
							// job is cleared before updateImage, so an update can schedule a new
							// rendition for this tile.
							job = null;
						}						
						updateImage(renderOptions);
					} catch (Throwable t) {
						synchronized (getImageLock()) {
							job = null;
						}
						Messages.debugMsg("renderToImage exited", t);
						// reset() runs outside the image lock here.
						reset();
					}
				}
			};
			getJobGroup().add(job);
		}
	}

	/**
	 * This method returns a string description of the image tile.
	 * 
	 */
	@Override
	public String toString() {
		synchronized (getImageLock()) {
			return "ImageTile[" + tileX + "," + tileY + "] image = " + image
					+ ", " + state;
		}
	}
}

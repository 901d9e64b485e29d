package com.melsanor.view;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;

import java.awt.Dimension;
import java.awt.Image;
import java.util.Vector;

/**
 * Grid of image tiles for one level of detail.
 * 
 */
class TileGrid {
	/**
	 * Parameters for the grid.
	 */
	private double originX, originY, rangeWidth, rangeHeight;
	private int tileWidth, tileHeight;
	private double scale = 1.0;
	private int level = -1;
	private Vector tiles = new Vector();
	private final Object tilesLock = new Object();
	/**
	 * Renderer instance for creating / renewing images.
	 */
	private TileRenderer2 renderer;
	private final Object rendererLock = new Object();

	/**
	 * Construct a new tile grid.
	 * 
	 * @param scale
	 *            Scale of the page which this image represents.
	 * @param level
	 *            Level of detail provided by this tile level.
	 * @param range
	 *            Range of a single tile.
	 * @param tileSize
	 *            Size of the tiles.
	 * @param renderer
	 *            Renderer providing the tile images; must not be null.
	 */
	TileGrid(double scale, int level, PAN_CtlRange range, Dimension tileSize, TileRenderer2 renderer) {
		if (renderer == null)
			throw new IllegalArgumentException("Renderer has to be non null!!");

		this.scale = scale;
		this.level = level;
		tileWidth = tileSize.width;
		tileHeight = tileSize.height;
		originX = range.min.x;
		originY = range.min.y;
		rangeWidth = range.max.x - range.min.x;
		rangeHeight = range.max.y - range.min.y;
		this.renderer = renderer;
	}

	/**
	 * Get the lock object for tiles object.
	 * 
	 * @return Lock object
	 */
	private final Object getTilesLock() {
		return tilesLock;
	}

	/**
	 * Gets the lock for Renderer.
	 * 
	 * @return Lock object
	 */
	private final Object getRendererLock() {
		return rendererLock;
	}

	/**
	 * Gets the renderer for this tiled level.
	 * 
	 * @return Renderer for this tiled level
	 */
	protected final TileRenderer2 getRenderer() {
		synchronized (getRendererLock()) {
			return renderer;
		}
	}

	/**
	 * Interrupt all rendering threads.
	 */
	void stopAll() {
		synchronized (getTilesLock()) {
			if (tiles != null) {
				for (int ix = 0; ix < tiles.size(); ix++) {
					((ImageTile) tiles.elementAt(ix)).cancelJob();
				}
			}
		}
	}

	/**
	 * Interrupt all those threads that render outside the given range.
	 * 
	 * @param plRange
	 *            Range of the rendering area.
	 */
	void interruptOutside(PAN_CtlRange plRange) {
		synchronized (getTilesLock()) {
			if (tiles != null) {
				for (int ix = 0; ix < tiles.size(); ix++) {
					ImageTile tile = (ImageTile) tiles.elementAt(ix);
					if ((!tile.intersects(plRange)) && tile.isRendering()) {
						Messages.debugMsg(220, "Interrupting tile: " + tile);
						tile.cancelJob();
					}
				}
			}
		}
	}

	/**
	 * Removes all tiles & image data from the renderer.
	 */
	void disposeTiles() {
		synchronized (getTilesLock()) {
			if (tiles != null) {
				for (int ix = 0; ix < tiles.size(); ix++) {
					((ImageTile) tiles.elementAt(ix)).recycle();
				}
				tiles.removeAllElements();
			}
			// After this the grid is unusable. Tile queries return null, 0 or -1, and requestTile
			// fails because the renderer is null.
			tiles = null;

			synchronized (getRendererLock()) {
				renderer = null;
			}
		}
	}

	/**
	 * Reset tile rendering state for all tiles. This is usually done after a major change (such as refresh) when tiling parameters have
	 * been changed.
	 */
	void startTiles() {
		synchronized (getTilesLock()) {
			if (tiles == null) {
				Messages.debugMsg(30, "No tiles!!");
				return;
			}
			for (int pix = 0; pix < tiles.size(); pix++) {
				ImageTile tile = (ImageTile) tiles.elementAt(pix);
				tile.reset();
			}
		}
	}

	/**
	 * Gets the number of tiles in this grid tiles.
	 * 
	 * @return Tile count.
	 */
	public int getTileCount() {
		synchronized (getTilesLock()) {
			if (tiles == null)
				return 0;
			return tiles.size();
		}
	}

	/**
	 * Get the width of the tile.
	 * 
	 * @return Tile width.
	 */
	public int getTileWidth() {
		return tileWidth;
	}

	/**
	 * Get the height of the tiles.
	 * 
	 * @return Tile height.
	 */
	public int getTileHeight() {
		return tileHeight;
	}

	/**
	 * Gets the scale.
	 * 
	 * @return Scale
	 */
	double getScale() {
		return scale;
	}

	/**
	 * Set the scale.
	 * 
	 * @param scale
	 *            Scale
	 */
	void setScale(double scale) {
		this.scale = scale;
	}

	/**
	 * Get the level of detail for this tile grid.
	 * 
	 * @return Level
	 */
	int getLevel() {
		return level;
	}

	/**
	 * Creates the tile with the given index and stores it in the tile list.
	 * 
	 * @param tileX
	 *            Tile grid x index.
	 * @param tileY
	 *            Tile grid y index.
	 * @param image
	 *            Image for this tile.
	 * @param visible
	 *            true if the tile is visible else false.
	 */
	private final ImageTile createTile(int tileX, int tileY, Image image, boolean visible) {
		synchronized (getTilesLock()) {
			if (tiles == null)
				return null;

			ImageTile tile = new ImageTile(this, tileX, tileY, image);
			tile.setVisible(visible);
			tiles.addElement(tile);
			return tile;
		}
	}

	/**
	 * Recycle the tile for the given tile index. If there is no tile existing with the given tile index then nothing is done.
	 * 
	 * @param tileX
	 *            Tile X in tile grid.
	 * @param tileY
	 *            Tile y in tile grid.
	 */
	void removeTileAt(int tileX, int tileY) {
		synchronized (getTilesLock()) {
			if (tiles == null)
				return;

			for (int ix = 0; ix < tiles.size(); ix++) {
				ImageTile tile = (ImageTile) tiles.elementAt(ix);
				if (tile.matchesTile(tileX, tileY)) {
					removeTile(tile);
					break;
				}
			}
		}
	}

	/**
	 * Recycles the image and removes it from the tile list.
	 * 
	 * @param tile
	 *            Tile
	 */
	private final void removeTile(ImageTile tile) {
		synchronized (getTilesLock()) {
			if (tiles == null)
				return;

			tiles.removeElement(tile);
			tile.recycle();
		}
	}

	/**
	 * Gets the tile for the given tile x and y indices.
	 * 
	 * @return ImageTile tile with the given tile index. Returns null if no tile is found.
	 */
	ImageTile findTile(int tileX, int tileY) {
		synchronized (getTilesLock()) {
			if (tiles == null)
				return null;

			for (int tix = 0; tix < tiles.size(); tix++) {
				ImageTile tile = (ImageTile) tiles.elementAt(tix);
				if (tile.matchesTile(tileX, tileY)) {
					return tile;
				}
			}
			return null;
		}
	}

	/**
	 * Gets the state of the tile for the given tile x and y indices. Returns 0, if no tile is found.
	 * 
	 * @return Tile state.
	 */
	int getTileState(int tileX, int tileY) {
		synchronized (getTilesLock()) {
			// findTile takes the same lock again; Java monitors are reentrant, so nested locking
			// does not deadlock.
			ImageTile tile = findTile(tileX, tileY);
			if (tile != null)
				return tile.getState();
			return 0;
		}
	}

	/**
	 * Check if the tile with the given x and y indices is loaded. If the tile with the given index is not found, then returns false.
	 *
	 * @param tileX
	 *            Tile x in tile grid.
	 * @param tileY
	 *            Tile y in tile grid.
	 * @return true If tile is loaded else false.
	 *
	 */
	boolean isTileLoaded(int tileX, int tileY) {
		synchronized (getTilesLock()) {
			ImageTile tile = findTile(tileX, tileY);
			if (tile != null) {
				return tile.isRendered();
			}
			return false;
		}
	}

	/**
	 * Check if the tile with the given x and y indices is busy rendering. If the tile with the given index is not found, then returns
	 * false.
	 *
	 * @param tileX
	 *            Tile x in tile grid.
	 * @param tileY
	 *            Tile y in tile grid.
	 * @return true If tile is busy else false.
	 *
	 */
	boolean isTileActive(int tileX, int tileY) {
		synchronized (getTilesLock()) {
			ImageTile tile = findTile(tileX, tileY);
			if (tile != null) {
				return tile.isRendering();
			}
			return false;
		}
	}

	/**
	 * Gets the tile for the given tile indices.
	 * 
	 * @return ImageTile the tile, or null if there is none.
	 */
	ImageTile getTile(RenderOptions options, int tileX, int tileY) {
		synchronized (getTilesLock()) {
			return findTile(tileX, tileY);
		}
	}

	/**
	 * Request for a image tile. It creates the tile if needed and renders it unless it is already loading or loaded.
	 * 
	 * @param tileRenderer
	 *            Tile renderer.
	 * @param options
	 *            Render options.
	 * @param tileX
	 *            X index.
	 * @param tileY
	 *            Y index.
	 * @param prefetched
	 *            Visibility flag given to a newly created tile.
	 * @return true if the image tile is available, else false.
	 */
	boolean requestTile(TileRenderer tileRenderer, RenderOptions options, int tileX, int tileY, boolean prefetched) throws InterruptedException {
		ImageTile tile = null;
		// This throws NullPointerException after disposeTiles has cleared the renderer.
		TileRenderer2 tileRenderer2 = getRenderer();
		tileRenderer2.addBlankImage(getTileWidth(), getTileHeight());

		synchronized (getTilesLock()) {
			tile = findTile(tileX, tileY);
			if (tile != null) {
				// A tile with state 2 or higher counts as available and is not rendered again.
				if (tile.getState() >= 2) {
					return true;
				}
			} else if (tile == null) {
				Messages.debugMsg(30, "New tile [" + tileX + ", " + tileY + "] size = " + tileWidth + "x" + tileHeight);

				Image image = tileRenderer2.obtainImage(getTileWidth(), getTileHeight());
				if (image == null) {
					return false;
				}

				tile = createTile(tileX, tileY, image, prefetched);
				// If the grid was disposed while the image was being obtained, the image is
				// returned to the renderer's cache instead of being lost.
				if (tile == null && image != null)
					tileRenderer2.cacheImage(image, null);
			}
			if (tile == null)
				return false;
		}

		// render the tile and wait for the rendering to complete (or
		// interrupt happens)
		renderTile(tileRenderer, options, tile);

		return tile.getImage() != null;
	}

	/**
	 * Loads the given tile to an image buffer. It must already exist.
	 * 
	 * @param tileRenderer
	 *            Tile renderer.
	 * @param options
	 *            Render options.
	 * @param tileX
	 *            X index.
	 * @param tileY
	 *            Y index.
	 */
	public void loadTile(TileRenderer tileRenderer, RenderOptions options, int tileX, int tileY) throws InterruptedException {
		ImageTile tile = findTile(tileX, tileY);
		if (tile != null)
			renderTile(tileRenderer, options, tile);
		else
			Messages.debugMsg("Tile " + tileX + ", " + tileY + " not yet created.");
	}

	/**
	 * Render the given tile on the given buffer.
	 * 
	 * @param tileRenderer
	 *            Tile renderer.
	 * @param options
	 *            Render options.
	 * @param tile
	 *            Image tile
	 */
	public void renderTile(TileRenderer tileRenderer, RenderOptions options, ImageTile tile) throws InterruptedException {
		options = new RenderOptions(options);
		PAN_CtlRange tileRange = getTileRange(tile);
		Dimension destination = new Dimension(tileWidth, tileHeight);

		options.setSource(tileRange);
		options.setDestination(destination);

		tile.render(tileRenderer, options);
		Messages.debugMsg(30, "[" + tile + "] loaded, size: " + getTileCount());
		return;
	}

	/**
	 * Gets the number of pending tiles.
	 * 
	 * @return Pending tile count.
	 */
	int getTileCountPending() {
		synchronized (getTilesLock()) {
			if (tiles == null)
				return -1;

			int pending = 0;
			for (int ix = 0; ix < tiles.size(); ix++) {
				if (!((ImageTile) tiles.elementAt(ix)).isRendered()) {
					pending++;
				}
			}
			return pending;
		}
	}

	/**
	 * Gets the view range for this tile computed from the given level scale.
	 * 
	 * @param tile
	 *            Image tile.
	 * @return Page Range of this tile.
	 */
	PAN_CtlRange getTileRange(ImageTile tile) {
		return computeRange(tile.getTileX(), tile.getTileY());
	}

	/**
	 * Computes the view range for the tile.
	 * 
	 * @param tileX
	 *            Tile x in tile grid.
	 * @param tileY
	 *            Tile y in tile grid.
	 * @return PAN_CtlRange Range for this tile.
	 */
	PAN_CtlRange computeRange(int tileX, int tileY) {
		// The grid is unbounded: negative or large indices extrapolate from the origin. E.g.
		// origin 10, width 100, tileX 2 gives 210..310.
		double originX = this.originX + tileX * rangeWidth;
		double originY = this.originY + tileY * rangeHeight;
		return new PAN_CtlRange(originX, originY, originX + rangeWidth, originY + rangeHeight);
	}

	/**
	 * Gets the tile grid rectangle that will be occupied by the given range. Adjusted for floating error.
	 * 
	 * @param range
	 *            Page range.
	 * @return Rect
	 */
	Rect toTileRect(PAN_CtlRange range) {
		// The epsilon keeps a range edge that lies exactly on a tile boundary from spilling into
		// the neighbouring tile. E.g. with origin 0 and width 100, the range 0..200 maps to
		// columns 0..1, not 0..2.
		return new Rect((int) Math.floor((range.min.x - originX) / rangeWidth + 1e-12), (int) Math.floor((range.min.y - originY) / rangeHeight + 1e-12),
				(int) Math.floor((range.max.x - originX) / rangeWidth - 1e-12), (int) Math.floor((range.max.y - originY) / rangeHeight - 1e-12));
	}

	/**
	 * Discards all tiles outside the given range.
	 * 
	 * @param bounds
	 *            Tile grid bounds. If null, the all tiles are recycled.
	 * @param prefetched
	 *            forces the op even if we have not exceeded tile thresholds
	 * @return false if all tiles were examined, true otherwise.
	 */
	boolean discardTilesOutside(Rect bounds, boolean prefetched) {
		// nothing to do unless memory is low or discarding is forced
		if (!isLowMemory() && !prefetched)
			return true;

		synchronized (getTilesLock()) {
			if (tiles == null)
				return false;

			for (int ix = 0; ix < tiles.size(); ix++) {
				ImageTile tile = (ImageTile) tiles.elementAt(ix);

				// remove the tile if it lies outside the bounds
				if (bounds == null || tile.getTileX() < bounds.left || tile.getTileX() > bounds.right || tile.getTileY() < bounds.top
						|| tile.getTileY() > bounds.bottom) {
					// ix is decremented after removal so the element shifted into this slot is not
					// skipped.
					tiles.removeElementAt(ix);
					tile.recycle();
					ix--;
					Messages.debugMsg(10, "Discarded extra tile [" + tile.getTileX() + ", " + tile.getTileY());
				}
				// Images are flushed after every examined tile, so the memory check below sees the
				// effect of each discard.
				getRenderer().flushImages(-1, -1);

				// stop once memory is no longer low, unless forced
				if (!prefetched && !isLowMemory())
					return true;
			}
			getRenderer().flushImages(-1, -1);
			return false;
		}
	}

	/**
	 * Check if available memory is not sufficient to construct tiles for this level.
	 * 
	 * @return true when capacity is low, else false.
	 */
	boolean isLowMemory() {
		// Memory counts as low when less than 15 units per tile pixel remain, or when the renderer
		// holds more tiles than MemoryDisplaySettings.tiles allows. E.g. a 256x256 tile needs
		// 983040 available.
		return ((MemoryDisplaySettings.getAvailableMemory() < 15 * getTileWidth() * getTileHeight()) || (getRenderer()
				.getTileCount() > MemoryDisplaySettings.tiles));
	}

	/**
	 * Gets the memory used by this tile level.
	 * 
	 * @return Memory Usage.
	 */
	long getMemoryUsage() {
		// The product is computed in int before it is widened to long. Each tile that holds an
		// image counts one width*height unit.
		long tileSize = tileWidth * tileHeight;
		long memoryUsage = 0;
		synchronized (getTilesLock()) {
			if (tiles == null)
				return 0;
			for (int ix = 0; ix < tiles.size(); ix++) {
				if (((ImageTile) tiles.elementAt(ix)).getImage() != null)
					memoryUsage += tileSize;
			}
		}
		return memoryUsage;
	}
}

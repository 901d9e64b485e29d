package com.melsanor.cmf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.util.IntSequence;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

/**
 * Interface to be implemented by the objects that hold the display
 * list of the model.
 *
 */
public interface DisplayList
{
	/**
	 * Applies the given options to the display list. The methods below take the options in use for
	 * the call, may throw IOException when model data cannot be read, and throw
	 * InterruptedException when rendering is stopped.
	 */
	public abstract void applyOptions(DisplayOptions options);

	/** Checks the model against the supplied display options. */
	public abstract boolean isIncluded(DisplayOptions options)
		throws IOException, InterruptedException;

	/** Renders the model contents into the supplied graphics context.	 */
	public abstract int draw(CGraphics2D g2, DisplayOptions options)
		throws IOException, InterruptedException;

	/** Returns an array of all item hits at a specified model position. */
	public abstract Pan2DHitInfo[] hitTest(PAN_Snap snap, DisplayOptions options)
		throws IOException, InterruptedException;
	
	/**
	 * Filters the results of the hit test so only one entity (if possible)
	 * gets picked.
	 */
    public abstract Pan2DHitInfo[] hitTestFiltered(PAN_Snap snap, DisplayOptions options, boolean selFlag)
            throws IOException, InterruptedException;

	/** Returns the bounding rectangle of the model being rendered with active transformations. */
	public abstract PAN_Rectangle computeBounds(DisplayOptions options,
			int key, PAN_Rectangle retval) throws IOException, InterruptedException;

	/** Returns the array of range records for specified locations.	 */
	public abstract PAN_CtlRange[] getRanges(int[] positions,
			DisplayOptions options) throws IOException, InterruptedException;

	/** Returns the index of an item at a specific location in the display list */
	public abstract int indexAt(int position, DisplayOptions options)
			throws IOException, InterruptedException;

	/** Returns a partially calculated display list statistics or <NULL> if there is none. */
	public abstract IntSequence getStatistics();

	/** Returns the measure for an item within the display list.*/
	public abstract double measure(int[] positions, DisplayOptions options)
			throws IOException, InterruptedException;

	/** Returns an array of descriptions for all entities in the DisplayList. */
	public abstract String[] describe(DisplayOptions options)
			throws IOException, InterruptedException;

	/** Searches for first item matching the recognition flags.	 */
	public abstract PAN_CtlSearchInfo search(DisplayOptions options,
			PAN_CtlSearchInfo info) throws IOException, InterruptedException;

	/** Returns the range of text labels. */
	public abstract PAN_CtlRange getRange(DisplayOptions options)
			throws IOException, InterruptedException;

	/** Enumerates labels starting with a specific index.	 */
	public abstract Enumeration enumerate(DisplayOptions options,
			int startIndex) throws IOException, InterruptedException;

	/** Calculates minimum distance between two entities.*/
	public abstract Vec2DMinimumDistance minimumDistance(DisplayOptions options,
			SnapResult snapResult, int index1, int index2)
			throws IOException, InterruptedException;

	/** Resets the state of the model.*/
	public abstract void reset();

	/**
	 * Collects all entities matching a search criteria.
	 */
	public abstract void collectMatches(DisplayOptions options,
			PAN_CtlSearchInfo info, List list) throws IOException, InterruptedException;

} // Interface DisplayList end

package com.melsanor.jvue3d.strategy;

import com.melsanor.geom3d.ElementStore;
import com.melsanor.geom3d.GeomSurface;

/**
 * The filter shrinks node priority levels so that the total excess
 * stays within the polygon budget of the settings.
 *
 **/
public class ShrinkFilter extends BaseFilter {
	/** The filter will only run every PASS_FACTOR executed passes 
	 * through the list of all filters. 
	 */
	private static final int PASS_FACTOR = 3;

	/**
	 * Apply the strategy. Reduces the priority level of nodes in proportion
	 * to their share of the total excess.
	 *
	 **/
	public void apply(StrategyContext master) {
		// Shrinking runs only when both a polygon request and a lod override are set to positive
		// values.
		if (master.getSettings().getMaxPolygonRequest() <= 0)
			return;
		int maxLines = master.getSettings().getLodOverride();
		if (maxLines <= 0)
			return;
		int maxTime = master.getSettings().getMaxDownloadTime();

		ViewTree tree = master.getTree();
		ElementStore store = master.getEntityModel().getBoundingVolume();
		int sum = sumCost(tree, store);
		// Integer division, e.g. sum 2500 and maxLines 1000 give time 2; at or under maxTime
		// nothing is shrunk.
		int time = sum / maxLines;
		if (Math.max(time, 1) <= maxTime)
			return;
		// Cost above the allowed total, e.g. 2500 - 1000 * 2 = 500; amounts below the minimum
		// request are ignored.
		int excess = sum - maxLines * maxTime;
		if (excess < master.getSettings().getMinPolygonRequest())
			return;

		boolean head = true;
		// for each node subtract its share of the total excess
		// (the first qualifying node is left unchanged)
		for (ViewTreeIterator it = tree.iterator(); it.hasNext();) {
			ViewNode current = it.next();
			if (current.getGeometry() == null)
				continue;
			int level = current.getPriorityLevel();

			int min = measureNode(store, current);
			// Nodes already at or below their measured size have no excess to give back.
			if (level <= min)
				continue;

			int rembyte = excessSize(store, current);
			// Proportional share, e.g. excess 500 and rembyte 250 of sum 2500 give 50 taken off
			// the level.
			double num = excess * ((double) rembyte / sum);
			if (num > 0 && !head) {
				int newLevel = level - (int) num;
				current.setPriorityLevel(newLevel);
			}
			head = false;
		}
	}

	/** Compute the sum of all known excesses. */
	private int sumCost(ViewTree tree, ElementStore store) {
		int sum = 0;
		for (ViewTreeIterator it = tree.iterator(); it.hasNext();) {
			ViewNode current = it.next();
			sum += excessSize(store, current);
		}
		return sum;
	}

	/**
	 * Compute the measured size of the primitive geometry of a view node.
	 *
	 * @param store
	 *            the element store, may be null
	 * @param node
	 *            the view node
	 */
	private int measureNode(ElementStore store, ViewNode node) {
		GeomSurface ge = node.getPrimitiveGeometry();
		if (ge == null)
			return 0;
		return ge.readFrom(store == null ? null : store.loadGeometry(ge, false));
	}

	/** Current excess. */
	private int excessSize(ElementStore store, ViewNode node) {
		int excess = 0;
		if (node.getGeometryShape() != null) // has gs
			excess = Math.max(node.getPriorityLevel() - measureNode(store, node), 0);
		return excess;
	}

	/**
	 * Use three times the base interval.
	 *
	 **/
	protected long getInterval() {
		// This filter becomes due three times less often than its own last duration.
		return PASS_FACTOR * getDuration();
	}
}

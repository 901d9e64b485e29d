package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Messages;

/**
 * The filter attempts to incrementally "fill in" a node geometry. This is
 * done independently for each node.<p>
 *
 * <code>IncrementalFilter</code> is appropriate for fill in.
 *
 */
public class IncrementalFilter extends BaseFilter
{
	private static final double GROWTH_RATE = 0.10;	
	private static final int MIN_STEP = 100;	
	private static final int INTERVAL_FACTOR = 2;	
	
	/**
	 * Apply the strategy. Iterates over all nodes with geometry and 
	 * attempts to grow the node geometry.
	 *
	 * @param context the strategy context
	 */
	public void apply(StrategyContext context) {
		ViewTreeIterator it = context.getTree().iterator(); // the active tree
		while (it.hasNext()) {
			try {
				ViewNode node = it.next();
				// Nodes without geometry or shape are skipped; the catch below makes a failing
				// node skip only itself.
				if (node.getGeometry() == null || node.getGeometryShape() == null) 
					continue;
								
				growNode(context, node);
			}
			catch (Exception x) {
				Messages.debugMsg("Unexpected exception in IncrementalFilter", x);
			}
		}
	}

	/**
	 * Grow the view node geometry by a fixed increment.
	 *
	 **/
	private final void growNode(StrategyContext context, ViewNode node) {
		int maxLevel = node.getMaxLevel();
		// Step is 10% of the max level but at least 100, e.g. max 5000 gives default + 500,
		// clamped to 5000 below.
		int newLevel = node.getDefaultLevel() + Math.max(MIN_STEP, (int)(maxLevel * GROWTH_RATE));
		node.setPriorityLevel(Math.min(maxLevel, newLevel));
	}

	/**
	 * Use twice the base interval,
	 *
	 **/
	protected long getInterval() {
		// Due half as often as the base duration would allow.
		return INTERVAL_FACTOR * getDuration();
	}
}

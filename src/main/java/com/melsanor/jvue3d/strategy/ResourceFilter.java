package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Messages;

/**
 * <p>Filter node levels to stay within the available budgets.</p>
 *
 * <p>Reduces the priority level of qualifying nodes until both the
 * lod excess and the overall excess are recovered.</p>
 *
 **/
public class ResourceFilter extends BaseFilter {
	/** The filter will only run every PASS_FACTOR executed passes 
	 * through the list of all filters. 
	 */
	private static final int PASS_FACTOR = 3;

	/**
	 * Apply the strategy. Reduce the node budget for lod nodes so that 
	 * we are under the limit.
	 *
	 * @param master the strategy context
	 */
	public void apply(StrategyContext master) {
		ViewTree tree = master.getTree();
		ViewTreeIterator it = tree.iterator();

		int visible = tree.getVisibleCount();
		int visLod = tree.getVisibleCount(1);
		int visRep = tree.getVisibleCount(0);
		int visSeen = tree.getVisibleCount(2);

		double excessLod = 0;
		double excessVt = 0;

		int preferred = master.getSettings().getPreferredFrameRate();
		int maxLines = master.getSettings().getLodCap();

		if (maxLines > 0 && preferred > 0) {
			// Allowed lod nodes per frame, e.g. a cap of 6000 at 30 fps gives 200; no lod excess
			// unless both are positive.
			int maxVt = maxLines / preferred;
			excessLod = Math.max(visLod - maxVt, 0);
		}
					
		int budget = master.computeBudgetCost();
		// The budget counts the whole tree plus a memory allowance, so an excess appears only when
		// visible exceeds that.
		excessVt = Math.max(visible - budget, 0);

		// safe to return
		if (excessVt <= 0 && excessLod <= 0)
			return;

		double remMesh = 0;
		double remLod = 0;

		for (; it.hasNext();) {
			try {
			ViewNode node = it.next();
			if (node.getGeometry() == null) // empty?
				continue;
			if (node.getEntity().getType() != 4)
				continue;
			if (node.getGeometryShape() == null) // has gs
				continue;
			if (node.getMinLevel() <= 25)
				continue;
			double reduce = node.getPriorityLevel();
			// reduce only the LOD nodes
			if (excessLod - remLod > 0) {
				if (node.getState() == 1) { // lod
					double av = excessLod * (reduce / visLod);
					reduce -= av;
					remLod += av;
				}
			}
			if (excessVt - remMesh > 0) {
				double av = 0;
				switch (node.getState()) {
					case 0: // rep
						av = Math.max(reduce - node.getResolvedLevel(), 0);
						break;
					case 1: // lod
						// Seen nodes are consumed first; lod nodes give up the remainder only when
						// seen and rep nodes cannot cover the excess.
						if (visSeen + visRep < excessVt)
							av = (excessVt - visSeen - visRep) * (reduce / (visLod - excessLod));
						break;
					case 2: // seen
						if (visSeen < excessVt)
							av = Math.max(reduce - node.getResolvedLevel(), 0);
						else
							av = excessVt * (reduce / visSeen);
						break;
				}
				// adjust the current node 
				reduce -= av;
				remMesh += av;
			} 

			int newLevel = (int)reduce;
			if (newLevel != node.getPriorityLevel())
				node.setPriorityLevel(newLevel);
			// Stops early once both excesses are recovered, leaving later nodes untouched.
			if (excessVt - remMesh <= 0 && excessLod - remLod <= 0)
				break;
			} 
			catch (Exception ex){ // continue with the next node
				 Messages.msg("Exception in Resource Filter." + ex);
			}
		}
	}
	
	/**
	 * Use three times the base interval.
	 *
	 **/
	protected long getInterval() {
		return PASS_FACTOR * getDuration();
	}
	
	/**
	 * Returns true if less than 10MB of heap is available, otherwise
	 * uses the base check.
	 *
	 **/
	boolean isDue() {
		long free = RenderOptions2.getAvailableHeap();
		// Under 10MB of free heap the filter runs every pass, even while active or before its
		// interval elapses.
		if(free<10 * 1024 * 1024)
			return true;
		return super.isDue();
	}

}

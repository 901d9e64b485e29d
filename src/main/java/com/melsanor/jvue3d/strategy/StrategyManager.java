package com.melsanor.jvue3d.strategy;

import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.job.JobGroup;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The strategy manager prioritizes node geometry using a set of independent 
 * filters.<p>
 *
 * See the {@link BaseFilter} base class and
 * the {@link StrategyContext} for details of operation. Strategy filters 
 * execute on a background job.<p>
 *
 */
public class StrategyManager {

	/** The wake job. */
	private StrategyJob job;
	
	/** The shared job group. */
	private JobGroup jobGroup;
	
	/** The manager can still be started, but it will not do any updating. */
	private volatile boolean stopped;
	
	/** The main vector of filters. */
	private final Vector filters;  
	
	/**
	 * The strategy context holding the model, settings and view tree.
	 */
	private StrategyContext context;
	
	/**
	 * An predicate for all nodes.
	 */
	private NodePredicate predicate = null;
	
	/**
	 * Listener list.
	 */
	private final Vector listeners;
	
	/**
	 * How long the last run took. 
	 */
    private long lastDuration;

	/** The number cleanup calls. */
	private int cleanupCount;

	/** The number compact calls. */
	private int compactCount;
	
	/**
	 * Creates a new strategy manager for a given model.
	 *
	 * @param model the model
	 */
	public StrategyManager(VueModel model) {
		super();
		job = null;
		jobGroup = null;
		stopped = false;
		filters = new Vector();
		context = new StrategyContext();
		listeners = new Vector();
		lastDuration = 0;
		cleanupCount = 0;
		compactCount = 0;
		context.setModel(model);
	}

	/**
	 * Add a strategy to the manager. Filters are executed by the strategy job.
	 *
	 * @param filter the filter to be added
	 * @param weight the weighting value for this filter (not used)
	 */
	public void addFilter(BaseFilter filter, double weight) {
		filters.addElement(filter);
	}
	
	/**
	 * Remove all strategies from the manager. 
	 *
	 */
	public void clearFilters() {
		filters.removeAllElements();
	}
	
	/** 
	 * Allow access to the main view tree.
	 *
	 * @return the current tree
	 */
	public ViewTree getTree() {
		return getContext().getTree();
	}
	
	/**
	 * Set the execution predicate for the manager.
	 *
	 * @param predicate the filter condition
	 */
	public void setPredicate(NodePredicate predicate) {
		this.predicate = predicate;
	}
	
	/** 
	 * Return an enumeration over the filter chain.
	 *
	 * @return an enumeration over the filters
	 */
	Enumeration getFilters() {
		return filters.elements();
	}
	
	/**
	 * Access the current strategy context.
	 *
	 * @return the context
	 */
	StrategyContext getContext() {
		return context;
	}
	
	/**
	 * Access the job group for this manager.
	 *
	 * @return the job group
	 */
	JobGroup getJobGroup() {
		return jobGroup;
	}

	/**
	 * How long the last run of applyFilters took.
	 *
	 * @return the last duration
	 */
	public long getLastDuration() {
		return lastDuration;
	}

	/**
	 * The main strategy call point. Applies the filters and updates the nodes.
	 * 
	 * @param preemptive true if only filters that are due are applied
	 * @return false if the camera has no clip volume yet or a preemptive pass finds the manager
	 *         stopped, true otherwise
	 */
	public boolean applyFilters(final boolean preemptive)
	{
		// Without a clip volume nothing runs, and the job retries after its retry delay; the job of
		// a stopped manager (its page being disposed) runs nothing either.
		if(preemptive && stopped || getModel().getCamera().getClipVolume(null)==null) // not initialized
			return false;
		
		long now = System.currentTimeMillis();
		
		if (!filters.isEmpty()) {
			// Sorting is disabled during the pass; computeTarget or adjustNode enable it again
			// when a lod level changes.
			getTree().setSortEnabled(false); // avoid sort on update
			getSettings2().loadOptions();
			
			for (int i = 0; i < filters.size(); ++i) {
				BaseFilter bf = (BaseFilter) filters.elementAt(i);
				if (preemptive && !bf.isDue())
					continue;
				
				try{ 
					// Set before apply so measureDuration afterwards gives the run time; a failing
					// filter is still timed.
					bf.setLastApplied(System.currentTimeMillis());
					bf.setActive(true);
					bf.apply(getContext()); 
				}catch(Exception ex){ 
					if (!preemptive || !stopped) // a job's pass stopped under it meets disposed entities
						Messages.error("Failed to apply filter.", ex); 
				}
				bf.measureDuration();
			}
			
			// Runs after all filters so node requests reflect the final priority levels.
			updateNodes(predicate, preemptive);
		}

		notifyListeners();
		lastDuration = System.currentTimeMillis() - now;
		return true;
	}
	
	/**
	 * Perform second pass node management: resets empty nodes, adjusts
	 * the geometry requests of outdated nodes and updates the tree counts.
	 * 
	 **/
	private void updateNodes(NodePredicate predicate, boolean preemptive) {
		ViewTree tree;
		RenderOptions2 opts = getSettings2();
		double flatPolyCull = opts.getLowPriority();
		
		long now = System.currentTimeMillis();
		ViewNode root = getTree().getRoot();
		ViewTreeIterator it = getTree().iterator(null, root, false);
		double meanArea = getTree().getMeanArea();
		double areaDeviation = 0;
		int lodCount = 0;
		int lodCost = 0;
		int[] levels = {0, 0, 0};
		int[] defaults = {0, 0, 0};
		int[] minimums = {0, 0, 0};
		int constrained = 0;
		int constrainedMax = 0;

		while (it.hasNext()) 
		{
			ViewNode node = it.next();
			int current = node.getPriorityLevel();

			// reset empty nodes
			if(node.getGeometry() == null){
				if(node.getLodLevel() != current)
					node.setLodLevel(current);
				node.setTargetLevel(0);
				node.setLevelAt(0, 0);
				node.touchUpdateTime();
				node.setDirty();
				continue;
			}
				
			long bias = now - node.getLastUpdateTime();
			if(bias > 0){
				// Nodes sharing one geometry are all retargeted, and the request is made for the
				// highest priority one.
				ViewNode rep = pickRepresentative(node);  
				try{ adjustNode(rep, predicate, preemptive); } 
				catch(Exception ex) 
				{ 
					if (!preemptive || !stopped)
						Messages.error("Failed to apply strategy.", ex); 
				}  
			}
		
			// update the counts per state
			int state = node.getState();
			// State is used as an index, so it must be 0, 1 or 2.
			levels[state] += node.getPriorityLevel();
			defaults[state] += node.getDefaultLevel();
			minimums[state] += node.getMinLevel();
			if (node.getMinLevel() > 0) {
				constrained++;
				constrainedMax += node.getMaxLevel();
			}
			if (state == 1) { // lod
				// Lod nodes at or under the low priority area count as cost 1 instead of their lod
				// level.
				lodCost += node.getProjectedArea() > flatPolyCull ? node.getLodLevel() : 1;
				areaDeviation += Math.abs(node.getProjectedArea() - meanArea);
				lodCount++;
			}
		}
		tree = getTree();
		tree.setCounts(levels, defaults, minimums, constrained, constrainedMax);
		tree.setLodCost(lodCost);
		// With no lod nodes this divides by zero and stores NaN.
		tree.setAreaDeviation(areaDeviation / lodCount);
	}
	
	/** Pick the node with the highest priority among the nodes sharing the geometry. */
	private ViewNode pickRepresentative(ViewNode node) {
		GeometryEntity ge = node.getGeometry();
		if (ge == null)
			return node;
		VueEntity[] combo = getModel().faceArea(ge.getTypeCode());
		int maxNodes = combo == null ? 0 : combo.length;
		if (maxNodes <= 1)
			return node;
		// pick node with highest priority
		for (int i = 0; i < maxNodes; i++) {
			ViewNode other = getTree().getNode(combo[i]);
			if (other == null) 
				continue;
			computeTarget(other);
			other.touchUpdateTime();
			other.setDirty();
			if (other.getPriorityLevel() > node.getPriorityLevel()) 
				node = other;
		}
		
		return node;
	}
	
	private int maxOtherSize(GeometryEntity ge, ViewNode current) {
		VueEntity[] combo = getModel().faceArea(ge.getTypeCode());
		int maxNodes = combo == null ? 0 : combo.length;
		int result = 0;
		// Excludes current; with current null any single sharing node counts.
		if (maxNodes > 1 || (current == null && maxNodes > 0)) {
			ViewNode other = null;
			for (int i = 0; i < maxNodes; i++) {
				other = getTree().getNode(combo[i]);
				if (other != null && other != current)
					result = Math.max(result, other.getPriorityLevel());
			}
		}
		return result;
	}
	
	/** 
	 * Adjust the geometry request for a node.
	 * 
	 **/
	private void adjustNode(ViewNode node, NodePredicate predicate, boolean preemptive) 
	{
		GeometryEntity ge = node.getGeometry();
		double primarySize = node.getProjectedArea();
		int maxLevel = node.getPriorityLevel(); 
		int minLevel = node.getMinLevel();
		
		if(getSettings2().get3DPolicyManager() && ge instanceof GeomSurface) {
			int target = computeTarget(node);
			// clear the geometry if no other node needs more of it
			if (target <= minLevel && target >= maxOtherSize((GeomSurface) ge, node))
				getModel().clearGeometry(ge, (byte) 9);
				
			// No request while a mouse action runs for constrained nodes, keeping interaction
			// responsive.
			if (target == minLevel || (minLevel > 0 && isMouseActionActive()))
				return;
				
			if (target >= minLevel) {
				if (node.getState() == 1) { // lod
					node.setCulled(false); 
					getModel().addGeometryRequest(ge, target, primarySize, true, preemptive);
				}
			}
			else {
				boolean fallback = false;
				int cap = 0;
				if(getSettings2().getUseMeshCache()) {
					int budget = getContext().computeBudgetCost();
					// Excess of hits over the memory budget; a fallback request applies only when
					// the mesh cache is on.
					cap = Math.max(getTree().getHitCount() - budget, 0); 
				}
				if (cap > 0) {
					switch (node.getState()) {
						case 0: // rep
							fallback = true;
							break;
						case 1: // lod
							fallback = cap > getTree().getVisibleCount(2);
							break;
						case 2: // seen
							fallback = cap > getTree().getVisibleCount(0);
							break;
					}
				}
				// The predicate can veto a request unless a fallback is required.
				if (predicate != null && !predicate.accepts(node) && !fallback)
					return;
				
				node.setCulled(false); // set the node state
				getModel().addGeometryRequest(ge, target, primarySize, fallback, preemptive);
			}
		}
		else if (node.isVisible() && minLevel < maxLevel && node.getPriorityLevel() > 7) {
			if (node.getLodLevel() != maxLevel) {
				getTree().setSortEnabled(true);
				node.setLodLevel(maxLevel);
			}
			node.setCulled(false);
			getModel().addGeometryRequest(ge, maxLevel, primarySize, true, preemptive);
		}
	}
	
	/**
	 * Compute the new target of a node and update its lod level, target
	 * level and level count.
	 * 
	 */
	private int computeTarget(ViewNode node) {
		int defaultLevel = 7;
		int maxLevel = node.getPriorityLevel(); 
		int minLevel = node.getMinLevel();
		GeomSurface ge = node.getPrimitiveGeometry();
		if (ge == null)
			return (maxLevel > Math.max(defaultLevel, minLevel)) ? maxLevel : minLevel;
			
		GeomCounts counts = ge.getCounts();
		if(counts==null)
			return (maxLevel > Math.max(defaultLevel, minLevel)) ? maxLevel : minLevel;
		
		// compute node data
		int maxLines = counts.getPointCount();
		int maxPoly = counts.getCountA();
		int levelCount = levelFor(node);
		int newLevel = computeScale(maxLevel, maxLines, maxPoly, levelCount);
		
		// A stored level entry wins; zero or less means none was recorded.
		int target = node.getLevelAt(newLevel);
		// make up a synthetic value if not available 
		if (target <= 0)
			target = computeTargetCount(newLevel, maxLines, maxPoly, levelCount);
		if (node.getLodLevel() != target) {
			getTree().setSortEnabled(true);
			node.setLodLevel(target);	
		}

		int rval = computeScale(target, maxLines, maxPoly, levelCount);
		node.setTargetLevel(rval);
		node.setLevelCount(levelCount);
		
		if (target != node.getPriorityLevel()) {
		}
		return target;
	}
	
	/**
	 * Notify all the strategy listeners.
	 *
	 */
	private void notifyListeners() {
		// notify all listeners
		for (int i = 0; i < listeners.size(); ++i) {
			StrategyListener listener = (StrategyListener) listeners.elementAt(i);
			listener.onStrategyApplied();
		}
	}
	
	/** 
	 * Start the strategy manager. Prioritize requires a
	 * context and a live job group to execute.
	 * 
	 * @param master the job group associated with this job
	 */
	public void start(JobGroup master) {
		if (jobGroup != null)
			throw new IllegalStateException("Strategy manager already initialized");
		if (master == null)
			throw new IllegalArgumentException("Job group must not be null");
		jobGroup = master;
		context.initialize();
        // The check is always true here since a null group was rejected above; the job is added
        // last so it sees a ready context.
        if (jobGroup != null) {
            job = new StrategyJob(this);
            jobGroup.add(job); //must be last
        }
	}
	
	/**
	 * Stop the strategy and cancel its job.
	 *
	 */
	public void stop() {
		stopped = true;
		if(job != null) {
			job.cancel();
			job = null;
		}
	}

	/**
	 * Resume a stopped strategy manager.
	 *
	 **/
	public void resume() {
		stopped = false;
		if (jobGroup != null) {
			if (job == null) {
				job = new StrategyJob(this);
				jobGroup.add(job);
			}
			// Wakes the job at once; logs an error instead when no job exists.
			triggerNow();
		}
	}

	/**
	 * Return whether the strategy manager is stopped.
	 *
	 * @return true if stopped, false otherwise.
	 */
	public boolean isStopped() {
		return stopped;
	}
	
	/**
	 * Trigger the strategy manager to run the strategy at once.
	 *
	 **/
	public void triggerNow() {
		if (job == null) {
			Messages.error("Strategy job is null!");
			return;
		}
		job.wake();
	}
	
	/**
	 * Return the settings associated with this manager.
	 *
	 * @return the settings
	 */
	public RenderOptions2 getSettings2() {
		return getContext().getSettings();
	}
	
	/**
	 * Add a strategy listener to this manager. Any number of listeners
	 * can be added.
	 *
	 * @param listener the listener event
	 */
	public void addListener(StrategyListener listener) {
		listeners.addElement(listener);
	}
	
	/**
	 * Remove a strategy listener to this manager.
	 *
	 * @param listener the listener event
	 */
	public void removeListener(StrategyListener listener) {
		listeners.removeElement(listener);
	}
	
	/**
	 * Reset the context.
	 *
	 */
	public void reset() {
		getContext().reset();
	}
	
	/**
	 * Get the current node budget.
	 *
	 **/
	public int getNodeBudget() {
		if(getSettings2().getMaxPolygonRequest()>0)
			return getSettings2().getMaxPolygonRequest();
		else if(getSettings2().getLodOverride()>0)
			return getSettings2().getLodOverride() * getSettings2().getMaxDownloadTime();
		return 100000;  // default
	}
	
	/**
	 * Returns whether any mouse action is active. 
	 * 
	 * @return true if a mouse action is active, false otherwise
	 */
	private boolean isMouseActionActive(){
		return getContext().getModel().getSettings().getOptionMouseActionActivated();
	}
	
	VueModelBase getModel() {
		return getContext().getEntityModel();
	}

	/** Guess the number of levels for a mesh from its point count. */
	private int levelFor(ViewNode node) {
		GeomCounts counts = node.getGeometryShape();
		if (counts != null) {
			int[] ranges = RenderOptions2.POLYGON_THRESHOLDS;
			int totalVerts = counts.getPointCount();
			// Highest matching range wins, giving i + 1 levels; index 0 is never tested, so small
			// meshes get 1.
			for (int i = ranges.length - 1; i > 0; i--) {
				if (totalVerts >= ranges[i])
					return i + 1;
			}
		}
		return 1;
	}
	
	/**
	 * Scale the new level to the target number of levels.
	 *
	 * @param maxLevel the priority level
	 * @param maxLines the number of points
	 * @param maxPoly the number of polygons
	 * @param levelCount the number of levels
	 */
	private int computeScale(int maxLevel, int maxLines, int maxPoly, int levelCount)
	{
		// Equal point and polygon counts take all levels.
		if (maxPoly == maxLines)
			return levelCount;
		else {
			// Integer division before the double, e.g. 1000 points over 3 levels gives 333; level
			// 700 scales to round(2.1) = 2.
			double len = maxLines / Math.max(levelCount, 1);
			int newLevel = len == 0 ? 0 : (int) Math.round(maxLevel / len);
			// A zero result with no polygons, or a level above 1 equal to the polygon count,
			// collapses to 1.
			if (newLevel == 0 && maxPoly == 0 || newLevel > 1 && maxPoly == maxLevel)
				newLevel = 1;
			return Math.min(newLevel, levelCount);
		}
	}
	
	/**
	 * Compute the target level based on existing total and current request.
	 *
	 * @param maxLevelIn the priority level
	 * @param maxLines the number of points
	 * @param maxPoly the number of polygons
	 * @param levels the total number of levels
	 */
	private int computeTargetCount(int maxLevelIn,int maxLines, int maxPoly, int levels) 
	{
		if (maxLevelIn == 0) {
			// Level 0 uses small meshes whole, then the polygon count, else 5% of points bounded
			// to 25..100000 and to one level's share.
			if (maxLines < 50)
				return maxLines;
			else {
				if(maxPoly>0)
					return maxPoly; // be optimistic.
				double len = maxLines / Math.max(levels, 1);
				double rough = Math.min(maxLines * 0.05, 100000); 
				rough = Math.max(rough, 25);
				return (int)Math.min(rough, len);
			}
		}
		else
			return Math.max(maxPoly, (maxLines * maxLevelIn) / Math.max(levels, 1));
	}	
	
	public void updateEntities(VueEntity[] eids) {
		for (int i = 0; eids != null && i < eids.length; ++i) {
			ViewNode node = getTree().getNode(eids[i]);
			updateNode(node);
		}
	}
	
	/**
	 * Update the level count, target level and level entry of a node.
	 *
	 * @param node the node to update
	 */
	public void updateNode(ViewNode node) {
		int levels 	= 1;
		int maxLevel = 1;
		int minLevel = node.getMinLevel();
		boolean tranlsationFix = true;
		
		GeomCounts counts = node.getGeometryShape();
		if (counts != null) {
			int maxLines = counts.getPointCount();
			int maxPoly = counts.getCountA();
			levels = levelFor(node);
			maxLevel = computeScale(minLevel, maxLines, maxPoly, levels);
			int target = node.getLevelAt(maxLevel);
			// make up a synthetic value if not available
			if (target <= 0) {
				target = computeTargetCount(maxLevel, maxLines, maxPoly, levels);
				// Tolerance is 1% of points but at least 25, e.g. 10000 points give 100.
				int varTol = Math.max(25, (int) (0.01 * maxLines)); // 1%
				if (maxLines > varTol && Math.abs(target - minLevel) > varTol)
					tranlsationFix = false;
			}
			// A mesh scaled to its full level count with points still above the minimum is not
			// rewritten.
			if (levels == maxLevel && minLevel < maxLines)
				tranlsationFix = false;
		}
		
		if(tranlsationFix) {
			node.setLevelCount(levels);
			node.setTargetLevel(maxLevel);
			node.setLevelAt(maxLevel, minLevel);
			node.setDirty();
		}
	}
	
	/** Call cleanup. */
	public void cleanup() {
		// Each memory handler is invoked at most twice over the manager's lifetime.
		if (cleanupCount < 2) {
			cleanupCount++;
			((VueModelBase)getContext().getModel()).handleOutOfMemoryWarning();
		}
	}
					
	/** Call compact. */
	public void compact() {
		if (compactCount < 2) {
			compactCount++;
			((VueModelBase)getContext().getModel()).handleOutOfMemoryError();
		}
	}

	/** Call GC */
	public void collect() {
		ensureMemory(0);
	}

	/**
	 * Ensure that the requested memory is available in 
	 * the system.
	 * 
	 * @param request the requested memory amount
	 */
	public void ensureMemory(long request) {
		if(((VueModelBase)getContext().getModel()).isSectionModel())
			((VueModelBase)getContext().getModel()).updateModel();
		else if (getFreeMemory() < request) {
			System.gc();
			// Free memory is measured past a 10MB reserve, so a negative value after GC means the
			// reserve is already cut into.
			if (getFreeMemory() < 0) {
				Messages.error("Reach the memory limits, throw out OutOfMemoryError.");
				throw new OutOfMemoryError();
			}
		}
	}

	/**
	 * Return the available memory less 10MB.
	 */
	public long getFreeMemory() {
		// Can be negative when less than 10MB is available.
		return MemoryDisplaySettings.getAvailableMemory() - 10 * 1024 * 1024;
	}
}

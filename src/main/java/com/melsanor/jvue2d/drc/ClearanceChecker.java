package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.violations.ClearanceViolation;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;

import java.util.Enumeration;
import java.util.Vector;

/**
 * checks the clearance between pairs of entities of the requested types
 * and reports the violations found.
 */

public class ClearanceChecker {
	private DrcRunner context;
	/**
	 * Created lazily on the first clearance check and reused for every later one.
	 */
	private DrcPairFinder matrix = null;
	private ClearanceParams params = null;
	private int checkType = -1;
	private boolean shortCircuit = false;


	/**
	 * constructor
	 */

	public ClearanceChecker(DrcRunner context) {
		this.context = context;
	}

	/**
	 * getter for context field
	 */

	private DrcRunner getContext() {
		return context;
	}

	/**
	 * run all of the checks enabled
	 */

	public void check() {
		DrcRunner context = getContext();
		if(!context.canReportMore())
			return;

		double limit;
		DRCRequest request = context.getRequest();

		limit = request.getMinClearancePadToPad();
		shortCircuit = request.isShortCircuitSet();

		// With short circuit checking on, a disabled limit becomes zero so touching shapes are
		// still found; component clearance has no such fallback.
		if(shortCircuit && limit < 0)
			limit = 0.0d;

		if(limit >= 0) {
			// pad to pad
			setCheckType(8);
			checkClearance("Padstack", "Padstack", limit);
		}

		String DrcSegType = "Trace Segment";
		Enumeration segEnum = getContext().getSource().entitiesByType(DrcSegType);
		// Falls back to whole "Trace" entities when the source has no "Trace Segment" entities.
		if (!(segEnum != null && segEnum.hasMoreElements()))
		    DrcSegType = "Trace";
		
		limit = request.getMinClearancePadToTrace();

		if(shortCircuit && limit < 0)
			limit = 0.0d;

		if(limit >= 0 && context.canReportMore()) {
			// pad to trace
			setCheckType(7);
			checkClearance("Padstack", DrcSegType, limit);
		}

		limit = request.getMinClearanceTraceToTrace();
		if(shortCircuit && limit < 0)
			limit = 0.0d;

		if(limit >= 0 && context.canReportMore()) {
			// trace to trace
			setCheckType(6);
			checkClearance(DrcSegType, DrcSegType, limit);
		}

		limit = request.getMinClearanceCompToComp();

		if(limit >= 0 && context.canReportMore()) {
			// component to component
			setCheckType(9);
			checkClearance("Component Instance", "Component Instance", limit);
		}

	}


	/**
	 * setter for checkType field
	 */

	private void setCheckType(int checkType) {
		this.checkType = checkType;
	}

	/**
	 * getter for checkType field
	 */

	private int getCheckType() {
		return checkType;
	}

	/** check the clearance between the a set of graphical entities of type
	 * entityType1 and entities of type entityType2.  entityType1 can equal
	 * entityType2.
	 *
	 * @param entityType1	the first entity type to run the min
	 * clearance check
	 * @param entityType2	the second entity type to run the min
	 * clearance check
	 * @param minDist	if the minimum distance between two entities
	 * lies between 0 and minDist, then report a violation for the 
	 * two entities.
	 */

	private void checkClearance(String entityType1, String entityType2, double minDist) {
		DocumentInsertionInfo insertInfo = getContext().getRequest().getInsertionInfo();
		// A non-positive scale in either axis skips the check; the limit is scaled by x only, e.g.
		// 0.2 at scale 2 becomes 0.4.
		if (!(insertInfo.scale.x > 0.0D && insertInfo.scale.y > 0.0D))
			return;
		minDist *= insertInfo.scale.x;

		DrcRunner context = getContext();
		ClearanceParams params = getParams();
		params.setMinDistance(minDist);

		Vector elements = collectEntities(entityType1);

		DrcPairFinder matrix = getMatrix();

		// The pair finder is told which attribute holds the net, and it is the same for every
		// check type.
		matrix.setAttributeName("Net");

		IntHashtable types1 = groupByType(elements);

		// entities under key -2 are checked against every other group
		if(!entityType1.equals(entityType2)) {
			IntHashtable types2 = groupByType(collectEntities(entityType2));

			// With different types, the -2 group of each side is checked against every group of
			// the other side, and the remaining groups are only checked against the same key on
			// the other side.
			Vector component1 = (Vector)types1.get(-2);
			if(component1 != null) {
				IntIterator unit_iter = types2.keyIterator();
				while(unit_iter.hasNext() && context.canReportMore()) {
					matrix.check(component1, (Vector)types2.get(unit_iter.next()), params);
				}
			}

			Vector component2 = (Vector)types2.get(-2);

			if(component2 != null) {
				IntIterator unit_iter = types1.keyIterator();
				while(unit_iter.hasNext() && context.canReportMore()) {
					int type = unit_iter.next();
					// Skips -2 here because the -2 against -2 pair was already checked in the loop
					// above.
					if(type != -2)
						matrix.check(component2, (Vector)types1.get(type), params);
				}
			}

			IntIterator iter = types1.keyIterator();
			while(iter.hasNext() && context.canReportMore()) {
				int i = iter.next();
				if(i == -2)
					continue;

				Vector c1 = (Vector)types1.get(i);
				Vector c2 = (Vector)types2.get(i);

				if(c2 != null)
					matrix.check(c1, c2, params);
			}

		}

		else{
			Vector component = (Vector)types1.get(-2);

			IntIterator iter = types1.keyIterator();
			while(iter.hasNext() && context.canReportMore()) {
				int i = iter.next();
				Vector component2 = (Vector)types1.get(i);

				// Each group is checked against itself, and the -2 group is also checked against
				// every other group once.
				matrix.check(component2, component2, params);

				if(component != null &&  i != -2) {
					matrix.check(component, component2, params);
				}
			}
		}
	}

	/**
	 * group the entities by the priority the data source assigns them.
	 * entities with priority -3, -4 or -1 are left out.
	 */

	private IntHashtable groupByType(Vector param) {
		IntHashtable result = new IntHashtable();
		// for each element in the collection
		int size = param.size();
		DrcRunner context = getContext();
		DrcDataSource idx = context.getSource();

		for (int i = 0; i < size && context.canReportMore(); i++) {
			// locate or create the collection to store this element
			Vue2DEntity child = (Vue2DEntity) param.elementAt(i);
			int inst = idx.getPriority(child, context.getState());
			// Entities with these priorities are never grouped, so they take part in no clearance
			// check.
			if (inst != -3 && inst != -4
				&& inst != -1)	{
				Vector siblings = (Vector) result.get(inst);
				if (siblings == null) {
					siblings = new Vector();
					result.put(inst, siblings);
				}
				siblings.addElement(child);
			}
		}
		return result;
	}

	/**
	 * collect the subset of entities that the proposed entityType
	 * specifies.  for a padstack, the pin and via entity types are
	 * both collected and stored in a single collection.
	 *
	 * @param entityType	the entity type to be identified
	 */

	private Vector collectEntities(String entityType) {
		Vector result = new Vector();

		DrcDataSource src = getContext().getSource();

		if (entityType.equals("Padstack")) {
			Enumeration first;
			Enumeration second;
			first = src.entitiesByType("Pin");
			second = src.entitiesByType("Via");
			if(first != null)
				while (first.hasMoreElements())
					result.addElement(first.nextElement());
			if(second != null)
				while (second.hasMoreElements())
					result.addElement(second.nextElement());
		}
		else{
			Enumeration units = src.entitiesByType(entityType);
			if(units != null)
				while (units.hasMoreElements())
					result.addElement(units.nextElement());
		}
		return result;
	}

	/**
	 * lazy create of matrix field
	 */

	private DrcPairFinder getMatrix() {
		if (matrix == null)
			matrix = new DrcPairFinder(getContext().getSource(), getContext().getState());
		return matrix;
	}

	/**
	 * lazy create of params field
	 */

	private ClearanceParams getParams() {
		if (params == null)
			params = new ClearanceParams();
		return params;
	}

	/**
	 * report clearance violations that have been discovered.
	 */

	private void reportViolation(
		Vue2DEntity t1,
		Vue2DEntity t2,
		Vec2DMinimumDistance depth) {
		double dist = depth.getMinimumDistance();
		int type = getCheckType();

		// A zero or negative distance between entities on different nets, with short circuit
		// checking on, is reported under a short type instead (6 to 10, 7 to 11, 8 to 12).
		if(dist <= 0.0D && shortCircuit) {
			if(type == 8 || type == 7 || type == 6) {
				if(isDifferentNet(t1, t2)) {
					// touching entities on different nets are reported as shorts
					switch(type){
					case 6:
						type = 10;
						break;
					case 7:
						type = 11;
						break;
					case 8:
						type = 12;
						break;
					}
				}
			}
		}

		// These limits may have been raised to zero only for short detection, so a plain clearance
		// hit under a disabled limit is dropped; the short types pass through.
		if(type == 8 && getContext().getRequest().getMinClearancePadToPad() < 0.0d)
			return;

		if(type == 7 && getContext().getRequest().getMinClearancePadToTrace() < 0.0d)
			return;

		if(type == 6 && getContext().getRequest().getMinClearanceTraceToTrace() < 0.0d)
			return;

		int layerIndex = depth.getFirstLayerIndex();
		String layerName = getContext().getSource().nameOf(layerIndex);
		getContext().reportViolation(new ClearanceViolation(t1, t2,depth.getFirstPoint(),depth.getSecondPoint(),depth.getMinimumDistance(), layerIndex, layerName, type));
	}

	private boolean isDifferentNet(Vue2DEntity t1, Vue2DEntity t2) {
		Object net1Value = t1.getAttribute("Net"); 
		Object net2Value = t2.getAttribute("Net");

		if(net1Value instanceof String && net2Value instanceof String) {
			String net1 = (String)net1Value;
			String net2 = (String)net2Value;
			// Nets that are empty strings count as unknown, so such pairs are never treated as
			// different nets.
			if(net1 == null || net2 == null || net1.equals("") || net2.equals(""))
				return false;
			return !net1.equals(net2);
		}

		return false;
	}


	/** class that holds and manages the common clearance settings used
	 * on the drc job run.  This is set up to implement DrcListener so it 
	 * can be used by the violation checks.
	 */

	public class ClearanceParams implements DrcListener {

		/**
		 * minimum distance used for checking elements for clearance violations
		 */

		private double minDistance;

		/**
		 * tolerance for comparing floating point values.
		 */

		private double tolerance;

		/**
		 * constructor
		 */

		public ClearanceParams() {
			minDistance = -1.0D;
			tolerance = 0.0D;
		}

		/**
		 * returning the minimum distance to check for clearance
		 *
		 * @see DrcListener
		 */

		@Override
		public double getThreshold() {
			return minDistance;
		}
		/**
		 * setting the desired minimum distance to check for clearance
		 *
		 */

		void setMinDistance(double limit) {
			// The threshold is lowered by 1e-07 so a distance equal to the limit is not reported;
			// e.g. a limit of 0.5 becomes 0.4999999 with a tolerance of 1e-07. A limit below 1e-07
			// gives zero for both.
			minDistance = limit - 1e-07;
			if (minDistance < 0.0D)
				minDistance = tolerance = 0.0D;
			else
				tolerance = 1e-07;
		}
		/**
		 * returning the tolerance allowed for this check.
		 *
		 * @see DrcListener
		 */

		@Override
		public double getLimit() {
			return tolerance;
		}
		/**
		 * updating the tolerance; ignored here.
		 *
		 * @see DrcListener
		 */

		@Override
		public void updateLimit(double limit) {
		}
		/**
		 * action handler. report a new pair of violating elements.
		 *
		 * @see DrcListener
		 */

		@Override
		public void reportPair(
			Vue2DEntity t1,
			Vue2DEntity t2,
			Vec2DMinimumDistance depth) {
			reportViolation(t1, t2, depth);
		}
		/**
		 * flag check.  returns true while more violations can be reported.
		 *
		 * @see DrcListener
		 */

		@Override
		public boolean shouldContinue() {
			return getContext().canReportMore();
		}
		/**
		 * flag check.  always true.
		 *
		 * @see DrcListener
		 */

		@Override
		public boolean isFiltered() {
			return true;
		}
		/**
		 * flag check.  always true.
		 *
		 * @see DrcListener
		 */

		@Override
		public boolean isEnabled() {
			return true;
		}
		/**
		 * flag check.  always true.
		 *
		 * @see DrcListener
		 */

		@Override
		public boolean isCheckingAll() {
			return true;
		}
	}

}

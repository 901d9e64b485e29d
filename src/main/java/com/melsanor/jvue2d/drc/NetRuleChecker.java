package com.melsanor.jvue2d.drc;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.drc.violations.DrillSizeViolation;
import com.melsanor.jvue2d.drc.violations.EmptyNetViolation;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * net-centric DRC check rules
 */

public class NetRuleChecker {

	/**
	 * The runner that supplies the request, the data source and the violation limit; every check
	 * stops once canReportMore() turns false.
	 */
	private DrcRunner context;
	/**
	 * A negative value disables the via count check; loadSettings() overwrites it before each run.
	 */
	private int maxViaCount = -1;
	private boolean unconnectedPinSet = false;
	private boolean emptyNetsSet = false;

	public NetRuleChecker(DrcRunner context) {
		this.context = context;
	}

	private DrcRunner getContext() {
		return context;
	}

	private DrcDataSource getEntityIndex() {
		return getContext().getSource();
	}

	/**
	 * Must run before any check, since the flags and the via limit default to "off" until read
	 * from the request.
	 */
	private void loadSettings(){
		DRCRequest req =  getContext().getRequest();
		maxViaCount = req.getMaxViaCount();
		unconnectedPinSet = req.isUnconnectedPinSet();
		emptyNetsSet = req.isEmptyNetsSet();
	}

	/**
	 * loads the settings from the request and runs each of the enabled
	 * net rule checks.
	 */

	public void check() {
		loadSettings();

		DrcRunner context = getContext();

		// Runs even when the via check is off, but clearNetEntities() only resets the net
		// selection when maxViaCount is zero or more.
		if(context.canReportMore())
			clearNetEntities();

		if(maxViaCount >= 0 && context.canReportMore())
			checkViaCounts();

		if(unconnectedPinSet && context.canReportMore())
			checkUnconnectedPins();

		if(emptyNetsSet && context.canReportMore())
			checkFloatingNets();
	}


	/**
	 * reset the net selection when via counts are checked.
	 */

	private void clearNetEntities() {
		if (maxViaCount >= 0) {
			getEntityIndex().resetSelection("Net");
		}
	}


	/**
	 * check for the maximum number of vias on each net.
	 */

	private void checkViaCounts() {
		DrcDataSource index = getEntityIndex();
		Vue2DEntityDefinition netDef = index.getDefinition("Net");

		if(netDef == null)
			return;

		DrcRunner context = getContext();

		Enumeration en = index.enumerateEntities("Net");

		// A precomputed "Via Count" attribute is used when the net definition declares one;
		// otherwise vias are counted by walking the via entities.
		if(netDef.isAttributeDefined("Via Count")) {
			if(en == null)
				return;

			while (en.hasMoreElements() && context.canReportMore()) {
				Vue2DEntity net = (Vue2DEntity)en.nextElement();

				Object val = net.getAttribute("Via Count");

				// Non-Integer or missing counts are skipped, so such a net never reports a
				// violation.
				if(val != null && val instanceof Integer) {
					if(((Integer)val).intValue() > maxViaCount)
						context.reportViolation(new DrillSizeViolation(net, 5, ((Integer)val).intValue()));
				}
			}
		}
		else{ // count the vias on each net.
			// run through the via entities and count
			// how many each net has.

			Enumeration iter = index.entitiesByType("Via");

			if(iter == null)
				return;

			// Maps net name to the number of vias naming it, e.g. three vias on net "GND" gives
			// "GND" -> 3.
			Hashtable netMap = new Hashtable();

			while(iter.hasMoreElements() && context.canReportMore()) {
				Vue2DEntity via = (Vue2DEntity)iter.nextElement();

				String netName = (String)via.getAttribute("Net"); 

				if(netName != null) {
					Integer cellCount = (Integer)netMap.get(netName);
					if(cellCount == null) {
						netMap.put(netName, new Integer(1));
					}
					else {
						int count = cellCount.intValue() + 1;
						netMap.put(netName, new Integer(count));
					}
				}
			}
			// now run through the net and check counts.


			while(en.hasMoreElements() && context.canReportMore()) {
				Vue2DEntity net = (Vue2DEntity)en.nextElement();

				if(net != null) {
					Integer val = (Integer)netMap.get(net.getName());
					if(val != null)
						if(val.intValue() > maxViaCount)
							context.reportViolation(new DrillSizeViolation(net, 5, val.intValue()));
				}
			}
		}
	}

	private boolean isUnboundedRange(PAN_CtlRange range) {

		// A null or empty range counts as unbounded, as does one spanning -MAX_VALUE to MAX_VALUE
		// in x; such pins are skipped by the unconnected pin check.
		if(range == null || range.isEmpty() || range.getMaxX() == Double.MAX_VALUE && range.getMinX() == -Double.MAX_VALUE)
			return true;

		return false;

	}


	/**
	 * check for nets that no entity refers to.
	 */

	private void checkFloatingNets() {
		DrcDataSource index = getEntityIndex();
		DrcRunner context = getContext();
		// Unlike the other checks this enumeration is not tested for null before use.
		Enumeration layerIter = index.getEntitiesOnLayer("Net");

		// map each referenced net name to an entity that references it

		Hashtable drawnNets = new Hashtable();
		while(layerIter.hasMoreElements() && context.canReportMore()) {

			Vue2DEntity ent = (Vue2DEntity)layerIter.nextElement();
			String name = (String)ent.getAttribute("Net");
			// Only the last entity seen for a name is kept; the map is used just to test whether a
			// net is referenced at all.
			if(name != null)
				drawnNets.put(name, ent);
		} 

		// iterate over net list and look for entries in the referenced nets

		Enumeration en = index.entitiesByType("Net");

		if(en == null)
			return;

		while (en.hasMoreElements() && context.canReportMore()) {

			Vue2DEntity ent = (Vue2DEntity)en.nextElement();
			// Nets are matched by entity name against the "Net" attribute values gathered above.
			if(drawnNets.get(ent.getName()) == null)
				context.reportViolation(new EmptyNetViolation(ent));
		}
	}

	/**
	 * look through the pins and report those with bounded extents
	 * that aren't attached to a net.
	 */

	private void checkUnconnectedPins() {

		Enumeration en = getEntityIndex().entitiesByType("Pin");
		DrcRunner context = getContext();
		if(en == null)
			return;

		while (en.hasMoreElements() && context.canReportMore()) {
			Vue2DEntity pin = (Vue2DEntity)en.nextElement();

			// Pins with unbounded extents are left out; a bounded pin with no "Net" attribute is
			// reported with a distance of -1.
			if(!isUnboundedRange(pin.getExtents()))
				if(pin.getAttribute("Net") == null)
					context.reportViolation(new DrillSizeViolation(pin, 4, -1.0));
		}
	}

}

/*
 * Holds the settings of one design rule check as plain fields, each with a getter and setter pair
 * and no logic of its own. The setters store values without checks, so negative, NaN or
 * out-of-range values are kept as given. A caller sets only the rules it wants. Fields left at
 * their defaults mean no limit is set and no connectivity check is asked for. The whole object
 * serializes as one unit.
 */
package com.melsanor.core;

import java.io.Serializable;

/**
 * A design rule check request for a printed circuit board drawing: the limits to check (0 when a
 * rule is off), the connectivity checks to run, the largest number of violations to report, the
 * factor and name of the units distances are reported in, and the insertion of the drawing.
 */
public class DRCRequest implements Serializable {

	/**
	 * A fixed ID keeps the serialized form readable by other builds of this class; changing it
	 * makes earlier serialized requests fail to deserialize.
	 */
	static final long serialVersionUID = -4105218833462094319L;
	/**
	 * Every limit below starts at 0.0, which the class treats as the rule being off, so a new
	 * request checks no distance or size limit.
	 */
	private double acuteAngle = 0.0;
	private double maxDrillHoleSize = 0.0;
	private double maxRouteLength = 0.0;
	private double maxRouteWidth = 0.0;
	private double minAnnularRing = 0.0;
	private double minClearanceCompToComp = 0.0;
	private double minClearancePadToPad = 0.0;
	private double minClearancePadToTrace = 0.0;
	private double minClearanceTraceToTrace = 0.0;
	private double minDrillHoleSize = 0.0;
	private double minPadDia = 0.0;
	private double minRouteLength = 0.0;
	private double minRouteWidth = 0.0;
	/**
	 * Also starts at 0, so the via count limit is off until it is set.
	 */
	private int maxViaCount = 0;
	/**
	 * All five connectivity checks start false, so none runs unless a setter turns it on.
	 */
	private boolean emptyNets = false;
	private boolean shortCircuit = false;
	private boolean singleConnection = false;
	private boolean unRoutedTraces = false;
	private boolean unconnectedPin = false;
	private int maxViolations = 0;
	/**
	 * Starts at 1.0, so a request that never sets it reports distances in drawing units unchanged.
	 */
	private double unitsFactor = 1.0;
	/**
	 * Null until set, so readers must handle a request with no units name.
	 */
	private String unitsString = null;
	private DocumentInsertionInfo insertionInfo = null;

	public double getAcuteAngle() {
		return acuteAngle;
	}

	/**
	 * Stored as given. Passing 0.0 turns the acute angle rule back off.
	 */
	public void setAcuteAngle(double value) {
		acuteAngle = value;
	}

	public double getMaxDrillHoleSize() {
		return maxDrillHoleSize;
	}

	public void setMaxDrillHoleSize(double value) {
		maxDrillHoleSize = value;
	}

	public double getMaxRouteLength() {
		return maxRouteLength;
	}

	public void setMaxRouteLength(double value) {
		maxRouteLength = value;
	}

	public double getMaxRouteWidth() {
		return maxRouteWidth;
	}

	public void setMaxRouteWidth(double value) {
		maxRouteWidth = value;
	}

	public double getMinAnnularRing() {
		return minAnnularRing;
	}

	public void setMinAnnularRing(double value) {
		minAnnularRing = value;
	}

	public double getMinClearanceCompToComp() {
		return minClearanceCompToComp;
	}

	public void setMinClearanceCompToComp(double value) {
		minClearanceCompToComp = value;
	}

	public double getMinClearancePadToPad() {
		return minClearancePadToPad;
	}

	public void setMinClearancePadToPad(double value) {
		minClearancePadToPad = value;
	}

	public double getMinClearancePadToTrace() {
		return minClearancePadToTrace;
	}

	public void setMinClearancePadToTrace(double value) {
		minClearancePadToTrace = value;
	}

	public double getMinClearanceTraceToTrace() {
		return minClearanceTraceToTrace;
	}

	public void setMinClearanceTraceToTrace(double value) {
		minClearanceTraceToTrace = value;
	}

	public double getMinDrillHoleSize() {
		return minDrillHoleSize;
	}

	public void setMinDrillHoleSize(double value) {
		minDrillHoleSize = value;
	}

	public double getMinPadDia() {
		return minPadDia;
	}

	public void setMinPadDia(double value) {
		minPadDia = value;
	}

	public double getMinRouteLength() {
		return minRouteLength;
	}

	public void setMinRouteLength(double value) {
		minRouteLength = value;
	}

	public double getMinRouteWidth() {
		return minRouteWidth;
	}

	public void setMinRouteWidth(double value) {
		minRouteWidth = value;
	}

	public int getMaxViaCount() {
		return maxViaCount;
	}

	/**
	 * No check against negative counts; the value is kept as is.
	 */
	public void setMaxViaCount(int count) {
		maxViaCount = count;
	}

	public boolean isEmptyNetsSet() {
		return emptyNets;
	}

	public void setEmptyNets(boolean on) {
		emptyNets = on;
	}

	public boolean isShortCircuitSet() {
		return shortCircuit;
	}

	public void setShortCircuit(boolean on) {
		shortCircuit = on;
	}

	public boolean isSingleConnectionSet() {
		return singleConnection;
	}

	public void setSingleConnection(boolean on) {
		singleConnection = on;
	}

	public boolean isUnRoutedTracesSet() {
		return unRoutedTraces;
	}

	public void setUnRoutedTraces(boolean on) {
		unRoutedTraces = on;
	}

	public boolean isUnconnectedPinSet() {
		return unconnectedPin;
	}

	public void setUnconnectedPin(boolean on) {
		unconnectedPin = on;
	}

	/** Returns the largest number of violations to report. */
	public int getMaxViolations() {
		return maxViolations;
	}

	public void setMaxViolations(int count) {
		maxViolations = count;
	}

	/** Returns the factor from drawing units to the units distances are reported in. */
	public double getUnitsFactor() {
		return unitsFactor;
	}

	/**
	 * Accepts any double, including 0.0, which would scale every reported distance to zero.
	 */
	public void setUnitsFactor(double factor) {
		unitsFactor = factor;
	}

	/** Returns the name of the units distances are reported in. */
	public String getUnitsString() {
		return unitsString;
	}

	public void setUnitsString(String units) {
		unitsString = units;
	}

	public DocumentInsertionInfo getInsertionInfo() {
		return insertionInfo;
	}

	/**
	 * Keeps the reference, not a copy, so later changes to the passed object show through this
	 * request.
	 */
	public void setInsertionInfo(DocumentInsertionInfo info) {
		insertionInfo = info;
	}
}

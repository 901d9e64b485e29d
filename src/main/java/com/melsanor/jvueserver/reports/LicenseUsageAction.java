/*
 * Holds one parsed license log entry: its date, its action code, the seat and session counts
 * logged with it, and any extra fields. All values are set only in the constructors, and a count
 * that could not be read is -1.
 */
package com.melsanor.jvueserver.reports;

import java.util.Date;

/**
 * Represents a license action
 */
class LicenseUsageAction {
	public static final int UNKNOWN_TOTALSEATS = -1;
	public static final int UNKNOWN_ACTIVESESSIONS = -1;

	public static final int ACTION_UNDEF = -1;
	public static final int ADD_LICENSE = 1;
	public static final int LOG_IN = 2;
	public static final int LOG_OUT = 3;

	private Date date = null;
	private int action = ACTION_UNDEF;
	private int totalSeats = UNKNOWN_TOTALSEATS;
	private int activeSessions = UNKNOWN_ACTIVESESSIONS;
	private Object actionData = null;

	/**
	 * Leaves both counts at their unknown value of -1.
	 */
	LicenseUsageAction(Date date, int action, Object actionData) {
		this(date, action, UNKNOWN_TOTALSEATS, UNKNOWN_ACTIVESESSIONS, actionData);
	}

	LicenseUsageAction(Date date, int action, int totalSeats, int activeSessions, Object actionData) {
		this.date = date;
		this.action = action;
		this.totalSeats = totalSeats;
		this.activeSessions = activeSessions;
		this.actionData = actionData;
	}

	public Date getDate() {
		return date;
	}

	public int getAction() {
		return action;
	}

	public int getTotalSeats() {
		return totalSeats;
	}

	public int getActiveSessions() {
		return activeSessions;
	}

	public Object getActionData() {
		return actionData;
	}
}

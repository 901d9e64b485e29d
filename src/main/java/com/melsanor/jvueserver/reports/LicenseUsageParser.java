/*
 * Reads a license usage log line by line and turns each line that starts with a date into a
 * LicenseUsageAction. parseLicenseUsageFile sets the shared static date format, then passes each
 * line to parseOneLine. parseOneLine parses the leading date, drops the line if withinTimeInterval
 * rejects it under the ChartOptions filter, splits the rest on commas and hands the fields to
 * toLicenseUsageAction. Lines with an unrecognized action name are dropped, so the result holds
 * only add-license, session-open and session-close entries, in file order.
 */
package com.melsanor.jvueserver.reports;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Tool to parse a license usage log file
 */
class LicenseUsageParser {
	public static final String ACTION_ADD_LICENSE = "Add License";
	public static final String ACTION_SESSION_OPEN = "Session.Open";
	public static final String ACTION_SESSION_CLOSE = "Session.Close";

	public static final String DELIMITERS = ",";
	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

	/**
	 * Set by parseLicenseUsageFile before any line is parsed; parseOneLine depends on it having
	 * been set.
	 */
	public static SimpleDateFormat simpleDateFormat = null;


	/**
	 * Parse the licence file and return its actions. ONLY the entries within the
	 * chart options' time interval are considered
	 * @return null if the file name is empty or the file could not be read
	 */
	public static LicenseUsageAction[] parseLicenseUsageFile(String fileName, String dateFormat, ChartOptions chartOptions) {
		if (fileName == null || fileName.trim().equals("")) {
			return null;
		}

		if (dateFormat == null || dateFormat.trim().equals("")) {
			dateFormat = DEFAULT_DATE_FORMAT;
		}

		simpleDateFormat = new SimpleDateFormat(dateFormat);

		Vector actions = new Vector();
		LicenseUsageAction[] data = null;

		try {
			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while((line = br.readLine()) != null) {
				LicenseUsageAction licAct = parseOneLine(line, chartOptions);
				if (licAct != null) {
					actions.addElement(licAct);
				}
			}

			br.close();

			// An empty or fully filtered file still yields an empty array, not null; null comes
			// only from a blank file name or an I/O error.
			data = new LicenseUsageAction[actions.size()];
			actions.copyInto(data);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Parse one line into one action
	 * @return null if line is invalid or line is outside of the time interval
	 */
	private static LicenseUsageAction parseOneLine(String line, ChartOptions chartOptions) {
		if (line == null || line.trim().equals("")) {
			return null;
		}

		// The date is parsed from the start of the line, and pos ends just past it. A line whose
		// date fails to parse, or that holds nothing but a date, is dropped.
		ParsePosition pos = new ParsePosition(0);
		Date date = simpleDateFormat.parse(line, pos);

		if (date == null || !withinTimeInterval(date, chartOptions) || pos.getIndex() >= line.length()) {
			return null;
		}

		line = line.substring(pos.getIndex());

		// StringTokenizer skips empty tokens, so a remainder of ', Session.Open, 10, 3' trims to
		// action 'Session.Open', 10 total seats and 3 active sessions. Any missing field becomes
		// an empty string.
		StringTokenizer st = new StringTokenizer(line, DELIMITERS);
		String action = st.hasMoreTokens() ? st.nextToken() : "";
		String totalSeats = st.hasMoreTokens() ? st.nextToken() : "";
		String activeSessions = st.hasMoreTokens() ? st.nextToken() : "";

		if (action != null) {
			action = action.trim();
		}

		if (totalSeats != null) {
			totalSeats = totalSeats.trim();
		}

		if (activeSessions != null) {
			activeSessions = activeSessions.trim();
		}

		Vector v = new Vector();
		while (st.hasMoreTokens()) {
			v.addElement(st.nextToken());
		}

		String[] data = null;

		if (v.size() > 1) {
			data = new String[v.size()];
			v.copyInto(data);
		}

		return toLicenseUsageAction(date, action, totalSeats, activeSessions, data);
	}

	/**
	 * NUMBER_DAYS keeps dates strictly after the current time minus that many days, measured anew
	 * on each call. CUSTOM_TIME keeps dates after the start, up to and including the end. Any
	 * other time type keeps nothing.
	 */
	private static boolean withinTimeInterval(Date date, ChartOptions options) {
		boolean result = false;

		switch (options.getTimeType()) {
			case ChartOptions.ALL_THE_TIME: {
					result = true;
					break;
				}
			case ChartOptions.NUMBER_DAYS: {
					GregorianCalendar cal = new GregorianCalendar();
					cal.add(GregorianCalendar.DAY_OF_MONTH, - options.getNumberOfDays());
					result = cal.getTime().compareTo(date) < 0;
					break;
				}

			case ChartOptions.CUSTOM_TIME: {
					result = (options.getStartTime().compareTo(date) < 0 &&
							  options.getEndTime().compareTo(date) >= 0);
					break;
				}
		}

		return result;
	}

	private static LicenseUsageAction toLicenseUsageAction(
		Date date,
		String actionStr,
		String totalSeatsStr,
		String activeSessionsStr,
		String[] data) {
		if (actionStr == null) {
			return null;
		}

		int action = getAction(actionStr);

		if (action == LicenseUsageAction.ACTION_UNDEF) {
			return null;
		}

		int totalSeats = LicenseUsageAction.UNKNOWN_TOTALSEATS;
		int activeSessions = LicenseUsageAction.UNKNOWN_ACTIVESESSIONS;

		// If the seat count parses but the session count does not, the seat count is kept and only
		// the sessions stay -1. An empty or non-numeric seat count leaves both unknown.
		try {
			totalSeats = Integer.valueOf(totalSeatsStr).intValue();
			activeSessions = Integer.valueOf(activeSessionsStr).intValue();
		}
		catch (NumberFormatException e) {

		}
		return new LicenseUsageAction(date, action, totalSeats, activeSessions, data);
	}

	/**
	 * Matches the exact, case-sensitive action names; anything else is ACTION_UNDEF, and the line
	 * is discarded.
	 */
	private static int getAction(String action) {
		if (action.equals(ACTION_SESSION_OPEN)) {
			return LicenseUsageAction.LOG_IN;
		}

		if (action.equals(ACTION_SESSION_CLOSE)) {
			return LicenseUsageAction.LOG_OUT;
		}

		if (action.equals(ACTION_ADD_LICENSE)) {
			return LicenseUsageAction.ADD_LICENSE;
		}

		return LicenseUsageAction.ACTION_UNDEF;
	}
}

/*
 * Holds the chart's time filter, series colors and the available-license flag, and stores them as
 * key=value text lines. readOptions passes each line to parseOneEntry, which converts values with
 * getIntValue, getColor and getDate and calls a setter only when conversion succeeds. Missing or
 * malformed entries therefore keep the defaults from the field initializers or earlier values.
 * saveOptions writes the same keys in a form parseOneEntry reads back, and LicenseUsageParser
 * reads the time filter through the getters.
 */
package com.melsanor.jvueserver.reports;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

class ChartOptions {

	/**
	 * Time filter modes, stored in timeType and written as the first number of the Time entry; the
	 * start and end dates matter only for CUSTOM_TIME, and numberOfDays only for NUMBER_DAYS.
	 */
	public static final int ALL_THE_TIME = 0;
	public static final int NUMBER_DAYS = 1;
	public static final int CUSTOM_TIME = 2;

	private static final String TIME_KEY = "Time";
	private static final String ACTIVE_SESSION_COLOR_KEY = "Active Session Color";
	private static final String TOTAL_SEATS_COLOR_KEY = "Total Seats Color";
	private static final String OVERLOADED_COLOR_KEY = "Overloaded Color";
	private static final String SHOW_AVAILABLE_LICENSES_KEY = "Show Available Licenses";

	private static final Color DEFAULT_ACTIVE_SESSION_COLOR = Color.blue;
	private static final Color DEFAULT_TOTAL_SEATS_COLOR = Color.green;
	private static final Color DEFAULT_OVERLOADED_COLOR = Color.red;

	private int timeType = ALL_THE_TIME;
	private Date startTime = null;
	private Date endTime = null;
	private int numberOfDays = 0;

	private Color activeSessColor = DEFAULT_ACTIVE_SESSION_COLOR;
	private Color totalSeatsColor = DEFAULT_TOTAL_SEATS_COLOR;
	private Color overloadedColor = DEFAULT_OVERLOADED_COLOR;
	private boolean displayAvailableLicenses = true;

	public ChartOptions() {
	}

	/**
	 * Applies each line of the file on top of the current values, so calling it repeatedly merges
	 * files. On an I/O error the stack trace is printed and any entries already read stay applied.
	 */
	public void readOptions(String fileName) {
		try {
			FileInputStream fis = new FileInputStream(fileName);
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader br = new BufferedReader(isr);
			String line;

			while((line = br.readLine()) != null) {
				parseOneEntry(line);
			}

			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A line needs a key before the first '='; a line that starts with '=' or has none is ignored,
	 * as are unknown keys. For Time the value is split on commas: 'Time=1, 30' gives NUMBER_DAYS
	 * with 30 days, while 'Time=2, start, end' switches to CUSTOM_TIME only if both dates parse.
	 * An unknown type number or a missing count leaves all time settings unchanged.
	 */
	private void parseOneEntry(String line) {
		if (line == null || line.trim().equals("")) {
			return;
		}

		line = line.trim();
		int index = line.indexOf('=');

		if (index <= 0 || index >= line.length()) {
			return;
		}

		String key = line.substring(0, index).trim();
		String value = line.substring(index + 1).trim();



		if (key.equals(TIME_KEY)) {
			StringTokenizer st = new StringTokenizer(value, ",");

			if (st.hasMoreTokens()) {
				String token = st.nextToken();
				int type = -1;
				Integer intValue = getIntValue(token);

				if (intValue != null) {
					type = intValue.intValue();
				}

				if (type == ALL_THE_TIME) {
					setTimeType(ALL_THE_TIME);
				} else if (type == NUMBER_DAYS) {
					if (st.hasMoreTokens()) {
						intValue = getIntValue(st.nextToken());

						if (intValue != null) {
							setTimeType(NUMBER_DAYS);
							setNumberOfDays(intValue.intValue());
						}
					}
				} else if (type == CUSTOM_TIME) {
					Date start = null;
					Date end = null;

					if (st.hasMoreTokens()) {
						start = getDate(st.nextToken());
					}

					if (st.hasMoreTokens()) {
						end = getDate(st.nextToken());
					}

					if (start != null && end != null) {
						setTimeType(CUSTOM_TIME);
						setStartTime(start);
						setEndTime(end);
					}
				}
			}
		} else if (key.equals(ACTIVE_SESSION_COLOR_KEY)) {
			Color color = getColor(value);

			if (color != null) {
				setActiveSessColor(color);
			}
		} else if (key.equals(TOTAL_SEATS_COLOR_KEY)) {
			Color color = getColor(value);

			if (color != null) {
				setTotalSeatsColor(color);
			}
		} else if (key.equals(OVERLOADED_COLOR_KEY)) {
			Color color = getColor(value);

			if (color != null) {
				setOverloadedColor(color);
			}
		} else if (key.equals(SHOW_AVAILABLE_LICENSES_KEY)) {
			Integer intValue = getIntValue(value);

			if (intValue != null) {
				// Any nonzero integer, such as 1 or -1, turns the display on; 0 turns it off.
				setDisplayAvailableLicenses(intValue.intValue() == 0 ? false : true);
			}
		}
	}

	private Integer getIntValue(String str) {
		if (str == null) {
			return null;
		}

		Integer value = null;
		try {
			value = Integer.valueOf(str.trim());
		}
		catch (NumberFormatException e) {
		}

		return value;
	}

	/**
	 * Parses a decimal int as packed RGB; this Color constructor ignores the alpha byte, so the
	 * negative values written from getRGB read back as opaque colors. Non-numeric text yields
	 * null.
	 */
	private Color getColor(String str) {
		Color color = null;
		try {
			Integer intValue = Integer.valueOf(str);

			if (intValue != null) {
				color = new Color(intValue.intValue());
			}
		}
		catch (NumberFormatException e) {
		}

		return color;
	}


	/**
	 * Accepts a date only when the whole trimmed string matches yyyy-MM-dd HH:mm:ss; trailing text
	 * leaves the parse position short of the end, and null is returned.
	 */
	private Date getDate(String str) {
		if (str == null || str.trim().equals("")) {
			return null;
		}

		str = str.trim();
		ParsePosition pos = new ParsePosition(0);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = df.parse(str, pos);
		return (pos.getIndex() == str.length()) ? date : null;
	}

	/**
	 * Writes one line per key in the format parseOneEntry reads. The Time line puts ', ' after the
	 * type, followed by the count for NUMBER_DAYS or both formatted dates for CUSTOM_TIME, so
	 * ALL_THE_TIME is written as 'Time=0, ' and still reads back as type 0. Colors are written as
	 * getRGB ints and the flag as 1 or 0; I/O errors are ignored.
	 */
	public void saveOptions(String fileName) {
		try {
			FileOutputStream fos = new FileOutputStream(fileName);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			BufferedWriter bw = new BufferedWriter(osw);
			PrintWriter pw = new PrintWriter(bw);

			String line = TIME_KEY + "=" + getTimeType() + ", ";
			switch (getTimeType()) {
				case NUMBER_DAYS :
					line += getNumberOfDays();
					break;
				case CUSTOM_TIME :
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					line += df.format(getStartTime()) + ", " + df.format(getEndTime());
					break;

			}

			pw.println(line);

			pw.println(ACTIVE_SESSION_COLOR_KEY + "=" + getActiveSessColor().getRGB());
			pw.println(TOTAL_SEATS_COLOR_KEY + "=" + getTotalSeatsColor().getRGB());
			pw.println(OVERLOADED_COLOR_KEY + "=" + getOverloadedColor().getRGB());
			pw.println(SHOW_AVAILABLE_LICENSES_KEY + "=" + (displayAvailableLicenses() ? 1 : 0));

			pw.close();
			fos.close();

		}
		catch (IOException e) {
		}
	}

	public int getTimeType() {
		return timeType;
	}

	public void setTimeType(int type) {
		timeType = type;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date start) {
		startTime = start;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date end) {
		endTime = end;
	}


	public void setNumberOfDays(int days) {
		numberOfDays = days;
	}

	public int getNumberOfDays() {
		return numberOfDays;
	}

	public Color getActiveSessColor () {
		return activeSessColor;
	}

	public void setActiveSessColor(Color color) {
		activeSessColor = color;
	}

	public Color getTotalSeatsColor() {
		return totalSeatsColor;
	}

	public void setTotalSeatsColor(Color color) {
		totalSeatsColor = color;
	}

	public Color getOverloadedColor() {
		return overloadedColor;
	}

	public void setOverloadedColor(Color color) {
		overloadedColor = color;
	}

	public void setDisplayAvailableLicenses(boolean display) {
		displayAvailableLicenses = display;
	}

	public boolean displayAvailableLicenses() {
		return displayAvailableLicenses;
	}
}

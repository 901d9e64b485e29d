package com.melsanor.jvueserver.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeBuilder {

    private long millis = 0;

    private final StringBuilder buffer = new StringBuilder();
    /**
     * SimpleDateFormat is not thread-safe, and this static instance is shared by every
     * TimeBuilder, so asDate formats under its lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * The default value is the epoch, matching millis = 0.
     */
    private Date date = new Date(millis);

    /**
     * Number of milliseconds in one second
     *
     * @type  long
     */
    private static final long SECOND_MILLIS = 1000;

    /**
     * Number of milliseconds in one minute
     *
     * @type  long
     */
    private static final long MINUTE_MILLIS = 60 * SECOND_MILLIS;

    /**
     * Number of milliseconds in one hour
     *
     * @type  long
     */
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;

    /**
     * Number of milliseconds in one day
     *
     * @type  long
     */
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

    /**
     * Number of milliseconds in one week
     *
     * @type  long
     */
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

    public TimeBuilder() {
    }

    /**
     * Constructor
     */
    public TimeBuilder(long millis) {
        this.millis = millis;
        this.date = new Date(millis);
    }

    public TimeBuilder inMillis(long millis) {
        this.millis = millis;
        this.date = new Date(millis);
        return this;
    }

    /**
     * Provides the string representation of the date with
     * the format "yyyy-MM-dd HH:mm:ss (x ms)".
     *
     * @return the formatted date
     */
    public String asDate() {
        // One buffer is reused and cleared on each call, so a single TimeBuilder must not be used
        // from several threads.
        buffer.setLength(0);
        String formatted;
        synchronized (DATE_FORMAT) {
            formatted = DATE_FORMAT.format(date);
        }
        buffer.append(formatted);
        appendSuffix();
        return buffer.toString();
    }

    private void appendSuffix() {
        buffer.append(" (").append(millis).append(" ms)");
    }

    /**
     * Provides a human-readable version of this time interval
     * with the format "x weeks x days x hours x mins x s".
     *
     * @return the string representation of the interval
     */
    public String asDuration() {
        buffer.setLength(0);
        long tempMillis = this.millis;
        // The order must run from largest unit to smallest so each step receives the remainder of
        // the one before. For example, 90061000 ms gives "1 days 1 hours 1 mins 1 s (90061000
        // ms)".
        tempMillis = weekPart(tempMillis);
        tempMillis = dayPart(tempMillis);
        tempMillis = hoursPart(tempMillis);
        tempMillis = minutesPart(tempMillis);
        secondsPart(tempMillis);
        appendSuffix();
        return buffer.toString();
    }

    /**
     * Presents the weeks part
     */
    private long weekPart(long millis) {
        long weeks = millis / WEEK_MILLIS;
        long remainingMillis = millis - weeks * WEEK_MILLIS;
        // Zero units are left out entirely, and plurals are not adjusted, so 1 week prints as "1
        // weeks".
        String weeksStr = (weeks > 0) ? weeks + " weeks " : "";
        buffer.append(weeksStr);
        return remainingMillis;
    }

    /**
     * Presents the days part
     */
    private long dayPart(long millis) {
        long days = millis / DAY_MILLIS;
        long remainingMillis = millis - days * DAY_MILLIS;
        String daysStr = (days > 0) ? days + " days " : "";
        buffer.append(daysStr);
        return remainingMillis;
    }

    /**
     * Presents the hours part
     */
    private long hoursPart(long millis) {
        long hours = millis / HOUR_MILLIS;
        long remainingMillis = millis - hours * HOUR_MILLIS;
        String hoursStr = (hours > 0) ? hours + " hours " : "";
        buffer.append(hoursStr);
        return remainingMillis;
    }

    /**
     * Presents the minutes part
     */
    private long minutesPart(long millis) {
        long mins = millis / MINUTE_MILLIS;
        long remainingMillis = millis - mins * MINUTE_MILLIS;
        String minsStr = (mins > 0) ? mins + " mins " : "";
        buffer.append(minsStr);
        return remainingMillis;
    }

    /**
     * Presents the seconds part
     */
    private void secondsPart(long millis) {
        // Leftover milliseconds are truncated, and seconds are always printed, even when zero.
        long secs = millis / SECOND_MILLIS;
        buffer.append(secs).append(" s");
    }
}

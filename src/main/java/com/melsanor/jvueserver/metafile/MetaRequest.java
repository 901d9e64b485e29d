/*
 * Describes one metafile job: an input path or URL, an optional local file, a repeat schedule with
 * options, and timing and cancel state. The worker attaches a MetaResult to report the outcome.
 * Two requests are equal when their trimmed input strings match, and this is how lookups in the
 * queue and active list find, replace and cancel a stored request.
 */
package com.melsanor.jvueserver.metafile;

import java.io.Serializable;

public class MetaRequest implements Serializable, Comparable {

    public static final int ONCE = 0;
    public static final int DAILY = 1;
    public static final int WEEKLY = 2;
    public static final int MONTHLY = 3;

    private String m_input;
    private String m_localFile;
    private int m_schedule;
    /**
     * The meaning depends on the schedule. For DAILY, [0] is a number of days. For WEEKLY, [0] is
     * a number of weeks; for MONTHLY, [0] is the week of month. For both, [1] is a Calendar day of
     * week.
     */
    private int[] m_opts;
    private long m_startTime;
    private long m_endTime;
    /**
     * Zero means the request has never run, and the worker treats it as due at once.
     */
    private long m_nextRun = 0;
    private long m_lastRun = 0;
    private MetaResult m_result;
    private boolean m_canceled = false;
    private boolean m_processSubFolders = false;

    /**
     * The start time defaults to now, which sets the request's place in the queue ordered by time.
     */
    public MetaRequest(String input, String localFile) {
        m_input = input;
        m_localFile = localFile;
        m_startTime = System.currentTimeMillis();
    }

    public String getInput() {
        return m_input;
    }

    public String getLocalFile() {
        return m_localFile;
    }

    public void setStartTime(long startTime) {
        m_startTime = startTime;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public void setEndTime(long endTime) {
        m_endTime = endTime;
    }

    public long getEndTime() {
        return m_endTime;
    }

    public void setNextRunTime(long nextRunTime) {
        m_nextRun = nextRunTime;
    }

    public long getNextRunTime() {
        return m_nextRun;
    }

    public void setLastRunTime(long lastRunTime) {
        m_lastRun = lastRunTime;
    }

    public long getLastRunTime() {
        return m_lastRun;
    }

    public void setSchedule(int schedule) {
        m_schedule = schedule;
    }

    public int getSchedule() {
        return m_schedule;
    }

    public void setOptions(int[] opts) {
        m_opts = opts;
    }

    public int[] getOptions() {
        return m_opts;
    }

    public void setResult(MetaResult result) {
        m_result = result;
    }

    public MetaResult getResult() {
        return m_result;
    }

    @Override
    public int hashCode() {
        return m_input.hashCode();
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof MetaRequest)) {
            return false;
        }

        MetaRequest req = (MetaRequest) obj;
        return (m_input.trim().equals(req.m_input.trim()));

    }

    public void setCanceled(boolean canceled) {
        m_canceled = canceled;
    }

    public boolean isCanceled() {
        return m_canceled;
    }

    public void setRecursive(boolean bRecursive) {
        m_processSubFolders = bRecursive;
    }

    public boolean isRecursive() {
        return m_processSubFolders;
    }

    @Override
    public String toString() {
        return "[MetaRequest:<<" + m_input + ">>]";
    }

    /**
     * Orders by start time, earliest first. Anything that is not a MetaRequest sorts before this
     * one.
     */
    @Override
    public int compareTo(Object obj) {
        if (obj instanceof MetaRequest) {
            long l = ((MetaRequest) obj).getStartTime();
            return l > m_startTime ? -1 : (l == m_startTime ? 0 : 1);
        }
        return 1;
    }

}

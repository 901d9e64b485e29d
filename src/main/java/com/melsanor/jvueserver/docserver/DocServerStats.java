/*
 * Keeps server-wide counters for how long callers spent blocked and executing: running totals,
 * single-interval peaks, and a 75-minute sliding window held by the nested RunningTime. It also
 * holds the per-document DocStats of open documents, keyed by a long handle. When a handle is
 * removed through removeOpenDoc, its DocStats is ranked into four bounded lists ordered by
 * processed time, blocked time, loading time and loading memory, while addCrashedDoc keeps a
 * most-recent-first list of the same bound. The copy constructor produces a snapshot whose
 * collections are separate but still share the DocStats objects, and the two toString forms render
 * everything either through a Tagger or as indented plain text. No method is synchronized.
 */
package com.melsanor.jvueserver.docserver;

import com.melsanor.jvueserver.util.DataSizeBuilder;
import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.TimeBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A collection of statistics data about the state of the DocServer.  This
 * can be considered a snapshot of the current state.
 **/

public class DocServerStats implements Serializable
{
    /**
     * Sum in milliseconds of every span passed to updateBlockedTime; the peak is the longest
     * single span and the running window holds only the part that fell in recent segments.
     */
    private long m_totalBlockedTime;
    private long m_peakBlockedTime;
    private RunningTime m_runningBlockedTime;

    /**
     * The same three measures for execution spans passed to updateExecTime.
     */
    private long m_totalExecTime;
    private long m_peakExecTime;
    private RunningTime m_runningExecTime;

    /**
     * Written only by their setters and reported as a byte size and a millisecond duration.
     */
    private long m_memoryPrivateBytes;
    private long m_uptime;

    /**
     * May be null; when set, getRecentExecTime uses it to count an execution still in progress,
     * and the Tagger output gains one extra child.
     */
    private RuntimeContext m_lastRuntimeContext;

    /**
     * Upper bound shared by the crashed list and the four peak lists, and also the initial
     * capacity of each.
     */
    private final int m_maxStatsSize;
    /**
     * Keys are Long handles (autoboxed from the long given to putOpenDoc) and values are the
     * DocStats of documents still open.
     */
    private final HashMap m_openDocs;
    /**
     * Newest first; see addCrashedDoc.
     */
    private final ArrayList m_crashedDocs;
    /**
     * Each peak list is sorted by its measure in descending order and holds at most m_maxStatsSize
     * entries; only the matching updatePeak method changes it.
     */
    private final ArrayList m_peakProcessedTimeDocs;
    private final ArrayList m_peakBlockedTimeDocs;
    private final ArrayList m_peakLoadingTimeDocs;
    private final ArrayList m_peakLoadingMemoryDocs;


    /**
     * Starts every counter at zero, with no runtime context and empty collections; both
     * RunningTime windows are aligned to the current time.
     */
    public DocServerStats(int nMaxStatsSize)
    {
        m_totalBlockedTime = 0;
        m_peakBlockedTime = 0;
        m_runningBlockedTime = new RunningTime();
        m_totalExecTime = 0;
        m_peakExecTime = 0;
        m_runningExecTime = new RunningTime();
        m_memoryPrivateBytes = 0;
        m_uptime = 0;
        m_lastRuntimeContext = null;
    
        m_maxStatsSize = nMaxStatsSize;
        m_openDocs = new HashMap();
        m_crashedDocs = new ArrayList(m_maxStatsSize);
        m_peakProcessedTimeDocs = new ArrayList(m_maxStatsSize);
        m_peakBlockedTimeDocs = new ArrayList(m_maxStatsSize);
        m_peakLoadingTimeDocs = new ArrayList(m_maxStatsSize);
        m_peakLoadingMemoryDocs = new ArrayList(m_maxStatsSize);
    }

    /**
     * Copies scalar values and duplicates the windows and runtime context through their copy
     * constructors. Every collection is cloned shallowly, so adding or removing entries on either
     * object leaves the other alone, but both refer to the same DocStats objects.
     */
    public DocServerStats(DocServerStats docServerStats)
    {
        m_totalBlockedTime = docServerStats.getTotalBlockedTime();
        m_peakBlockedTime = docServerStats.getPeakBlockedTime();
        m_runningBlockedTime = new RunningTime(docServerStats.m_runningBlockedTime);
        m_totalExecTime = docServerStats.getTotalExecTime();
        m_peakExecTime = docServerStats.getPeakExecTime();
        m_runningExecTime = new RunningTime(docServerStats.m_runningExecTime);
        m_memoryPrivateBytes = docServerStats.getMemoryPrivateBytes();
        m_uptime = docServerStats.getUptime();
        m_lastRuntimeContext =
            (docServerStats.getLastRuntimeContext() != null ?
             new RuntimeContext(docServerStats.getLastRuntimeContext()) : null);

        m_maxStatsSize = docServerStats.m_maxStatsSize;
        m_openDocs = (HashMap)docServerStats.m_openDocs.clone();
        m_crashedDocs = (ArrayList)docServerStats.m_crashedDocs.clone();
        m_peakProcessedTimeDocs = 
            (ArrayList)docServerStats.m_peakProcessedTimeDocs.clone();
        m_peakBlockedTimeDocs =
            (ArrayList)docServerStats.m_peakBlockedTimeDocs.clone();
        m_peakLoadingTimeDocs = 
            (ArrayList)docServerStats.m_peakLoadingTimeDocs.clone();
        m_peakLoadingMemoryDocs = 
            (ArrayList)docServerStats.m_peakLoadingMemoryDocs.clone();
    }

    /**
     * Both arguments are millisecond timestamps on the same clock as System.currentTimeMillis,
     * since RunningTime compares its segments with that clock; the span release minus lock feeds
     * the total, the peak and the window.
     */
    public void updateBlockedTime(long nLockTime, long nReleaseTime)
    {
        long nBlockedTime = nReleaseTime - nLockTime;

        m_totalBlockedTime += nBlockedTime;
        if (nBlockedTime > m_peakBlockedTime) {
            m_peakBlockedTime = nBlockedTime;
        }
        m_runningBlockedTime.updateTimes(nLockTime, nReleaseTime);
    }

    public long getTotalBlockedTime()
    {
        return m_totalBlockedTime;
    }

    public long getPeakBlockedTime()
    {
        return m_peakBlockedTime;
    }

    /**
     * Sum of the blocked time in window segments still inside the last 75 minutes at the moment of
     * the call.
     */
    public long getRecentBlockedTime()
    {
        return m_runningBlockedTime.getTime();
    }

    public void updateExecTime(long nStartExecTime, long nEndExecTime)
    {
        long nExecTime = nEndExecTime - nStartExecTime;

        m_totalExecTime += nExecTime;
        if (nExecTime > m_peakExecTime) {
            m_peakExecTime = nExecTime;
        }
        m_runningExecTime.updateTimes(nStartExecTime, nEndExecTime);
    }

    public long getTotalExecTime()
    {
        return m_totalExecTime;
    }

    public long getPeakExecTime()
    {
        return m_peakExecTime;
    }
    
    /**
     * Windowed execution time, plus the time already spent by an execution that has started but
     * not yet ended.
     */
    public long getRecentExecTime()
    {
        long nRecentExecTime = m_runningExecTime.getTime();
        RuntimeContext runtimeContext = getLastRuntimeContext();
        if (runtimeContext != null) {
            long nStartExecTime = runtimeContext.getExecStartTime();
            long nEndExecTime = runtimeContext.getExecEndTime();
            // An end time earlier than the start marks an execution in progress; for example, a
            // start 10,000 ms before now with an older end adds 10,000 ms to the windowed sum.
            if (nEndExecTime < nStartExecTime) {
                nRecentExecTime += System.currentTimeMillis() - nStartExecTime;
            }
        }
        return nRecentExecTime;
    }

    public void setMemoryPrivateBytes(long nMemPrivate)
    {
        m_memoryPrivateBytes = nMemPrivate;
    }

    public long getMemoryPrivateBytes()
    {
        return m_memoryPrivateBytes;
    }

    public void setUptime(long nUptime)
    {
        m_uptime = nUptime;
    }

    public long getUptime()
    {
        return m_uptime;
    }

    public void setLastRuntimeContext(RuntimeContext lastRuntimeContext)
    {
        m_lastRuntimeContext = lastRuntimeContext;
    }

    public RuntimeContext getLastRuntimeContext()
    {
        return m_lastRuntimeContext;
    }

    public int getOpenDocCount()
    {
        return m_openDocs.size();
    }

    /**
     * hDoc is boxed to Long for the key; putting an existing handle replaces its DocStats without
     * ranking the old one.
     */
    public void putOpenDoc(long hDoc, DocStats docStats)
    {
        m_openDocs.put(hDoc, docStats);
    }

    /**
     * Ranking happens only here and only for a handle that was open; an unknown handle returns
     * null and leaves every list unchanged.
     */
    public DocStats removeOpenDoc(long hDoc)
    {
        DocStats returnDocStats = 
            (DocStats)m_openDocs.remove(Long.valueOf(hDoc));

        if (returnDocStats != null) {
            updatePeakProcessedTimeDocs(returnDocStats);
            updatePeakBlockedTimeDocs(returnDocStats);
            updatePeakLoadingTimeDocs(returnDocStats);
            updatePeakLoadingMemoryDocs(returnDocStats);
        }
        return returnDocStats;
    }

    /**
     * Returns the live key set's iterator of Long handles, not a copy, so the map must not be
     * changed structurally while it is in use.
     */
    public Iterator getOpenDocsIterator()
    {
        return m_openDocs.keySet().iterator();
    }

    public DocStats getOpenDoc(long hDoc)
    {
        return (DocStats)m_openDocs.get(hDoc);
    }

    /**
     * Collects Long handles, not DocStats, of open documents whose remote host equals hostName.
     * hostName must not be null because equals is called on it, while a DocStats with a null host
     * simply does not match.
     */
    public List getDocsFromRemoteHost(String hostName)
    {
        ArrayList docList = new ArrayList();
        Map.Entry entry;
        DocStats docStats;

        Set hDocSet = m_openDocs.entrySet();
        Iterator hDocIter = hDocSet.iterator();
        while (hDocIter.hasNext()) {
            entry = (Map.Entry)hDocIter.next();
            docStats = (DocStats)entry.getValue();
            if (docStats != null && 
                hostName.equals(docStats.getRemoteHost())) {
                docList.add(entry.getKey());
            }
        }
        return docList;
    }

    /**
     * Keeps a newest-first list without repeats. The same DocStats instance is removed first
     * (DocStats does not override equals, so matching is by identity), then the oldest entry is
     * dropped if the list is full, and the doc goes to the front. With a bound of 3, adding D to
     * [C, B, A] gives [D, C, B], and adding B again to [C, B, A] gives [B, C, A].
     */
    public void addCrashedDoc(DocStats docStats)
    {
        m_crashedDocs.remove(docStats);

        int nSize = m_crashedDocs.size();
        if (nSize >= m_maxStatsSize) {
            m_crashedDocs.remove(nSize - 1);
        }
        m_crashedDocs.add(0, docStats);
    }

    /**
     * Inserts the doc before the first entry with a strictly smaller total processed time,
     * dropping the last entry when the list is full; if nothing is smaller, it appends the doc
     * only when room remains. Equal values therefore rank after existing ones. With a bound of 3
     * and times [90, 50, 20], a new 60 yields [90, 60, 50], while a new 10 is discarded.
     */
    private void updatePeakProcessedTimeDocs(DocStats docStats)
    {
        int nSize = m_peakProcessedTimeDocs.size();
        long nProcessedTime = docStats.getTotalProcessedTime();
        boolean bAddedDoc = false;

        for (int i = 0; i < nSize; i++) {
            if (nProcessedTime > 
                ((DocStats)m_peakProcessedTimeDocs.get(i)).
                getTotalProcessedTime()) {
                // The size was read before insertion, so removing the last entry first keeps the
                // list from growing past m_maxStatsSize.
                if (nSize >= m_maxStatsSize) {
                    m_peakProcessedTimeDocs.remove(nSize - 1);
                }
                m_peakProcessedTimeDocs.add(i, docStats);
                bAddedDoc = true;
                break;
            }
        }

        // No smaller entry was found, so the doc is the smallest so far and is kept only if the
        // list has room.
        if (!bAddedDoc && nSize < m_maxStatsSize) {
            m_peakProcessedTimeDocs.add(docStats);
        }
    }

    /**
     * Same ranking as updatePeakProcessedTimeDocs, keyed on the document's total blocked time.
     */
    private void updatePeakBlockedTimeDocs(DocStats docStats)
    {
        int nSize = m_peakBlockedTimeDocs.size();
        long nBlockedTime = docStats.getTotalBlockedTime();
        boolean bAddedDoc = false;

        for (int i = 0; i < nSize; i++) {
            if (nBlockedTime > 
                ((DocStats)m_peakBlockedTimeDocs.get(i)).getTotalBlockedTime()) {
                if (nSize >= m_maxStatsSize) {
                    m_peakBlockedTimeDocs.remove(nSize - 1);
                }
                m_peakBlockedTimeDocs.add(i, docStats);
                bAddedDoc = true;
                break;
            }
        }

        if (!bAddedDoc && nSize < m_maxStatsSize) {
            m_peakBlockedTimeDocs.add(docStats);
        }
    }
    
    /**
     * Same ranking keyed on loading time; a DocStats whose loading time was never set holds -1 and
     * ranks below any recorded value.
     */
    private void updatePeakLoadingTimeDocs(DocStats docStats)
    {
        int nSize = m_peakLoadingTimeDocs.size();
        long nLoadingTime = docStats.getLoadingTime();
        boolean bAddedDoc = false;

        for (int i = 0; i < nSize; i++) {
            if (nLoadingTime > 
                ((DocStats)m_peakLoadingTimeDocs.get(i)).getLoadingTime()) {
                if (nSize >= m_maxStatsSize) {
                    m_peakLoadingTimeDocs.remove(nSize - 1);
                }
                m_peakLoadingTimeDocs.add(i, docStats);
                bAddedDoc = true;
                break;
            }
        }

        if (!bAddedDoc && nSize < m_maxStatsSize) {
            m_peakLoadingTimeDocs.add(docStats);
        }
    }

    /**
     * Same ranking keyed on loading memory, where an unset value of -1 likewise ranks last.
     */
    private void updatePeakLoadingMemoryDocs(DocStats docStats)
    {
        int nSize = m_peakLoadingMemoryDocs.size();
        long nLoadingMemory = docStats.getLoadingMemory();
        boolean bAddedDoc = false;

        for (int i = 0; i < nSize; i++) {
            if (nLoadingMemory > 
                ((DocStats)m_peakLoadingMemoryDocs.get(i)).
                getLoadingMemory()) {
                if (nSize >= m_maxStatsSize) {
                    m_peakLoadingMemoryDocs.remove(nSize - 1);
                }
                m_peakLoadingMemoryDocs.add(i, docStats);
                bAddedDoc = true;
                break;
            }
        }

        if (!bAddedDoc && nSize < m_maxStatsSize) {
            m_peakLoadingMemoryDocs.add(docStats);
        }
    }

    /**
     * Wraps each open DocStats in an "Open documents" element whose declared child count is the
     * map size; entries come in HashMap order, which is unspecified.
     */
    private String toString(Map statsMap, Tagger tagger)
	{
		StringBuffer strBuffer = new StringBuffer();

		tagger.startTag(strBuffer, "Open documents", statsMap.size());

		Iterator iter = statsMap.values().iterator();
		while (iter.hasNext()) {
			DocStats docStats = (DocStats)iter.next();
			strBuffer.append(docStats.toString(tagger));
		}
		tagger.endTag(strBuffer, "Open documents");

		return strBuffer.toString();
	}
    
    /**
     * Plain-text form: each value on its own indented line, or "none" when the map is empty.
     */
    private String toString(Map statsMap)
	{
		if (statsMap.isEmpty()) {
			return "\n    none";
		}

		StringBuffer strBuffer = new StringBuffer();

		Iterator iter = statsMap.values().iterator();
		while (iter.hasNext()) {
			strBuffer.append("\n    " + iter.next());
		}
		return strBuffer.toString();
	}

    /**
     * Like the map form but with a caller-supplied title and the list's own order, so peak lists
     * print from highest to lowest and the crashed list from newest to oldest.
     */
    private String toString(List statsList, String title, Tagger tagger)
	{
		StringBuffer strBuffer = new StringBuffer();

		tagger.startTag(strBuffer, title, statsList.size());

		Iterator iter = statsList.iterator();
		while (iter.hasNext()) {
			DocStats docStats = (DocStats)iter.next();
			strBuffer.append(docStats.toString(tagger));
		}
		tagger.endTag(strBuffer, title);

		return strBuffer.toString();
	}

	private String toString(List statsList)
	{
		if (statsList.isEmpty()) {
			return "\n    none";
		}

		StringBuffer strBuffer = new StringBuffer();

		Iterator iter = statsList.iterator();
		while (iter.hasNext()) {
			strBuffer.append("\n    " + iter.next());
		}
		return strBuffer.toString();
	}

    public String toString(Tagger tagger)
    {
        TimeBuilder time = new TimeBuilder();
        DataSizeBuilder size = new DataSizeBuilder();
        StringBuffer strBuffer = new StringBuffer();

        // The child count must match what follows: eight measures, the max stats size and six
        // collection elements make 15, plus one when a runtime context is appended.
        tagger.startTag(strBuffer, "Doc Server Statistics",
			null != m_lastRuntimeContext ? 16 : 15);

        tagger.addElement(strBuffer, "Total blocked time",
			time.inMillis(m_totalBlockedTime).asDuration());
        tagger.addElement(strBuffer, "peak blocked time",
			time.inMillis(m_peakBlockedTime).asDuration());
        tagger.addElement(strBuffer, "recent blocked time",
			time.inMillis(getRecentBlockedTime()).asDuration());

        tagger.addElement(strBuffer, "Total processed time",
			time.inMillis(m_totalExecTime).asDuration());
        tagger.addElement(strBuffer, "peak processed time",
			time.inMillis(m_peakExecTime).asDuration());
        tagger.addElement(strBuffer, "recent processed time",
			time.inMillis(getRecentExecTime()).asDuration());

        tagger.addElement(strBuffer, "Memory private bytes",
			size.inBytes(m_memoryPrivateBytes).toString());

        tagger.addElement(strBuffer, "up time",
			time.inMillis(m_uptime).asDuration());

		if (null != m_lastRuntimeContext)
		{
			strBuffer.append(m_lastRuntimeContext.toString(tagger));
		}

		tagger.addElement(strBuffer, "Max stats size", "" + m_maxStatsSize);
		strBuffer.append(toString(m_openDocs, tagger));
		strBuffer.append(toString(m_crashedDocs,
			"Documents that caused a crash", tagger));
		strBuffer.append(toString(m_peakProcessedTimeDocs,
			"Documents with peak processing times", tagger));
		strBuffer.append(toString(m_peakBlockedTimeDocs,
			"Documents with peak blocked times", tagger));
		strBuffer.append(toString(m_peakLoadingTimeDocs,
			"Documents with peak loading times", tagger));
		strBuffer.append(toString(m_peakLoadingMemoryDocs,
			"Documents with peak loading memory", tagger));

        tagger.endTag(strBuffer, "Doc Server Statistics");
        return strBuffer.toString();
    }

    /**
     * Plain-text version of the same report; a null runtime context prints as "null" through
     * string concatenation.
     */
    @Override
    public String toString()
    {
        TimeBuilder time = new TimeBuilder();
        DataSizeBuilder size = new DataSizeBuilder();

        return "DocServer Statistics" +
            "\n  Total blocked time: " +
            time.inMillis(m_totalBlockedTime).asDuration() +
            ", peak blocked time: " +
            time.inMillis(m_peakBlockedTime).asDuration() +
            ", recent blocked time: " +
            time.inMillis(getRecentBlockedTime()).asDuration() +
            "\n  Total processed time: " +
            time.inMillis(m_totalExecTime).asDuration() +
            ", peak processed time: " +
            time.inMillis(m_peakExecTime).asDuration() +
            ", recent processed time: " +
            time.inMillis(getRecentExecTime()).asDuration() +
            "\n  Memory private bytes: " +
            size.inBytes(m_memoryPrivateBytes).toString() +
            ", up time: " +
            time.inMillis(m_uptime).asDuration() +
            "\n  Runtime context: " +
            m_lastRuntimeContext +
            "\n  Max stats size: " +
            m_maxStatsSize +
            "\n\n  Open documents: " + toString(m_openDocs) +
            "\n\n  Documents that caused a crash: " + toString(m_crashedDocs) +
            "\n\n  Documents with peak processing times: " + toString(m_peakProcessedTimeDocs) +
            "\n\n  Documents with peak blocked times: " + toString(m_peakBlockedTimeDocs) + 
            "\n\n  Documents with peak loading times: " + toString(m_peakLoadingTimeDocs) +
            "\n\n  Documents with peak loading memory: " + toString(m_peakLoadingMemoryDocs);

    }

    /**
     * Accumulates time over a sliding window of fixed-length segments,
     * so that only recent activity is reported.
     **/
    private static class RunningTime implements Serializable
    {
        /**
         * Five segments of 15 minutes each (900,000 ms), so the window covers the latest 75
         * minutes.
         */
        private static final int SEGMENT_COUNT = 5;
        private static final int SEGMENT_MILLIS = 1000 * 60 * 15;

        /**
         * Segment number, counted in whole segments since the epoch, of the oldest slot
         * m_timeSegments[0]; slot SEGMENT_COUNT - 1 is the newest.
         */
        private long m_startTime;
        private long[] m_timeSegments;

        /**
         * Puts the current segment in the last slot; for example, at segment number 100 the start
         * is 96 and slot 4 covers segment 100.
         */
        RunningTime()
        {
            m_startTime = 
                (System.currentTimeMillis() / SEGMENT_MILLIS) - 
                SEGMENT_COUNT + 1;
            m_timeSegments = new long[SEGMENT_COUNT];
        }

        /**
         * Copies the start and a fresh array, so later updates to either window stay independent.
         */
        RunningTime(RunningTime runningTime)
        {
            m_startTime = runningTime.m_startTime;
            m_timeSegments = 
                Arrays.copyOf(runningTime.m_timeSegments, SEGMENT_COUNT);
        }

        /**
         * Spreads one interval across the segments it touches, first sliding the window so that
         * the interval's release segment becomes the last slot.
         */
        void updateTimes(long nLockTime, long nReleaseTime)
        {
            int nAtIndex, nToIndex;
            int nShift;
            long nAtTime, nToTime;
            long nCalcStartTime;
            long nStartTime = nLockTime / SEGMENT_MILLIS;
            long nEndTime = nReleaseTime / SEGMENT_MILLIS;
            // This start puts the release segment in the last slot, so nToIndex below is always
            // SEGMENT_COUNT - 1.
            long nCurStartTime = nEndTime - SEGMENT_COUNT + 1;

            // Shift the window forward, dropping segments that fell out of it
            if (nCurStartTime > m_startTime) {
                // For example, a start of 10 and a new end segment of 16 give a start of 12 and a
                // shift of 2, moving slots 2..4 to 0..2 and zeroing slots 3 and 4; shifts of 5 or
                // more clear every slot.
                nShift = (int)(nCurStartTime - m_startTime);
                m_startTime = nCurStartTime;
                if (nShift > SEGMENT_COUNT) { nShift = SEGMENT_COUNT; }
                if (nShift < 0) { nShift = 0; }
                for (int i = 0; i < SEGMENT_COUNT - nShift; i++) {
                    m_timeSegments[i] = m_timeSegments[i + nShift];
                }
                for (int i = SEGMENT_COUNT - nShift; i < SEGMENT_COUNT; i++) {
                    m_timeSegments[i] = 0;
                }
            }

            // Offsets are taken from nCurStartTime, and a lock segment older than the window is
            // clamped to slot 0.
            nCalcStartTime = nCurStartTime;
            nAtIndex = (nStartTime > nCalcStartTime ?
                        (int)(nStartTime - nCalcStartTime) : 0);
            nToIndex = (int)(nEndTime - nCalcStartTime);

            // An interval within a single segment adds its whole span to the last slot.
            if (nAtIndex == nToIndex) {
                incTimeSegment(nToIndex, nReleaseTime - nLockTime);
            }
            else {
                // Otherwise the lock segment gets the time up to its boundary, each segment in
                // between a full 900,000 ms, and the release segment the time from its own
                // boundary. With lock 3,500,000 and release 3,700,000 (segments 3 and 4, window
                // start 0), slots 3 and 4 each get 100,000 ms.
                nAtTime = nStartTime;
                nToTime = (nAtTime + 1) * SEGMENT_MILLIS;
                incTimeSegment(nAtIndex, nToTime - nLockTime);
                nAtIndex++;
                while (nAtIndex < nToIndex) {
                    incTimeSegment(nAtIndex, SEGMENT_MILLIS);
                    nAtIndex++;
                }
                nAtTime = nEndTime * SEGMENT_MILLIS;
                incTimeSegment(nToIndex, nReleaseTime - nAtTime);
            }
        }

        /**
         * Out-of-range slots are ignored, so time outside the array is dropped.
         */
        private void incTimeSegment(int nIndex, long nMillis)
        {
            if (nIndex >= 0 && nIndex < m_timeSegments.length) {
                m_timeSegments[nIndex] += nMillis;
            }
        }

        /**
         * Sums only the slots still inside the window that ends at the current segment, without
         * changing the array. With a start of 10 and a current window start of 12 it sums slots
         * 2..4, and once the gap reaches 5 nothing is summed and the result is 0.
         */
        long getTime()
        {
            int nIndex = 
                (int)(((System.currentTimeMillis() / SEGMENT_MILLIS) -
                       SEGMENT_COUNT + 1) - m_startTime);
            // A stored start later than the current one, as when timestamps run ahead of the
            // clock, is clamped so that all slots count.
            if (nIndex < 0) { nIndex = 0; }

            long recentTime = 0;
            for (int i = nIndex; i < SEGMENT_COUNT; i++) {
                recentTime += m_timeSegments[i];
            }
            return recentTime;
        }
    }
}

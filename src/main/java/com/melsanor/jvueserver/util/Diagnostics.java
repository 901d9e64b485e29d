/*
 * Builds a text report on the running JVM from the java.lang.management beans, with each section
 * laid out through a Tagger passed in by the caller. getReport wraps the runtime, thread, heap and
 * memory-pool sections in that order inside one Diagnostics tag. getOperatingSystemInfo is not
 * part of that report. Each method fills and returns its own StringBuffer, so any section can also
 * be asked for on its own and appended elsewhere.
 */
package com.melsanor.jvueserver.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Diagnostics
{
    public static StringBuffer getReport(Tagger tagger)
    {
        StringBuffer retValue = new StringBuffer();
        tagger.startTag(retValue, "Diagnostics", 4);
        retValue.append(getRuntimeInfo(tagger));
        retValue.append(getThreadDump(tagger));
        retValue.append(getMemory(tagger));
        retValue.append(getMemoryPools(tagger));
        tagger.endTag(retValue, "Diagnostics");
        return retValue;
    }

    public static StringBuffer getOperatingSystemInfo(Tagger tagger)
    {
        StringBuffer retValue = new StringBuffer();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        tagger.startTag(retValue, "Platform", 4);
        tagger.addElement(retValue, "Operating System", os.getName());
        tagger.addElement(retValue, "Architecture", os.getArch());
        tagger.addElement(retValue, "Version", os.getVersion());
        tagger.addElement(retValue, "Number of Processors", "" + os.getAvailableProcessors());
        tagger.endTag(retValue, "Platform");
        return retValue;
    }

    public static StringBuffer getRuntimeInfo(Tagger tagger)
    {
        TimeBuilder timeBuilder = new TimeBuilder();
        StringBuffer retValue = new StringBuffer();
        RuntimeMXBean r = ManagementFactory.getRuntimeMXBean();
        tagger.startTag(retValue, "Runtime Info", 3);
        tagger.addElement(retValue, "VM Process ID", r.getName());
        // The same TimeBuilder is reused: each inMillis call resets its value before it is
        // formatted, first as a calendar date for the start time and then as an elapsed duration
        // for the uptime.
        tagger.addElement(retValue, "Start time", timeBuilder.inMillis(r.getStartTime()).asDate());
        tagger.addElement(retValue, "uptime", timeBuilder.inMillis(r.getUptime()).asDuration());
        tagger.endTag(retValue, "Runtime Info");
        return retValue;
    }

    public static StringBuffer getThreadDump(Tagger tagger)
    {
        StringBuffer retValue = new StringBuffer();
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        // Passing true, true asks for the monitors and ownable synchronizers each thread holds.
        // findDeadlockedThreads returns null, not an empty array, when no thread is deadlocked,
        // which is why the null check further down is needed.
        ThreadInfo[] infos = threads.dumpAllThreads(true, true);
        long[] deadlocks = threads.findDeadlockedThreads();
        tagger.startTag(retValue, "Thread Dump", 4);
        int threadCount = threads.getThreadCount();
        int peakThreadCount = threads.getPeakThreadCount();
        long totalStartedThreadCount = threads.getTotalStartedThreadCount();
        tagger.addElement(retValue, "Thread count", "" + threadCount);
        tagger.addElement(retValue, "peak", "" + peakThreadCount);
        tagger.addElement(retValue, "total started", "" + totalStartedThreadCount);
        
        // Sorting by thread name keeps the dump in alphabetical order from one report to the next.
        // A pair where either name is null compares as equal and keeps no defined order.
        Arrays.sort(infos, new Comparator<ThreadInfo>()
            {
                public int compare(ThreadInfo ti1, ThreadInfo ti2)
                {
                    String name1 = ti1.getThreadName();
                    String name2 = ti2.getThreadName();
                    if(name1 != null && name2 != null)
                    {
                        return name1.compareTo(name2);
                    }
                    return 0;
                }
            });
        
        // The Thread Infos section is left out entirely when there are no infos. Each thread is
        // written as one unnamed element holding ThreadInfo.toString, run through
        // tagger.tabString; that text includes only the top few stack frames.
        if(null != infos && 0<infos.length)
        {
            tagger.startTag(retValue, "Thread Infos", infos.length);
            for(int i=0; infos!=null && i<infos.length; i++)
            {
                tagger.startTag(retValue, "Thread Info", 0);
                tagger.addElement(retValue, "", tagger.tabString(infos[i].toString()));
                tagger.endTag(retValue, "Thread Info");
            }
            tagger.endTag(retValue, "Thread Infos");
        }
        if (deadlocks != null && deadlocks.length > 0)
        {
            tagger.startTag(retValue, "Deadlocked threads", deadlocks.length);
            for (int i = 0; i < deadlocks.length; i++)
            {
                tagger.startTag(retValue, "Deadlocked thread", 0);
                // getThreadInfo(id) without a depth carries no stack trace, and it returns null
                // for a thread that has since ended; the string concatenation then writes the text
                // null instead of failing.
                tagger.addElement(retValue, "", tagger.tabString(""+threads.getThreadInfo(deadlocks[i])));
                tagger.endTag(retValue, "Deadlocked thread");
            }
            tagger.endTag(retValue, "Deadlocked threads");
        }
        tagger.endTag(retValue, "Thread Dump");
        return retValue;
    }

    public static StringBuffer getMemory(Tagger tagger)
    {
        StringBuffer retValue = new StringBuffer();
        MemoryMXBean memory = ManagementFactory.getMemoryMXBean();
        tagger.startTag(retValue, "Memory", 2);
        tagger.startTag(retValue, "Heap", 0);
        // MemoryUsage.toString gives init, used, committed and max on one line.
        tagger.tagValue(retValue, "" + memory.getHeapMemoryUsage());
        tagger.endTag(retValue, "Heap");
        tagger.startTag(retValue, "Non-Heap", 0);
        tagger.tagValue(retValue, "" + memory.getNonHeapMemoryUsage());
        tagger.endTag(retValue, "Non-Heap");
        tagger.endTag(retValue, "Memory");
        return retValue;
    }

    public static StringBuffer getMemoryPools(Tagger tagger)
    {
        StringBuffer retValue = new StringBuffer();
        // The list is raw, so each element is cast to MemoryPoolMXBean inside the loop.
        List memoryPools = ManagementFactory.getMemoryPoolMXBeans();
        tagger.startTag(retValue, "Memory Pools", memoryPools.size());
        for (Iterator it = memoryPools.iterator(); it.hasNext(); )
        {
            MemoryPoolMXBean memoryPool = (MemoryPoolMXBean) it.next();
            tagger.startTag(retValue, "Memory Pool", 3);
            tagger.addElement(retValue, "type", memoryPool.getName());
            // getUsage can return null for a pool the VM no longer considers valid; the
            // concatenation records that as the text null.
            tagger.addElement(retValue, "usage", "" + memoryPool.getUsage());
            tagger.addElement(retValue, "peak", "" + memoryPool.getPeakUsage());
            tagger.endTag(retValue, "Memory Pool");
        }
        tagger.endTag(retValue, "Memory Pools");
        return retValue;
    }
}

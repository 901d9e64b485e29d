package com.melsanor.jvueserver.docserver;

import com.melsanor.jvueserver.util.Tagger;
import com.melsanor.jvueserver.util.TimeBuilder;

import java.io.Serializable;

/**
 * The <code>RuntimeContext</code> class can be used to support runtime debugging
 * via a data structure representing a particular call. This includes information such
 * as method name, runtime context handle, method start time, execution start time, and
 * execution end time.
 */
public final class RuntimeContext implements Serializable {
	/**
	 * Opaque handle of the VCET context the call was made on. It is only stored and printed here,
	 * never dereferenced.
	 */
	private long	m_lVCetContext;
	private String	m_methodName;
	private boolean	m_loggingEnabled;
	/**
	 * All three timestamps stay 0 until their record methods are called. Callers read 0 as "not
	 * recorded".
	 */
	private long	m_methodStartTime;
	private long	m_execStartTime;
	private long	m_execEndTime;

	/**
	 * Constructor for a <code>RuntimeContext</code> object.
	 *
	 * @param lVCetContext runtime context associated with the call
	 * @param methodName name of the method being called
	 * @param loggingEnabled value of the logging flag in the runtime context.
	 */
	RuntimeContext(long lVCetContext, String methodName, boolean loggingEnabled) {
		m_lVCetContext		= lVCetContext;
		m_methodName		= methodName;
		m_loggingEnabled	= loggingEnabled;
		// Start at 0 so an unrecorded time can be told apart from a real currentTimeMillis value.
		m_methodStartTime	= 0;
		m_execStartTime		= 0;
		m_execEndTime		= 0;
	}

	/**
	 * Copy constructor for a <code>RuntimeContext</code> object.
	 *
	 * @param copyObj a <code>RuntimeContext</code> object to copy
	 */
	RuntimeContext(RuntimeContext copyObj) {
		// Copies the three timestamps as well, so the copy keeps any times already recorded on the
		// source.
		m_lVCetContext		= copyObj.getVcetContextHandle();
		m_methodName		= copyObj.getMethodName();
		m_loggingEnabled	= copyObj.isLoggingEnabled();
		m_methodStartTime	= copyObj.getMethodStartTime();
		m_execStartTime		= copyObj.getExecStartTime();
		m_execEndTime		= copyObj.getExecEndTime();
	}

	/**
	 * Obtains the handle for this runtime context.
	 *
	 * @return the handle for this runtime context
	 */
	public long getVcetContextHandle() {
		return m_lVCetContext;
	}

	/**
	 * Obtains the method name for this runtime context.
	 *
	 * @return the method name for this runtime context
	 */
	public String getMethodName() {
		return m_methodName;
	}

	/**
	 * Obtains the logging flag in this runtime context.
	 *
	 * @return the logging flag in this runtime context
	 */
	public boolean isLoggingEnabled() {
		return m_loggingEnabled;
	}

	/**
	 * Records (for logging) the method's start time (note this may not be
	 * the execution start time).
	 */
	void recordMethodStartTime() {
		// Wall-clock time, so differences between these values can be skewed if the system clock
		// changes.
		m_methodStartTime = System.currentTimeMillis();
	}

	/**
	 * Obtains the method's start time (this may occur a long time before the
	 * actual execution start time). Time is reported in milliseconds, the same
	 * as obtained from <code>System.currentTimeMillis</code>. If the method
	 * start time is not recorded,<code>getMethodStartTime</code>
	 * returns 0L.
	 *
	 * @return the the method's start time.
	 */
	public long getMethodStartTime() {
		return m_methodStartTime;
	}

	/**
	 * Records (for logging) the execution start time of the underlying
	 * native method.
	 */
	void recordExecStartTime() {
		m_execStartTime = System.currentTimeMillis();
	}

	/**
	 * Obtains the execution start time of the underlying native method. Time is
	 * reported in milliseconds, the same as obtained from
	 * <code>System.currentTimeMillis</code>. If the execution start time is not recorded,
	 * <code>getExecStartTime</code> returns 0L.
	 *
	 * @return the execution start time of the underlying native method.
	 */
	public long getExecStartTime() {
		return m_execStartTime;
	}

	/**
	 * Records (for logging) the execution end time of the underlying
	 * native method.
	 */
	void recordExecEndTime() {
		m_execEndTime = System.currentTimeMillis();
	}

	/**
	 * Obtains the execution end time of the underlying native method. Time is
	 * reported in milliseconds, the same as obtained from
	 * <code>System.currentTimeMillis</code>. If the execution end time is not recorded,
	 * <code>getExecEndTime</code> returns 0L.
	 *
	 * @return the execution end time of the underlying native method.
	 */
	public long getExecEndTime() {
		return m_execEndTime;
	}

	/**
	 * Obtains a marked-up text string describing this <code>RuntimeContext</code>.
	 *
	 * @param tagger <code>Tagger</code> used to markup text
	 * @return markup text string describing this <code>RuntimeContext</code> object.
	 */
	public String toString(Tagger tagger) {
		TimeBuilder timeBuild = new TimeBuilder();
		StringBuffer buf = new StringBuffer();

		// The 6 is passed through to Tagger.startTag unchanged, and this method places six
		// elements inside the tag.
		tagger.startTag(buf, "Runtime context", 6);
		tagger.addElement(buf, "VCET handle", "" + m_lVCetContext);
		tagger.addElement(buf, "method name", m_methodName);
		tagger.addElement(buf, "logging", "" + m_loggingEnabled);
		// A time that was never recorded is still 0 and is formatted by TimeBuilder like any other
		// value, not skipped.
		tagger.addElement(buf, "method start", timeBuild.inMillis(m_methodStartTime).asDate());
		tagger.addElement(buf, "exec start", timeBuild.inMillis(m_execStartTime).asDate());
		tagger.addElement(buf, "exec end", timeBuild.inMillis(m_execEndTime).asDate());
		tagger.endTag(buf, "Runtime context");

		return buf.toString();
	}

	/**
	 * Obtains a string describing this <code>RuntimeContext</code>.
	 *
	 * @return string describing this <code>RuntimeContext</code> object.
	 */
	@Override
	public String toString() {
		// Prints raw millisecond values, unlike toString(Tagger), which formats them as dates.
		return	"RuntimeContext"
			+	" VCET handle: "	+ m_lVCetContext
			+	", method name: "	+ m_methodName
			+	", logging: "		+ m_loggingEnabled
			+	", method start: "	+ m_methodStartTime
			+	", exec start: "	+ m_execStartTime
			+	", exec end: "		+ m_execEndTime;
	}

}

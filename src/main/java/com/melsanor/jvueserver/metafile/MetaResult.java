/*
 * Carries the outcome of one metafile job, or of one file or folder inside it: state, progress,
 * timing, file info and any exception. For a folder, the result field holds an array of child
 * results, which forms the tree the worker walks. The worker updates these objects in place while
 * callers read them.
 */
package com.melsanor.jvueserver.metafile;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;

import java.io.Serializable;

public class MetaResult implements Serializable {

	public static final int FAILED = 0;
	public static final int SUCCEEDED = 1;
	public static final int INPROGRESS = 2;
	public static final int UPTODATE = 3;
	public static final int CANCELED = 4;

	private DocID m_docID;
	private String m_localFile;
	/**
	 * New results start INPROGRESS, and the worker sets the final state to one of the constants
	 * above.
	 */
	private int m_state = INPROGRESS;
	/**
	 * A fraction from 0.0 to 1.0, as set by the worker.
	 */
	private double m_progress = 0.0;
	/**
	 * A MetaResult[] of children for a folder, or null for a file or an empty folder.
	 */
	private Object m_result = null;
	private Throwable m_exception = null;
	private long m_startTime = 0;
	private long m_endTime = 0;
	/**
	 * Copied from the request when it is rescheduled.
	 */
	private long m_nextRunTime = 0;
	private PAN_CtlFileInfo m_fileInfo = null;
	private boolean m_isDirectory = false;

	public MetaResult() {
		this(null, null);
	}

	public MetaResult(DocID docID, String localFile) {
		m_docID = docID;
		m_localFile = localFile;
	}

	public void setDocID(DocID docID) {
		m_docID = docID;
	}

	public DocID getDocID() {
		return m_docID;
	}

	public void setLocalFile(String localFile) {
		m_localFile = localFile;
	}

	public String getLocalFile() {
		return m_localFile;
	}

	public void setState(int nState) {
		m_state = nState;
	}

	public int getState() {
		return m_state;
	}

	public void setProgress(double progress) {
		m_progress = progress;
	}

	public double getProgress() {
		return m_progress;
	}

	public void setResult(Object result) {
		m_result = result;
	}

	public Object getResult() {
		return m_result;
	}

	public void setException(Throwable t) {
		m_exception = t;
	}

	public Throwable getException() {
		return m_exception;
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
		m_nextRunTime = nextRunTime;
	}

	public long getNextRunTime() {
		return m_nextRunTime;
	}

	public void setFileInfo(PAN_CtlFileInfo info) {
		m_fileInfo = info;
	}

	public PAN_CtlFileInfo getFileInfo() {
		return m_fileInfo;
	}

	public void setDirectory(boolean flag) {
		m_isDirectory = flag;
	}

	public boolean isDirectory() {
		return m_isDirectory;
	}

	@Override
	public String toString() {
		return "MetaResult: " + m_docID + " -> " + m_localFile;
	}

}

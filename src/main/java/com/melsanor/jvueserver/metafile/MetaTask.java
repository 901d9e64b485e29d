/*
 * Holds a set of document IDs with a cancel flag, a progress value and a list of results that
 * grows as they are added. Cancelling and result access are synchronized on the task.
 */
package com.melsanor.jvueserver.metafile;

import com.melsanor.core.DocID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MetaTask implements Serializable {

    private DocID[] m_docIDs;

    private boolean m_canceled = false;
    private double m_progress = 0.0;

    private List m_results = new ArrayList();

    public MetaTask(DocID[] docIDs) {
        m_docIDs = docIDs;
    }

    public DocID[] getDocIDs() {
        return m_docIDs;
    }

    public void setProgress(double progress) {
        m_progress = progress;
    }

    public double getProgress() {
        return m_progress;
    }

    public synchronized void cancel() {
        m_canceled = true;
    }

    public synchronized boolean isCanceled() {
        return m_canceled;
    }

    public synchronized void addResult(Object result) {
        m_results.add(result);
    }

    public synchronized Object[] getResults() {
        return getResults(null);
    }

    /**
     * Returns null, not an empty array, when nothing has been added. A non-null argument sets the
     * runtime type of the returned array, as in List.toArray.
     */
    public synchronized Object[] getResults(Object[] dummy) {

        if (m_results.size() == 0) {
            return null;
        }

        return (dummy != null ? m_results.toArray(dummy) : m_results.toArray());

    }

}

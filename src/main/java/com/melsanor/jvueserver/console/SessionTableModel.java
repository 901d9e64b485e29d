/*
 * Table model listing sessions as rows with three text columns: session parameter, document count
 * and session server host. Each entry is kept both in a Vector, whose order is the row order, and
 * in a Hashtable keyed by session ID for lookup and replacement, and every mutator updates the two
 * together.
 */
package com.melsanor.jvueserver.console;

import com.melsanor.core.SessionID;
import com.melsanor.jvueserver.util.SessionInfo;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

class SessionTableModel extends AbstractTableModel { 
    private final Vector m_list;
    private final Hashtable m_map;

    SessionTableModel() {
        m_list = new Vector();
        m_map = new Hashtable();
    }

    public int getRowCount() {
        return getTotalSessions();
    }

    public int getColumnCount() {
        return 3;
    }

    /**
     * Columns 0 to 2 map to the SessionInfo getters, with counts and host names turned into
     * strings by concatenation; any other column shows an empty string.
     */
    public Object getValueAt(int row, int col) {
        SessionInfo statusEntry = (SessionInfo) m_list.elementAt(row);
  
        switch (col) {
	    case 0:
		return statusEntry.getSessionParam();
	    case 1:
		return "" + statusEntry.getDocumentCount();
	    case 2:
		return "" + statusEntry.getServerHostName();
        }
        return "";
    }

    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "Session";
            case 1:
                return "Documents";
            case 2:
                return "Session Server";
        }

        return "";
    }

    public void clearStatusEntries() {
        m_map.clear();
        m_list.removeAllElements();
    }

    /**
     * An entry whose ID is already present replaces the old one at the same row. If the old object
     * is not found in the list, it is removed and the new entry is appended, as are entries with
     * new IDs; null is ignored.
     */
    public void addStatusEntry(SessionInfo statusEntry) {
        if (statusEntry != null) {
       	    int index = -1;
	    Object obj = m_map.put(
			statusEntry.getSessionID(),
			statusEntry);
	    if (obj != null) {
		index = m_list.indexOf(obj);
		if (index >= 0) {
		    m_list.setElementAt(statusEntry, index);
		} else {
		    m_list.remove(obj);
		}
	    }
	    if (index < 0) {
           	m_list.addElement(statusEntry);
	    }
        }
    }

    public SessionInfo getStatusEntry(int index) {
	return (SessionInfo) m_list.elementAt(index);
    }

    public void removeStatusEntry(SessionID sid) {
        if (sid != null) {
	    Object obj = m_map.remove(sid);
	    if (obj != null) {
		m_list.removeElement(obj);
	    }
        }
    }

    public SessionInfo getStatusEntry(SessionID sid) {
        if (sid != null) {
            return (SessionInfo) m_map.get(sid);
        }
        return null;
    }

    /**
     * Sums document counts over all rows; zero when the table is empty.
     */
    public int getTotalHandles() {
	int count = 0;
	Iterator iter = m_list.iterator();
	while (iter.hasNext()) {
	    SessionInfo statusEntry = (SessionInfo) iter.next();
	    count += statusEntry.getDocumentCount();
        }
	return count;
    }

    public int getTotalSessions() {
	return m_list.size();
    }
}

/*
 * Serializable RemoteEvent carrying one step of a file transfer between named servers. It holds an
 * event code from the constants below, source and destination ids kept by the superclass, the file
 * name and an untyped parameter. All fields are set once in the constructor and only read
 * afterwards.
 */
package com.melsanor.jvueserver.event;

import com.melsanor.core.RemoteEvent;

import java.io.Serializable;

public class FileTransferEvent extends RemoteEvent implements Serializable {
    static final long serialVersionUID = 5876114094786278213L;
    /**
     * Codes run from 101 to 106, one per transfer step; the superclass stores the chosen code and
     * getEvent returns it.
     */
    public static final int FILE_TRANSFER_REQUEST = 101;
    public static final int ACK_FILE_TRANSFER = 102;
    public static final int CONFIRM_FILE_TRANSFER = 103;
    public static final int START_FILE_TRANSFER = 104;
    public static final int FILE_TRANSFER_DATA = 105;
    public static final int END_FILE_TRANSFER = 106;
    private String m_srcServerName;
    private String m_dstServerName;
    private String m_fileName;
    /**
     * Untyped payload; string concatenation in toString prints null as "null".
     */
    private Object m_param;

    public FileTransferEvent(int evt, long srcId, long[] dstIds, String srcServerName, String dstServerName, String fileName, Object param) {
        super(evt, srcId, dstIds);
        m_srcServerName = srcServerName;
        m_dstServerName = dstServerName;
        m_fileName = fileName;
        m_param = param;
    }

    public String getSourceServerName() {
        return m_srcServerName;
    }

    public String getDestinationServerName() {
        return m_dstServerName;
    }

    public String getFileName() {
        return m_fileName;
    }

    public Object getParameter() {
        return m_param;
    }

    public String toString() {
        Object o = null;
        String s;
        switch (getEvent()) {
            case FILE_TRANSFER_REQUEST:
                s = "FILE_TRANSFER_REQUEST";
                break;

            case ACK_FILE_TRANSFER:
                s = "ACK_FILE_TRANSFER";
                break;

            case CONFIRM_FILE_TRANSFER:
                s = "CONFIRM_FILE_TRANSFER";
                break;

            case FILE_TRANSFER_DATA:
                s = "FILE_TRANSFER_DATA";
                break;

            // Any code without its own case prints with its number, e.g. code 104 gives
            // "UNKNOWN_EVENT (104)".
            default:
                s = "UNKNOWN_EVENT (" + getEvent() + ")";
                break;
        }

        // Only the source id is printed; the destination ids passed to the constructor are left
        // out.
        return "FileTransferEvent= " + s + ", src=" + getSourceID() + ", srcServerName=" + m_srcServerName + ", dstServerName=" + m_dstServerName + ", fileName=" + m_fileName + ", parameter=" + m_param;
    }

}

/*
 * Serializable value describing a server event. It carries a type (state, session or document), a
 * code whose meaning depends on the type, a source string, an untyped parameter and a remote flag.
 * The broadcaster copies an event with the copy constructor and sets the flag on the copy before
 * forwarding it to pool members, so the flag is the only field changed after construction.
 * getCodeString turns type and code into the name printed by toString.
 */
package com.melsanor.jvueserver.event;

import java.io.Serializable;

public class ServerEvent implements Serializable {

    static final long serialVersionUID = -6563152355238222111L;
    
    public final static int STATEEVENT = 1;
    public final static int SESSIONEVENT = 2;
    public final static int DOCUMENTEVENT = 3;

    /**
     * STATEEVENT codes; they share values with the session codes below, so a code means something
     * only together with its type.
     */
    public final static int ONLOAD = 1;
    public final static int ONSTATEUPDATE = 2;
    public final static int ONCONNECT = 3;
    public final static int ONSERVERDOWN = 4;

    /**
     * Also STATEEVENT codes, numbered from 10 so they stay apart from the 1 to 4 range above.
     */
    public final static int SERVER_DOWN = 10;
    public final static int SERVER_STARTING = 11;
    public final static int SERVER_RUNNING = 12;
    public final static int SERVER_NORESP = 13;
    public final static int SERVER_DISABLED = 14;

    /**
     * SESSIONEVENT codes; e.g. code 3 reads as ONFILEOPEN under SESSIONEVENT but ONCONNECT under
     * STATEEVENT.
     */
    public final static int ONSESSIONOPEN = 1;
    public final static int ONSESSIONCLOSE = 2;
    public final static int ONFILEOPEN = 3;
    public final static int ONFILECLOSE = 4;

    private int m_type;
    private int m_code;
    private String m_source;
    private Object m_parameter;
    /**
     * True for an event copied for another server; the broadcaster checks it so such events are
     * not forwarded again.
     */
    private boolean m_remote;

    public ServerEvent(final int type, final int code, final String source, final Object parameter) {
        m_remote = false;
        m_type = type;
        m_code = code;
        m_source = source;
        m_parameter = parameter;
    }

    /**
     * Copies the parameter reference rather than the object, so both events share it; the remote
     * flag is taken from the source.
     */
    public ServerEvent(final ServerEvent src) {
        m_remote = false;
        m_type = src.m_type;
        m_code = src.m_code;
        m_source = src.m_source;
        m_parameter = src.m_parameter;
        m_remote = src.m_remote;
    }

    public int getType() {
        return m_type;
    }

    public int getCode() {
        return m_code;
    }

    public String getSource() {
        return m_source;
    }

    public Object getParameter() {
        return m_parameter;
    }

    public boolean isRemote() {
        return m_remote;
    }

    public void setRemote(final boolean remote) {
        m_remote = remote;
    }

    /**
     * Switches on type, then code; e.g. type 1 with code 12 gives SERVER_RUNNING, type 2 with code
     * 12 gives UNKNOWN, and a DOCUMENTEVENT falls to the default, so every one of its codes gives
     * UNKNOWN.
     */
    private String getCodeString() {
        switch (getType()) {
            case STATEEVENT: {
                switch (getCode()) {
                    case ONLOAD: {
                        return "ONLOAD";
                    }
                    case ONSTATEUPDATE: {
                        return "ONSTATEUPDATE";
                    }
                    case ONCONNECT: {
                        return "ONCONNECT";
                    }
                    case ONSERVERDOWN: {
                        return "ONSERVERDOWN";
                    }
                    case SERVER_DOWN: {
                        return "SERVER_DOWN";
                    }
                    case SERVER_STARTING: {
                        return "SERVER_STARTING";
                    }
                    case SERVER_RUNNING: {
                        return "SERVER_RUNNING";
                    }
                    case SERVER_NORESP: {
                        return "SERVER_NORESP";
                    }
                    case SERVER_DISABLED: {
                        return "SERVER_DISABLED";
                    }
                    default: {
                        return "UNKNOWN";
                    }
                }
            }
            case SESSIONEVENT: {
                switch (getCode()) {
                    case ONSESSIONOPEN: {
                        return "ONSESSIONOPEN";
                    }
                    case ONSESSIONCLOSE: {
                        return "ONSESSIONCLOSE";
                    }
                    case ONFILEOPEN: {
                        return "ONFILEOPEN";
                    }
                    case ONFILECLOSE: {
                        return "ONFILECLOSE";
                    }
                    default: {
                        return "UNKNOWN";
                    }
                }
            }
            default: {
                return "UNKNOWN";
            }
        }
    }

    /**
     * Prints only the name derived from type and code, not the raw numbers.
     */
    public String toString() {
        return "Event: " + this.getCodeString() + ", src: " + this.getSource() + ", param: " + this.getParameter() + ", remote: " + this.isRemote();
    }
}

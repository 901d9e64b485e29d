package com.melsanor.jvueserver.event;

import com.melsanor.core.RemoteEvent;

/**
 * The ServerStateEvent is used to notify updated about server states such as
 * USER_ONLINE/DND/OFFLINE, creating a session, removing a session...
 * 
 */
public class ServerStateEvent extends RemoteEvent {
    /**
     * Fixed so events serialized remotely stay compatible between peers.
     */
    static final long serialVersionUID = 7862882134866114094L;

    /*
     * List of events
     */
    /** Smart client (i.e. User) Online **/
    public static final int USER_ONLINE = 1;

    /** Smart client (i.e. User) Do Not Disturb **/
    public static final int USER_DND = 2;

    /** User Offline **/
    public static final int USER_OFFLINE = 3;

    /** Client is Creating a Session **/
    public static final int CREATE_SESSION = 4;

    /** Client is Removing a Session **/
    public static final int REMOVE_SESSION = 5;

    /** Client is Requesting Sync **/
    public static final int REQUEST_SYNC = 6;

    /** Sync Request is Accepted **/
    public static final int ACCEPT_SYNC_REQUEST = 7;

    /** Client Sending the completed snapshot ACK **/
    public static final int SEND_SYNC_ACK = 8;

    /** Done with Sync **/
    public static final int SYNC_DONE = 9;

    /** Client Receives Broadcasted Checkpoint **/
    public static final int UPDATE_CHECKPOINT = 12;

    /** User Temporary Away **/
    public static final int USER_TEMP_AWAY = 13;

    /** Request Event - used in peer to peer event processing **/
    public static final int REQUEST_EVENT = 15;

    /** Reply Event Denied - used in peer to peer event processing **/
    public static final int REQUEST_EVENT_DENIED = 16;

    /** Recover a Session **/
    public static final int RECOVER_SESSION = 17;

    /** Drawing Resources Changed **/
    public static final int RESOURCES_CHANGED = 18;

    private Object m_param;

    public ServerStateEvent(int event, long userID, Object param) {
        super(event, userID);
        m_param = param;
    }

    public Object getParameter() {
        return m_param;
    }

    public String toString() {
        String event = null;
        // USER_ONLINE's label carries a trailing space. REQUEST_EVENT and its denial are named,
        // but RESOURCES_CHANGED has no case and prints as UNKNOWN_EVENT (18).
        switch (getEvent()) {
        case USER_ONLINE:
            event = "USER_ONLINE ";
            break;
        case USER_DND:
            event = "USER_DND";
            break;
        case USER_OFFLINE:
            event = "USER_OFFLINE";
            break;
        case USER_TEMP_AWAY:
            event = "USER_TEMP_AWAY";
            break;
        case CREATE_SESSION:
            event = "CREATE_SESSION";
            break;
        case REMOVE_SESSION:
            event = "REMOVE_SESSION";
            break;
        case REQUEST_EVENT:
            event = "REQUEST_EVENT";
            break;
        case REQUEST_EVENT_DENIED:
            event = "REQUEST_EVENT_DENIED";
            break;

        case REQUEST_SYNC:
            event = "REQUEST_SYNC";
            break;
        case ACCEPT_SYNC_REQUEST:
            event = "ACCEPT_SYNC_REQUEST";
            break;
        case SEND_SYNC_ACK:
            event = "SEND_SYNC_ACK";
            break;

        case SYNC_DONE:
            event = "SYNC_DONE";
            break;
        
            
        case RECOVER_SESSION:
            event = "RECOVER_SESSION";
            break;
        case UPDATE_CHECKPOINT:
            event = "UPDATE_CHECKPOINT";
            break;
        
        // Any code not listed, such as 10, prints its number, giving "UNKNOWN_EVENT (10)".
        default:
            event = "UNKNOWN_EVENT (" + getEvent() + ")";
        }
        return "Server State Event : " + event + " user=" + getSourceID()
                + " parameters=" + m_param;
    }
}

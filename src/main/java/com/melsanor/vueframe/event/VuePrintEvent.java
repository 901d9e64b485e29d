package com.melsanor.vueframe.event;

/**
 * Event fired during printing
 * 
 */
public class VuePrintEvent {

    /**
     * Document printing about to be started
     */
    public static final int TYPE_DOC_STARTED = 1;

    /**
     * Page about to be printed
     */
    public static final int TYPE_PAGE_STARTED = 2;

    /**
     * Printing successfully completed
     */
    public static final int TYPE_DOC_COMPLETE = 4;

    /**
     * Page failed to print
     */
    public static final int TYPE_PAGE_FAILED = 5;

    /**
     * Whole document failed to print
     */
    public static final int TYPE_DOC_FAILED = 6;

    /**
     * Whole document was canceled
     */
    public static final int TYPE_DOC_CANCELED = 7;

    /**
     * Holds one of the TYPE_ codes; they skip 3, so they are not contiguous and cannot be used as
     * array indices.
     */
    private int type;
    private Object source;
    private Object parameter;

    /**
     * Create a new type and source event
     * 
     * @param type
     *            type of event
     * @param source
     *            source of event
     */
    public VuePrintEvent(int type, Object source) {
        // Delegates so that all fields are set in one place; events built this way have a null
        // parameter.
        this(type, source, null);
    }

    /**
     * Create a new type, source, and parameter event
     * 
     * @param type
     *            type of event
     * @param source
     *            source of the event
     * @param parameter
     *            other information about the event
     */
    public VuePrintEvent(int type, Object source, Object parameter) {
        this.type = type;
        this.source = source;
        this.parameter = parameter;
    }

    /**
     * Get the type of event
     * 
     * @return the print event type
     */
    public int getType() {
        return type;
    }

    /**
     * Get the source of the event
     * 
     * @return the source of the event
     */
    public Object getSource() {
        return source;
    }

    /**
     * Return the other parameter of the event
     * 
     * @return the other parameters
     */
    public Object getParameter() {
        return parameter;
    }

    /**
     * Return a human-readable name for the event type
     * 
     * @return The name
     */
    public String getTypeName() {
        String tName;

        // Any code without a matching constant, including 3 which no constant uses, falls to the
        // default and gives "UNKNOWN_EVENT", so this never returns null.
        switch (getType()) {
        case TYPE_DOC_STARTED:
            tName = "PRINT_DOC_STARTED";
            break;
        case TYPE_PAGE_STARTED:
            tName = "PRINT_PAGE_STARTED";
            break;
        case TYPE_DOC_COMPLETE:
            tName = "PRINT_DOC_COMPLETE";
            break;
        case TYPE_PAGE_FAILED:
            tName = "PRINT_PAGE_FAILED";
            break;
        case TYPE_DOC_FAILED:
            tName = "PRINT_DOC_FAILED";
            break;
        case TYPE_DOC_CANCELED:
            tName = "PRINT_DOC_CANCELED";
            break;
        default:
            tName = "UNKNOWN_EVENT";
            break;
        }

        return tName;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // String concatenation prints a null source or parameter as "null" rather than throwing.
        return "VuePrintEvent[Type=" + getTypeName() + ", source=" + getSource() + ", parameter=" + getParameter() + "]";
    }

}

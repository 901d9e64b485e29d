package com.melsanor.jvueserver;

/**
 * DocumentProxy represents a document of a session (from DocInfo) in a way that JMX understands.
 */
public class DocumentProxy {
    // ----------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------
    private final long   id;
    /**
     * All fields are final and there are no setters, so a proxy never changes after creation.
     */
    private final String name;
    private final String url;
    private final String server;

    // ----------------------------------------------------------------
    // Constructors/initialization
    // ----------------------------------------------------------------
    DocumentProxy(long id, String name, String url, String server) {
        // Values are stored as given; none is checked for null.
        this.id = id;
        this.name = name;
        this.url = url;
        this.server = server;
    }

    // ----------------------------------------------------------------
    // Public methods
    // ----------------------------------------------------------------
    /**
     * Returns the document ID
     * @return document ID
     */
    public long getID() {
        return id;
    }

    /**
     * Returns the document name
     * @return document name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the original URL of the document
     * @return document URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the document server holding the document
     * @return document server
     */
    public String getServer() {
        return server;
    }
}

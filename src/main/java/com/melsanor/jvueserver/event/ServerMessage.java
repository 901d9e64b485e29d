package com.melsanor.jvueserver.event;

import java.io.Serializable;

/**
 * Encapsulates message communicated from/to JVueServer from/to external
 * applications.
 * 
 */
public class ServerMessage implements Serializable {
    /**
     * Fixed so serialized messages stay compatible across builds sent between server and external
     * applications.
     */
    static final long serialVersionUID = 3562838581877061537L;

    // Message creator
    private String m_source;

    /**
     * True when the message is meant for every client, not only one recipient.
     */
    private boolean m_broadcasted;

    // Channel used to transmit message
    private int m_channel;

    // Transported data
    private Object m_content;

    /**
     * Create a new message
     * 
     * @param source
     *            source of the message
     * @param broadcasted
     *            true if the message has to be broadcasted to every clients
     * @param channel
     *            channel used
     * @param content
     *            data
     */
    public ServerMessage(final String source, final boolean broadcasted,
            final int channel, final Object content) {
        m_source = source;
        m_broadcasted = broadcasted;
        m_channel = channel;
        m_content = content;
    }

    /**
     * Copy an existing ServerMessage
     * 
     * @param src
     *            server message to be copied
     */
    public ServerMessage(final ServerMessage src) {
        m_source = src.getSource();
        m_broadcasted = src.broadcasted();
        m_channel = src.getChannel();
        // The content reference is shared with the source message; the copy is shallow.
        m_content = src.getContent();
    }

    public String getSource() {
        return m_source;
    }

    @SuppressWarnings("unused")
    public boolean broadcasted() {
        return m_broadcasted;
    }

    public int getChannel() {
        return m_channel;
    }

    public Object getContent() {
        return m_content;
    }

}

/*
 * Holds a source name, a channel number and a payload object. They are set only in the constructor
 * and read through package-private getters.
 */
package com.melsanor.jvueserver.connection.rmi;

class RMIMessage
{
    private String source;
    private int channel;
    private Object message;
    
    RMIMessage(String source, int channel, Object message)
    {
        this.source = source;
        this.channel = channel;
        this.message = message;
    }
    
    String getSource()
    {
        return source;
    }

    int getChannel()
    {
        return channel;
    }

    Object getMessage()
    {
        return message;
    }
}

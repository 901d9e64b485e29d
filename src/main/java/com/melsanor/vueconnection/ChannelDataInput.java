package com.melsanor.vueconnection;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The reading side of a socket channel: framed responses are read from it.
 */
class ChannelDataInput extends DataInputStream
{
    ChannelDataInput(InputStream in)
    {
        // Adds nothing to DataInputStream; the type names the channel's reading side.
        super(in);
    }
}

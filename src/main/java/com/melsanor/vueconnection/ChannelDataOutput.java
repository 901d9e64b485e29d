package com.melsanor.vueconnection;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * The writing side of a socket channel: framed requests are written to it.
 */
class ChannelDataOutput extends DataOutputStream
{
    ChannelDataOutput(OutputStream out)
    {
        // Adds nothing to DataOutputStream; the type names the channel's writing side.
        super(out);
    }
}

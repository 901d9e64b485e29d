/*
 * Wraps a whole byte array, or a slice of one, in a little-endian reader backed by a
 * ByteArrayInputStream, so Ole structures can be parsed from memory.
 */
package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.ByteArrayInputStream;

class OleUtil {
    public final static LittleEndianInputStream getInputStream(final byte[] aData) {
        return(getInputStream(aData, 0, aData.length));
    }

    public final static LittleEndianInputStream getInputStream(final byte[] aData, final int anOffset, final int aLength) {
        return new LittleEndianInputStream(new ByteArrayInputStream(aData, anOffset, aLength));
    }
}

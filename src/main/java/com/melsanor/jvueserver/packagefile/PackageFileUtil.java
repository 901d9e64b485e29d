/*
 * Writes and reads byte blocks that are preceded by a length prefix of either one byte or two
 * bytes, low byte first. writeData emits the prefix and then the bytes; readData reads the prefix
 * and then exactly that many bytes, so both sides must use the same prefix size for a block.
 */
package com.melsanor.jvueserver.packagefile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class PackageFileUtil
{
    static final int LENGTH_PREFIX_BYTE  = 1;
    static final int LENGTH_PREFIX_SHORT = 2;

    PackageFileUtil()
    {
    }

    /**
     * A null buffer is written like an empty one, as length 0 with no data, and readData returns
     * null for both. With LENGTH_PREFIX_BYTE, OutputStream.write keeps only the low 8 bits of the
     * length.
     */
    static void writeData(OutputStream out, byte[] buf, int lengthPrefix) throws IOException
    {
        int length = (buf != null) ? buf.length : 0;

        if (lengthPrefix == LENGTH_PREFIX_BYTE)
        {
            out.write(length);
        }
        else if (lengthPrefix == LENGTH_PREFIX_SHORT)
        {
            writeShort(out, (short) length);
        }
        else
        {
            throw new IOException("Can not create the package file!");
        }

        if (length > 0)
        {
            out.write(buf, 0, length);
        }
    }

    /**
     * Low byte first: 300 (0x012C) is written as 0x2C and then 0x01.
     */
    static void writeShort(OutputStream out, short value) throws IOException
    {
        out.write(value & 0xFF);
        out.write(value >> 8);
    }

    /**
     * An unknown prefix size leaves length at -1, which throws. With the short prefix, values from
     * 32768 up decode as negative and are rejected, as is a prefix whose second byte hits end of
     * stream.
     */
    static byte[] readData(InputStream in, int lengthPrefix) throws IOException
    {
        byte[] buf = null;
        int length = -1;

        if (lengthPrefix == LENGTH_PREFIX_BYTE)
        {
            length = in.read();
        }
        else if (lengthPrefix == LENGTH_PREFIX_SHORT)
        {
            length = (int)readShort(in);
        }
        if (length < 0)
        {
            throw new IOException("Can not open the package file!");
        }
        if (length == 0)
        {
            return null;
        }

        buf = new byte[length];
        // A single read may return fewer bytes than requested even before end of stream; reading
        // continues until the block is full, and reaching end of stream first is reported as failure.
        int off = 0;
        while (off < length)
        {
            int n = in.read(buf, off, length - off);
            if (n < 0)
            {
                throw new IOException("Can not open the package file!");
            }
            off += n;
        }
        return buf;
    }

    /**
     * The first byte is the low byte. The cast makes the result signed, so bytes 0x2C, 0x01 give
     * 300, but 0x00, 0x80 give -32768.
     */
    static short readShort(InputStream in) throws IOException
    {
        int i = in.read();
        return (short)((in.read() << 8) | (i & 0xFF));
    }
}

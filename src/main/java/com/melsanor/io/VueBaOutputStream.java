package com.melsanor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * {@link java.io.ByteArrayOutputStream}, just adds a few minor capabilities mainly
 * to make it {@link Externalizable} and to give direct access to the byte array it contains */

public class VueBaOutputStream extends ByteArrayOutputStream implements Externalizable
{
    static final long serialVersionUID = -8829046071532380081L;
    
    public VueBaOutputStream() {}
    
    public VueBaOutputStream(int initialSize)
    {
        super(initialSize);
    }

    /**
     * ByteArrayOutputStream.toByteArray() does a copy -- this one does not.
     * @return an input stream wrapping the same byte array, but only up to the current count
     */
    public ByteArrayInputStream toInputStream() {
        // Nothing is copied, so later writes into buf can change what this input stream returns.
        // Reading stops at the count taken now.
        return new ByteArrayInputStream(this.buf, 0, super.size());
    }
    
    /** provide direct access to the underlying byte array (do NOT reset this stream and expect this byte[] to still be around) */
    public byte[] getBuf() {
    	return this.buf;
    }
    
    /**
     * The count is stored exactly as given. Bytes below it in buf are treated as written data,
     * whatever they hold.
     */
    public void setCount(int count) {
        this.count = count;
    }
    
    /** drops the first howMany bytes, moving the remaining ones to the front */
    public void discardFirst(int howMany) {
        // If howMany is the whole count or more, the stream just becomes empty. Nothing is copied
        // in that case.
        if (howMany < this.count) {
            int newCount = this.count - howMany;
            // System.arraycopy handles source and destination overlapping in the same array. With
            // count 10 and howMany 4, bytes 4..9 move to 0..5.
            System.arraycopy(this.buf, howMany, this.buf, 0, newCount);
            this.count = newCount;
        } else {
            this.count = 0;
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Length -1 is written for a missing buffer or a count past its end. readExternal then
        // reads no data bytes.
        if (this.buf == null || this.count > this.buf.length) {
            out.writeInt(-1);
        } else {
            out.writeInt(this.count);
            if (this.count > 0) {
                out.write(this.buf, 0, this.count);
            }
        }
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        this.count = in.readInt();
        // The existing buffer is reused when it is large enough. For -1 or 0 nothing is allocated.
        if ((this.buf == null || this.count > this.buf.length) && this.count > 0) {
            this.buf = new byte[this.count];
        }
        if (this.count > 0) {
            in.readFully(this.buf, 0, count);
        }              
    }
    
    public String toString() {
        // This throws if buf is null.
        return "VueBaOutputStream count = " + this.count + ", capacity = " + this.buf.length;        
    }
        
}

package com.melsanor.cmf.model;

import com.melsanor.io.Persistable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Base of the attribute records of a band stream (layouts, fills, styles, thicknesses, shapes and
 * the others). A record is read once from the band stream (readFields) and may then be stored to
 * and read back from a cache (writeTo, readFrom).
 * <p>
 * Subclasses override whichever pair of methods fits them; the defaults pass the call on:
 * readFields to readBody to read, writeTo to writeFields to write, and readFrom to load to
 * readFields.
 */
public abstract class ModelRecord implements Persistable {

    /**
     * Reads the record as the band stream holds it.
     */
    void readFields(DataInput in) throws IOException {
        // Each default passes the call one step down, and read is the end of the chain. A subclass
        // must override at least one of readFields, readBody or read, or reading throws.
        readBody(in);
    }

    /**
     * Reads the body of the record from the band stream.
     */
    void readBody(DataInput in) throws IOException {
        read(in);
    }

    /**
     * Reads the record from the band stream; a subclass that reads through none of readFields,
     * readBody and read cannot be read.
     */
    void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " has no reader");
    }

    /**
     * Storing reaches write only when neither writeTo nor writeFields is overridden.
     */
    public void writeTo(DataOutput out) throws IOException {
        writeFields(out);
    }

    public void writeFields(DataOutput out) throws IOException {
        write(out);
    }

    /**
     * Writes the record for the cache; a subclass that writes through none of writeTo,
     * writeFields and write cannot be stored.
     */
    public void write(DataOutput out) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " has no writer");
    }

    /**
     * By default the cache is read through readFields. The cache then holds the band-stream
     * layout, unless load or readFrom is overridden to match writeTo.
     */
    public void readFrom(DataInput in) throws IOException {
        load(in);
    }

    public void load(DataInput in) throws IOException {
        readFields(in);
    }
}

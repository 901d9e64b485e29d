/*
 * Packs the byte chunks of several entities into one buffer that a StorageCache can unload and
 * reload. Chunks are collected with addChunk, then finish concatenates them, records each chunk's
 * start offset and registers the block with its cache. Readers go through loadData, which asks the
 * cache to load the buffer again after unload has dropped it. Each chunk begins with a table of
 * 4-byte attribute offsets relative to the chunk start, which readAttribute follows to decode one
 * value.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.io.ByteArrayInput;
import com.melsanor.io.ConvertedDataInput;
import com.melsanor.io.CacheEntry;
import com.melsanor.io.Persistable;
import com.melsanor.io.StorageCache;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * Implements a block of data that may store the contents of
 * multiple entities.
 * @hidden
 */
class CacheableBlock implements CacheEntry {
    /**
     * The size at which the block is considered full.
     * A single chunk may still make the block larger than this.
     */
    private static final int MAX_BLOCK_SIZE = 5 * 1024;

    /**
     * Start offset of each chunk in the data buffer.
     */
    private int[] offsets = null;

    /** The total size of this block. */
    private int totalSize = 0;
    
    /**
     * Holds the added byte arrays until finish copies them into the buffer and sets this to null,
     * so addChunk works only before finish.
     */
    private Vector chunks = new Vector();
    private ByteArrayInput data;
    private Object lock = new Object();
    /**
     * Set once writeTo has emitted the buffer; later calls then write nothing, even after a
     * reload.
     */
    private boolean written = false;
    private int cacheIndex = -1;
    private boolean littleEndian = false;
    private Object userData = null;
    private StorageCache owner = null;
    private int typeId = -1;
    
    CacheableBlock(StorageCache cache, boolean littleEndian) {
        this.owner = cache;
        this.littleEndian = littleEndian;
    }
    
    void setTypeId(int typeId) {
        this.typeId = typeId;
    }
    
    int getTypeId() {
        return this.typeId;
    }
    
    @Override
    public String toString() {
        return typeId + " " + ( isLoaded() ? "on" : "off");
    }

    /**
     * True while totalSize is below 5120 bytes; a block at exactly 5120 has no room.
     */
    boolean hasRoom() {
        return totalSize < MAX_BLOCK_SIZE;
    }
    
    /**
     * Returns the chunk's number, which later indexes offsets in readAttribute and offsetOf.
     */
    public int addChunk(byte[] bytes) {
        int index = chunks.size();
        chunks.addElement(bytes);
        totalSize += bytes.length;
        return index;
    }

    public void finish() {
        final int count = chunks.size();
        offsets = new int[count];
        StorageCache cache = getOwner();
        // Under the cache lock, room for totalSize bytes is requested before the buffer is
        // allocated and the block is registered. For chunks of 10, 20 and 5 bytes the offsets
        // become 0, 10 and 30 in a 35-byte buffer.
        synchronized ( cache.getLock()) {
            cache.ensureFree(totalSize);
            byte[] data = new byte[totalSize];
            int address = 0;
            for (int i = 0; i < count; i++) {
                offsets[i] = address;
                byte[] chunk = (byte[])chunks.elementAt(i);
                System.arraycopy(chunk,0,data,address,chunk.length);
                address += chunk.length;
            }
            this.data = new ConvertedDataInput(data,littleEndian);
            chunks = null;
            cache.register(this);
        }
    }
    
    @Override
    public long getSize() {
        return totalSize;
    }
    
    void writeEntryTo(Persistable p, int index) {
        ByteArrayInput locData = loadData();
        // The buffer has one read position, so seeking and reading hold its monitor to keep other
        // readers from moving it in between.
        synchronized (locData) {
            try {
                locData.seek(offsetOf(index));
                p.readFrom(locData);
            } catch (IOException ioe) {
                Messages.debugMsg("Error when reading cacheable from stream",ioe);
            }
        }
    }

    Object readAttribute(String name, EntityDefinitionImpl type, int number) {
        ByteArrayInput locData = loadData();
        int attributeNum = type.indexOfAttribute(name);
        if (attributeNum < 0 )
            return null;
        byte attributeType = type.getAttributeType((short)attributeNum);
        synchronized (locData) {
            try {
                // The attribute's table entry sits 4 bytes per attribute index past the chunk
                // start: for a chunk at 200 and attribute 3 it is read at 212, and a stored 40
                // sends decoding to 240. A zero or negative entry means the entity has no value.
                locData.seek(offsets[number]+(attributeNum*4));
                int attributeOffset = locData.readInt();
                if (attributeOffset <= 0)
                    return null;
                locData.seek(offsets[number]+attributeOffset);
                return EntityValueCodec.readValue(attributeType,locData);
            } catch (IOException ioe) {
                Messages.debugMsg("Error when reading attribute value from stream",ioe);
            }
        }
        return null;
    }

    /**
     * Returns -1 for a chunk number outside the table, which lets callers detect the last chunk.
     */
    int offsetOf(int index) {
        return (index < 0 || index >= offsets.length ) ? -1 : offsets[index];
    }
    
    byte[] getBytes() {
        return loadData().toByteArray();
    }
    
    boolean isLittleEndian() {
        return littleEndian;
    }
    
    @Override
    public boolean isLoaded() {
        return data != null;
    }

    @Override
    public boolean isWritten() {
        return written;
    }
    
    private ByteArrayInput loadData() {
        // Reads the field once so an unload on another thread cannot null it between the check and
        // the return; when unloaded, the cache's load call runs under the cache lock and the field
        // is read again.
        ByteArrayInput locData = data;
        if ( locData == null ) {
            StorageCache cache = getOwner();
            synchronized ( cache.getLock()) {
                cache.load(this);
                locData = data;
            }
        }
        return locData;
    }
    
    /**
     * Writes the block data to the output, once, if it is loaded.
     */
    @Override
    public void writeTo(DataOutput out) throws IOException {
        ByteArrayInput locData = data;
        if ( written || locData == null )
            return;
        byte[] bytes = locData.toByteArray();
        out.write(bytes,0,bytes.length);
        written = true;
    }

    @Override
    public long unload() {
        // Keeps offsets and totalSize so readFrom can restore a buffer of the same size; the
        // return is the number of bytes released.
        data = null;
        return totalSize;
    }

    @Override
    public void readFrom(DataInput in) throws IOException {
        if ( data == null ) {
            byte[] bytes = new byte[totalSize];
            in.readFully(bytes,0,totalSize);
            data = new ConvertedDataInput(bytes,littleEndian);
        }
    }

    private StorageCache getOwner() {
        return owner;
    }

    Object getUserData() {
        return userData;
    }
    
    void setUserData( Object data ) {
        userData = data;
    }
}

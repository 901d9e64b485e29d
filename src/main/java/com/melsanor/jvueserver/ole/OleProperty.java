package com.melsanor.jvueserver.ole;

import com.melsanor.io.LittleEndianInputStream;

import java.io.IOException;

/**
 * <code>OleProperty</code> manages the content of an OLE property set.
 * The property set can be a stream or a storage directory.
 *
 */
public class OleProperty implements OleCodes {
    private int index = -1;
    private String name = "Undefined";
    private short type = 0;
    private int previousPpsIndex = -1;
    private int nextPpsIndex = -1;
    private int directoryIndex = -1;
    /**
     * Sized 20 bytes, so read fills both the class id and the 4 bytes that follow it.
     */
    private byte[] clsid = new byte[20];
    private long createTime = 0;
    private long modifyTime = 0;
    private int startBlock = 0;
    private int size = 0;
    private int flags = -1;

    public OleProperty(final int idx) {
        this.index = idx;
    }

    /**
     * Returns true if this represents the root of the property graph.
     *
     * @return true if at the root property; false if not
     */
    public final boolean isRoot() {
        // Type is tested with bit masks, so a value with several bits set matches more than one of
        // these tests.
        return (this.type & PPS_TYPE_ROOT) != 0;
    }

    /**
     * Returns true if this represents a storage / directory in the OLE
     * property graph.
     */
    public final boolean isStorage() {
        return (this.type & PPS_TYPE_STORAGE) != 0;
    }

    /**
     * Returns true if this represents a stream / document in
     * <code>OleProperty</code> tree.
     */
    public final boolean isStream() {
        return (this.type & PPS_TYPE_STREAM) != 0;
    }

    /**
     * Returns the property type.
     *
     * @return an integer of the property type.
     */
    public final int getPropertyType() {
        return this.type;
    }

    /**
     * Returns the index of this property in the property set.
     *
     * @return an integer of the property set array index.
     */
    public final int getPropertyIndex() {
        return this.index;
    }

    /**
     * Returns the name of the property.
     *
     * @return string of the property name.
     */
    public final String getPropertyName() {
        return this.name;
    }

    /**
     * Returns an index to the child of the directory.
     * <br> The root is just a directory with children</br>
     *
     * @return integer index of the directory.
     */
    public final int getDirectoryIndex() {
        return this.directoryIndex;
    }

    /**
     * Returns an index to the next child of the directory.
     *
     * @return integer index of the property set.
     */
    public final int getNextPPSIndex() {
        return this.nextPpsIndex;
    }

    /**
     * Returns an index to the previous child of the directory.
     *
     * @return integer index of the property set.
     */
    public final int getPreviousPPSIndex() {
        return this.previousPpsIndex;
    }

    /**
     * Returns the first block of the property data.
     *
     * @return the start block index.
     */
    public final int getStartBlock() {
        return this.startBlock;
    }

    /**
     * Returns the size of the property data.
     *
     * @return the size in bytes.
     */
    public final int getSize() {
        return this.size;
    }

    /**
     * Reads a OLE property from bytes. This will set up the property set
     * information.
     *
     * @param is the byte array input stream to read from
     * @return false if the end of chain marker was read; true otherwise.
     * @throws IOException if the stream is truncated.
     */
    boolean read(final LittleEndianInputStream is) throws IOException {
        final int code = is.readInt();
        // A leading end-of-chain marker means no property is stored at this position.
        if (code == OLE_END_OF_CHAIN) {
            return false;
        }
        final char[] name = new char[32];
        // The first int already read holds the first two UTF-16 name characters, low half first.
        name[0] = (char) code;
        name[1] = (char) (code >> 16);
        for (int i = 2; i < name.length; i++) {
            name[i] = is.readChar();
        }
        final short length = is.readShort();
        // The stored length is in bytes, so it is halved into characters and kept within 0 to 32.
        final int nameLength = Math.min(Math.max(length >> 1, 0), name.length);
        // trim removes the terminating null and any padding, since Java trim strips characters up
        // to and including the space.
        this.name = new String(name, 0, nameLength).trim();
        this.type = is.readShort();
        this.previousPpsIndex = is.readInt();
        this.nextPpsIndex = is.readInt();
        this.directoryIndex = is.readInt();
        if (is.read(this.clsid) != this.clsid.length) {
            throw new IOException("Truncated stream ?");
        }
        this.createTime = is.readLong();
        this.modifyTime = is.readLong();
        this.startBlock = is.readInt();  // 74
        this.size = is.readInt();  // 78
        this.flags = is.readInt();  // 7C
        return true;
    }

    /**
     * Converts the property entry to a string.
     *
     * @return <code>String</code> representation of the <code>
     * OleProperty</code>.
     */
    @Override
    public String toString() {
        return "[" + this.index + "]" + this.name + ", type =0x" + Integer.toHexString(this.type) + ", previous =" + this.previousPpsIndex +
        ", next =" + this.nextPpsIndex + ", dir = " + this.directoryIndex + ", timestamps =" + this.createTime + ", " + this.modifyTime +
        ", start = " + this.startBlock + ", size = " + this.size;
    }
}

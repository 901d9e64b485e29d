/*
 * Gives access to one entity's attribute values, held either in a Hashtable or as a chunk number
 * inside a CacheableBlock; getValue picks the source by whether a block is set. attributesEqual
 * compares one attribute of two block-backed entities by their raw encoded bytes, without decoding
 * them. readValue decodes a single typed value from a block's stream, where the type byte's high
 * bit means a count-prefixed array follows, and point values are rounded to 7 decimals.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ByteArrayInput;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Hashtable;

class EntityValueCodec {
    // permitted types.
    private static final byte TYPE_EMPTY = 0;
    /**
     * Codes 1, 2, 5 and 6 all decode as int, 3 and 7 as short, 4, 8 and 13 as char; 14, 15 and
     * anything above 16 are rejected by readValue.
     */
    private static final byte TYPE_INT_1 = 1;
    private static final byte TYPE_INT_2 = 2;

    private static final byte TYPE_SHORT_1 = 3;

    private static final byte TYPE_CHAR_1 = 4;

    private static final byte TYPE_INT_3 = 5;
    private static final byte TYPE_INT_4 = 6;

    private static final byte TYPE_SHORT_2 = 7;

    private static final byte TYPE_CHAR_2 = 8;
    private static final byte TYPE_DOUBLE = 9;
    private static final byte TYPE_FLOAT = 10;
    private static final byte TYPE_BOOLEAN = 11;
    private static final byte TYPE_STRING = 12;
    private static final byte TYPE_CHAR_3 = 13;

    private static final byte TYPE_POINT = 16;

    /**
     * Bit 7 marks an array; hasCountFlag tests it and readValue strips it with 0x7F.
     */
    private static final byte ARRAY_FLAG = (byte)(1<<7);

    // these are created with either entity values or byte blocks.
    // with entity values the hashtable is used; with cacheable blocks
    // the attributes are read from the block data.
    private Hashtable values;
    private CacheableBlock block;
    /**
     * Holds the chunk number inside block, which offsetOf turns into a byte offset.
     */
    private  int offset;


    EntityValueCodec(Hashtable vals) {
        values = vals;
    }

    EntityValueCodec(int no, CacheableBlock blk) {
        offset = no;
        block = blk;
    }

    Object getValue(String name, EntityDefinitionImpl typeDef) {
        // Block-backed codecs decode on each call; hashtable-backed ones return the stored object,
        // or null for an unknown name.
        if (block != null)
            return block.readAttribute( name, typeDef, offset );
        return values.get(name);
    }

    private byte[] getBlockBytes() {
        return block.getBytes();
    }

    private int getOffset() {
        return block.offsetOf( offset );
    }

    private boolean usesLittleEndian() {
        return block.isLittleEndian();
    }
    /**
     * Only valid for the hashtable-backed form; a block-backed codec has no table.
     */
    void putValue(String name, Object val) {
        values.put(name,val);
    }

    /**
     * Both codecs must be block-backed. The attribute's start comes from its offset-table entry
     * and its end from the next positive entry for a later attribute, else the next chunk's start,
     * else the buffer's end for the last chunk. For base 100 with entries 20 at attribute 2, 0 at
     * 3 and 28 at 4, the value spans bytes 120 to 128, and the other side must match in length and
     * every byte.
     */
    public boolean attributesEqual(EntityValueCodec other, EntityDefinitionImpl typeLeft, EntityDefinitionImpl typeRight, String attributeName) {
        byte[] left = this.getBlockBytes();
        byte[] right = other.getBlockBytes();
        int leftBase = getOffset(); // read offset
        int rightBase = other.getOffset(); // read offset
        
        // The left block's byte order is used to read both offset tables.
        final boolean littleEndian = usesLittleEndian();
        
        short leftAttributeIndex = typeLeft.indexOfAttribute(attributeName);
        int offsetLeft = readInt32(left,leftBase+(leftAttributeIndex*4),littleEndian);
        short rightAttributeIndex = typeRight.indexOfAttribute(attributeName);
        int offsetRight = readInt32(right,rightBase+(rightAttributeIndex*4),littleEndian);

        // Zero means no value: two missing values count as equal, one missing as different.
        if (offsetLeft == 0 && offsetRight == 0)
            return true;
        if (offsetLeft == 0 || offsetRight == 0)
            return false;
        int nextValue = 0;
        int i = leftAttributeIndex;
        i++;
        while (i<typeLeft.attributeCount()) {
            nextValue = readInt32(left,leftBase+(i*4),littleEndian);
            if (nextValue > 0)
                break;
            i++;
        }
        int endLeft = nextValue;
        if (nextValue == 0) {
            endLeft = block.offsetOf( this.offset+1 );
            if (endLeft == -1)
                endLeft = left.length;
        } else
            endLeft += leftBase;

        nextValue = 0;
        i = rightAttributeIndex;
        i++;
        while (i<typeRight.attributeCount()) {
            nextValue = readInt32(right,rightBase+(i*4),littleEndian);
            if (nextValue > 0)
                break;
            i++;
        }
        int endright = nextValue;
        if (nextValue == 0) {
            endright = other.block.offsetOf( other.offset+1 );
            if (endright == -1)
                endright = right.length;
        } else
            endright += rightBase;
       
        offsetLeft += leftBase;
        offsetRight += rightBase;
        if (endLeft-offsetLeft != endright-offsetRight)
            // not equal
            return false;
        
        boolean values = true;
        int len = endLeft-offsetLeft;
        for (int loop = 0; loop < len; loop++) {
            if (left[offsetLeft++] != right[offsetRight++]) {
                values = false;
                break;
            }
        }
        return values;
    }
    
    /**
     * The three lower bytes are masked with 0xFF so their sign does not spread into higher bits;
     * bytes 01 02 03 04 give 0x01020304 big-endian and 0x04030201 little-endian.
     */
    private int readInt32(byte[] right, int i, boolean littleEndian) {
        byte one = right[i++];
        byte two = right[i++];
        byte three = right[i++];
        byte four = right[i++];
        if ( littleEndian )
            return four << 24 | (three & 0xFF) << 16 | (two & 0xFF) << 8 | (one & 0xFF);
        return one << 24 | (two & 0xFF) << 16 | (three & 0xFF) << 8 | (four & 0xFF); 
    }
    private static boolean hasCountFlag( byte type ) {
        // The byte is sign-extended to int, so any type with bit 7 set, such as -127, leaves bits
        // outside 0x7F and counts as an array.
        return ((type & ~0x7F) != 0);
    }

    static Object readValue(byte type, ByteArrayInput dataInput) {
        Object val = null;
        try {
            boolean hasCountFlag = hasCountFlag(type);
            int size = 1;
            // The element count comes before the elements and is read before the type bits are
            // masked, then bounded by checkedSize.
            if (hasCountFlag)
                size = checkedSize(dataInput.readInt(), dataInput);
            type = (byte)(type & 0x7F);
            switch (type) {

                case TYPE_EMPTY :
                    // An empty type decodes to a zero-length String without consuming bytes.
                    val = "";
                    break;
                case TYPE_INT_1 :
                case TYPE_INT_3 :

                    if (hasCountFlag) {
                        int[] list = new int[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readInt();
                        val = list;
                    } else
                        val = new Integer(dataInput.readInt());

                    break;
                case TYPE_INT_2 :
                case TYPE_INT_4 :
                    if (hasCountFlag) {
                        int[] list = new int[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readInt();
                        val = list;
                    } else
                        val = new Integer(dataInput.readInt());
                    break;

                case TYPE_SHORT_1 :
                case TYPE_SHORT_2 :
                    if (hasCountFlag) {
                        short[] list = new short[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readShort();
                        val = list;
                    } else
                        val = new Short(dataInput.readShort());
                    break;

                case TYPE_CHAR_1 :
                case TYPE_CHAR_2 :
                case TYPE_CHAR_3 :
                    if (hasCountFlag) {
                        char[] list = new char[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readChar();
                        val = list;
                    } else
                        val = new Character(dataInput.readChar());
                    break;

                case TYPE_DOUBLE :
                    if (hasCountFlag) {
                        double[] list = new double[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readDouble();
                        val = list;
                    } else
                        val = new Double(dataInput.readDouble());
                    break;

                case TYPE_FLOAT :
                    if (hasCountFlag) {
                        float[] list = new float[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readFloat();
                        val = list;
                    } else
                        val = new Float(dataInput.readFloat());
                    break;

                case TYPE_BOOLEAN :
                    if (hasCountFlag) {
                        boolean[] list = new boolean[size];
                        for (int i=0;i<size;i++)
                            list[i] = dataInput.readBoolean();
                        val = list;
                    } else
                        val = new Boolean(dataInput.readBoolean());
                    break;

                case TYPE_STRING :
                    if (hasCountFlag) {
                        String[] ret = new String[size];
                        for (int i=0;i<size;i++) {
                            // Each string carries its own byte length, checked like the array
                            // count, and is decoded with the platform default charset.
                            byte[] arr = new byte[checkedSize(dataInput.readInt(), dataInput)];
                            dataInput.readFully(arr);
                            ret[i] = new String(arr);
                        }
                        val = ret;
                    } else {
                        byte[] arr = new byte[checkedSize(dataInput.readInt(), dataInput)];
                        dataInput.readFully(arr);
                        val = new String(arr);
                    }
                    break;

                case TYPE_POINT :
                    if (hasCountFlag) {
                        PAN_CtlPoint[] list = new PAN_CtlPoint[size];
                        for (int i=0;i<size;i++)
							list[i] = roundPoint( new PAN_CtlPoint( dataInput.readPoint() ) );
                        val = list;
                    } else
						val = roundPoint( dataInput.readPoint());
                    break;

                default:
                    // Unknown types are not caught here and reach the caller.
                    throw new IllegalArgumentException("Type is not recognized " + type);
            }
        } catch (IOException ioe) {
            // On a read error, including a rejected count, the error is logged and null is
            // returned, since val is only assigned once decoding finishes.
            Messages.debugMsg("Error when reading value from stream",ioe);
        }
        return val;
    }

	/**
	 * Throwing IOException routes a bad count to readValue's catch, so the whole value comes back
	 * as null.
	 */
	private static int checkedSize(int size, ByteArrayInput dataInput) throws IOException {
		// every element takes at least one byte of the buffer
		if (size < 0 || size > dataInput.toByteArray().length)
			throw new IOException("Invalid element count " + size);
		return size;
	}

	private static PAN_CtlPoint roundPoint(PAN_CtlPoint p) {
		p.x = roundCoord(p.x);
		p.y = roundCoord(p.y);
		return p;
	}

	/**
	 * For 1.23456789 the scaled value 12345678.9 rounds to 12345679, giving 1.2345679; Math.rint
	 * sends exact halves to the even neighbour.
	 */
	private static double roundCoord(double val) {
		// round to 7 decimal places
		int bigNum = 10000000;
		return (double)((long)(Math.rint( val * bigNum)))/bigNum;
	}
}

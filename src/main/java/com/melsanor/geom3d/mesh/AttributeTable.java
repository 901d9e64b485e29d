package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_Ctl3DLineStyle;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Map;

/**
 * <p>Title:  PAN class AttributeTable</p>
 *
 * <p>Description:
 * Provides attribute information hiding/access for tagged attributes
 * (NOT key-value attributes), with optional deferred resolution.</p>
 *
 *
 * Stream Format:
 * For each of the attributes (count given to the constructor)
 *   4 byte int: attribute type
 *   4 byte int: byte length
 *   variable: attribute-specified data
 *
 * 4 byte int: number of attribute links
 * For each link
 *   4 byte int: loop or edge index
 *   4 byte int: stream attribute id
 *
 */

public class AttributeTable {
    /*
     * Key format:
     *   upper byte: key type (see TYPE_* definitions)
     *   rest: index
     *
     */

    // The table associating this set of attributes with
    // corresponding indices.
    private IntHashtable attributeMap = new IntHashtable(11);

    // The set of attributes, addressed by 1-based attribute id.  It is
    // null after deferred attribute resolution.
    private Object[] attributeValues = null;

    // True if deferred resolution is valid for this attribute table.
    private boolean resolveDeferred = false;

    // These are the key types used to encode the maps.
    static final Object SECTION_EDGES_KEY = "ATTRIB_SECTION_EDGES";
    static final Object SECTION_LOOPS_KEY = "ATTRIB_SECTION_LOOPS";
    static final Object UNKNOWN_KEY = "ATTRIB_UNKNOWN";

    private static final int TYPE_NONE = 0;
    private static final int TYPE_FIRST = 1;
    private static final int TYPE_SECOND = 2;
    private static final int TYPE_THIRD = 3;
    private static final int TYPE_FOURTH = 4;
    private static final int TYPE_FIFTH = 5;
    private static final int TYPE_SIXTH = 6;
    private static final int TYPE_SEVENTH = 7;


    public AttributeTable(int count) {
        attributeValues = new Object[count];
    }

    public Object lookupAttribute(Object key, int index) {
        if (attributeMap == null) {
            return null;
        }
        // Before deferred resolution the map holds 1-based slot Integers that are turned into
        // values here; after it the map already holds the values and attributeValues is null.
        Object attObj = attributeMap.get(encodeKey(key, index));
        // If resolution replaced a slot by an Integer color value, this branch is skipped because
        // attributeValues is null by then, so the Integer is returned as the value itself.
        if ( (attributeValues != null) && (attObj != null)) {
          attObj = getAttributeValue(((Integer)attObj).intValue());
        }
        return attObj;
    }

    // Encodes a shape's key + index into an integer map key.
    private static int encodeKey(Object shapeKey, int indexKey) {
        // Any key not matched below, including UNKNOWN_KEY, encodes as type 0, so all such links
        // share one range of keys.
        int type = TYPE_NONE;
        if (GeometryEntity.COLOR_ATTRIBUTE == shapeKey) {
            type = TYPE_FIRST;
        }
        else if (GeometryEntity.LINESTYLE_ATTRIBUTE == shapeKey) {
            type = TYPE_SECOND;
        }
        else if (GeometryEntity.TRANSPARENCY_ATTRIBUTE == shapeKey) {
            type = TYPE_THIRD;
        }
        else if (GeometryEntity.FILL_ATTRIBUTE == shapeKey) {
            type = TYPE_FOURTH;
        }
        else if (GeometryEntity.CUSTOM_ATTRIBUTE == shapeKey) {
            type = TYPE_FIFTH;
        }
        else if (SECTION_EDGES_KEY == shapeKey) {
            type = TYPE_SIXTH;
        }
        else if (SECTION_LOOPS_KEY == shapeKey) {
            type = TYPE_SEVENTH;
        }
        // The key type sits in the top byte, so indices must stay below 2^24 to avoid colliding
        // with another type; for example type 2, index 5 gives 0x02000005.
        return (indexKey + (type << 24));
    }

    public int lookupAttributeIndex(Object key, int index) {
        // Returns 0 once deferred resolution has run, because the map no longer holds slot ids; 0
        // also means no link was found.
        if ( (attributeValues == null) || (attributeMap == null)) {
          return 0;
        }

        Integer idx = (Integer)attributeMap.get(encodeKey(key, index));
        return (idx != null) ? idx.intValue() : 0;
      }

      public Object getAttributeValue(int index) {
        // Ids are 1-based, so valid ids run from 1 to the array length inclusive; id 0 or a
        // negative id logs and yields null.
        if ( (index <= attributeValues.length) && (index > 0)) {
          return attributeValues[index - 1];
        }
        else {
          Messages.debugMsg("Invalid attribute ID in call to getAttribute. " +
                            index);
          return null;
        }
      }

      /**
       * Reads the attribute list and the attribute links from the stream
       * and tags the table with them.
       *
       * @param stream ConvertedInputStream
       * @return true if reads without error
       * @throws IOException
       */
      public boolean readAttributes(ConvertedInputStream stream) throws IOException {
        // Key of each attribute slot, used when the links are read.
        Object[] types = new Object[attributeValues.length];

        // Read attributes and create/load in table array using tags.
        for (int i = 0; i < types.length; i++) {
          int intAttrType = stream.readInt();
          // The byte length is only used to skip unknown types; the known cases read their own
          // fixed layout instead.
          int byteLength = stream.readInt();

          switch (intAttrType) {
              case 2:
                types[i] = GeometryEntity.COLOR_ATTRIBUTE;
                // Each known attribute starts with one leading byte that is read and discarded
                // before its payload.
                stream.readByte();
                Integer jcolor = new Integer(Util.winToJRGB(stream.
                    readInt()));
                attributeValues[i] = jcolor;
                break;
              case 4:
                types[i] = GeometryEntity.FILL_ATTRIBUTE;
                stream.readByte();
                int c = stream.readInt();
                // Negative fill values are kept as read and only non-negative ones go through the
                // RGB conversion.
                c = (c < 0) ? c : Util.winToJRGB(c);
                attributeValues[i] = new Integer(c);
                break;
              case 7:
                types[i] = GeometryEntity.LINESTYLE_ATTRIBUTE;
                stream.readByte();

                PAN_Ctl3DLineStyle linestyle = new PAN_Ctl3DLineStyle();
                if (!readLineStyle(stream, linestyle)) {
                  Messages.debugMsg(
                      "Failed to restore linestyle attribute from mesh stream.");
                  linestyle = null;
                }
                attributeValues[i] = linestyle;
                break;
              case 12:
                types[i] = GeometryEntity.TRANSPARENCY_ATTRIBUTE;
                stream.readByte();
                Double transparency = new Double(stream.readDouble());
                attributeValues[i] = transparency;
                break;
              case 18:
                types[i] = GeometryEntity.CUSTOM_ATTRIBUTE;
                stream.readByte();
                Map toCopy = AttributeReader.readAttributeMap(stream);
                attributeValues[i] = toCopy;
                break;

              default:
                // Skip unknown attribute and keep processing.
                Messages.debugMsg("Skipping attribute of type " +
                  intAttrType + ", byte length = " + byteLength);

                // Skipping by the declared length keeps the stream aligned for the next attribute,
                // so unknown types do not stop the read.
                com.melsanor.io.StreamUtil.skipFully(stream, byteLength);
                // Leave the slot empty.
                attributeValues[i] = null;
                types[i] = UNKNOWN_KEY;
                break;
          }
        }

        // Now read in the number of tags and tag the tables.
        int tableSz = stream.readInt();
        for (int i = 0; i < tableSz; i++) {
          int index = stream.readInt();
          int attributeId = stream.readInt(); // Corresponds to 1-based slot
          // Links that name a missing slot are logged and dropped; the rest of the table is still
          // read.
          if ( (attributeId > 0) && (attributeId <= types.length)) {
            putAttributeIndex(types[attributeId-1], attributeId, index);
          }
          else {
            Messages.debugMsg("Invalid attribute ID in attribute link. " +
                              attributeId);
          }
        }

        // Runs after all links are read, since it swaps every slot id in the map for its value and
        // then drops the array; links added afterwards are not stored.
        resolveDeferredAttributes();

        return true;
      }

      boolean putAttributeIndex(Object type, int attributeId,
                                       int index) {
        // After resolution both fields may be null, so the link is ignored yet reported as
        // success.
        if ( (attributeValues == null) || (attributeMap == null)) {
          // Deferred...
          return true;
        }
        int key = encodeKey(type, index);
        Integer slot = new Integer(attributeId);
        attributeMap.put(key, slot);
        return true;
      }


      boolean addAttribute(Object object, int index) {
        try {
          // The index is 1-based like the stream attribute ids.
          attributeValues[index - 1] = object;
          return true;
        }
        catch (ArrayIndexOutOfBoundsException e) {
          Messages.error(e + ": bad attribute ID in addAttribute.");
          return false;
        }
      }

      /**
       * Reads in a PAN_Ctl3DLineStyle from the passed stream, placing the
       * data into the passed PAN_Ctl3DLineStyle.
       *
       * @param stream ConvertedInputStream The stream holding the data.
       * @param lineStyle PAN_Ctl3DLineStyle The line style to store the data,
       * and not null.
       * @return True/False read ok?
       * @throws IOException
       */
      boolean readLineStyle(ConvertedInputStream stream,
                            PAN_Ctl3DLineStyle lineStyle) throws IOException {
        boolean result = true;
        short type = stream.readShort();
        // A non-negative type means a pixel pattern; a negative type means a world pattern whose
        // style code is its absolute value.
        if (type >= 0) {
          // Pixel Pattern
          short pixelCode = stream.readShort();
          byte arrayStart = stream.readByte();
          result = lineStyle.setPixel(pixelCode, arrayStart, (byte) type);
        }
        else {
          // World Pattern
          type = (short) (type * -1);
          int dblCount = stream.readShort();
          // The count is stored as an unsigned 16-bit value, so -1 reads as 65535 doubles.
          if (dblCount < 0) {
            dblCount = (256 * 256) + dblCount;
          }
          double[] values = new double[dblCount];
          for (int i = 0; i < dblCount; i++) {
            values[i] = stream.readDouble();
          }
          result = lineStyle.setWorld(values, (byte) type);
        }

        return result;
      }


      public void setResolveDeferred(boolean deferred) {
        resolveDeferred = deferred;
      }

      // This must be called only once after everything has been read in.
      private void resolveDeferredAttributes() {
        // Without deferred resolution the map keeps slot ids and the array stays in place for
        // lookups.
        if (!resolveDeferred) {
          return;
        }

        // First swap values...
        int swappedClearEntries = 0;
        IntIterator enumer = attributeMap.keyIterator();
        while ( enumer.hasNext()) {
          int key = enumer.next();
          Integer slot = (Integer)attributeMap.get(key);
          Object value = getAttributeValue(slot.intValue());

          if (value != null) {
            // Replacing the value of an existing key while iterating keeps the key set unchanged.
            attributeMap.put(key, value);
          }
          else {
            swappedClearEntries++;
          }
        }

        // We're done with the attribute array.
        attributeValues = null;

        // And remove the map if it is empty or holds no resolved values.
        if ( (attributeMap.size() == 0) ||
            (swappedClearEntries == attributeMap.size())) {
          attributeMap = null;
        }
      }

}

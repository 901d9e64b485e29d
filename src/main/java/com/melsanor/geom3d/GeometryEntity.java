/*
 * Declares the contract for a geometry element: type and sub-type codes, reset, level, bound
 * iterators, indexed points, attached style and markup objects, attribute lookup, visibility,
 * stream reading, an intersects test taking two points and a radius, flags, range and id. The int
 * constants are plain bit values and small type numbers. The attribute keys are String objects
 * exposed as Object.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.IntIterator;

import java.util.List;

public interface GeometryEntity {

    public static final int NONE = 0;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;

    /**
     * Combined masks are named by their decimal value: 512|1024 gives 1536, 256|512|1024 gives
     * 1792, and adding 2048 gives 3840.
     */
    public static final int MASK_1536 = (FLAG_512 | FLAG_1024);
    public static final int MASK_1792 = (FLAG_256 | FLAG_512 | FLAG_1024);
    public static final int MASK_3840 = (FLAG_256 | FLAG_512 | FLAG_1024 | FLAG_2048);
    /**
     * 1 + 2 + 8 + 3840 gives 3851; FLAG_4 is left out.
     */
    public static final int MASK_3851 = (FLAG_1 | FLAG_2 | FLAG_8 | MASK_3840);

    public static final int TYPE_0 = 0;
    public static final int TYPE_1 = 1;
    public static final int TYPE_2 = 2;
    public static final int TYPE_3 = 3;
    public static final int TYPE_4 = 4;
    public static final int TYPE_5 = 5;
    public static final int TYPE_6 = 6;
    public static final int TYPE_7 = 7;

    /**
     * The keys are built by the static helpers below when the interface is initialised; four carry
     * an ATTRIB_ prefix and the custom key's value does not.
     */
    public static final Object COLOR_ATTRIBUTE = colorAttributeName();
    public static final Object LINESTYLE_ATTRIBUTE = linestyleAttributeName();
    public static final Object TRANSPARENCY_ATTRIBUTE = transparencyAttributeName();
    public static final Object FILL_ATTRIBUTE = fillAttributeName();
    public static final Object CUSTOM_ATTRIBUTE = customAttributeName();

    static Object colorAttributeName() {
        return "ATTRIB_COLOR";
    }

    static Object linestyleAttributeName() {
        return "ATTRIB_LINESTYLE";
    }

    static Object transparencyAttributeName() {
        return "ATTRIB_TRANSPARENCY";
    }

    static Object fillAttributeName() {
        return "ATTRIB_FILL";
    }

    static Object customAttributeName() {
        return "CUSTOM_ATTRIBUTE";
    }

    // geometry types
    int getTypeCode();

    int getSubTypeCount();

    void reset();

    // level
    int getLevel();

    IntIterator getBounds();

    IntIterator getBoundsFor(int code);

    PAN_CtlPoint getPoint(int index, PAN_CtlPoint result);

    // structures
    GeomCurve getStyle();

    Evaluator getMarkup();

    // attributes
    Object getAttribute(int key);
    int getIndexOf(Object key, int bias);
    Object getValueOf(Object attribute, int index);

    void setVisible(boolean visible);

    boolean readFrom(ConvertedInputStream input);

    boolean isValid();

    boolean intersects(PAN_CtlPoint point1, PAN_CtlPoint point2, double radius, List result,
            GeometryContext context);

    int getFlags();

    PAN_CtlRange getRange(PAN_CtlRange result);

    boolean isHidden();

    boolean isSelectable();

    boolean isPickable();

    long getId();

}

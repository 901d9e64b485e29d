/*
 * Declares a selector set up by a mode, an entry count and per-entry labels, which maps a point to
 * an index; MODE_1 to MODE_5 are the values 1 to 5.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;

public interface ToolSelector {

    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;

    public void setIndex(int mode);

    public void setCount(int count);

    public void setLabel(int which, String label);

    public void reset();

    public int indexOf(PAN_CtlPoint pt);

}

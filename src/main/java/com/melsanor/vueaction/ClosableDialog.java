/*
 * Declares the single closeDialog operation alongside shared constants: lengthUnits refers to the
 * same array as Constants.LENGTHUNITS_LIST, five mode numbers 0 to 4, and visibleModes holding 0
 * and 1.
 */
package com.melsanor.vueaction;

import com.melsanor.core.Constants;

public interface ClosableDialog
{
    public static final int[] lengthUnits = Constants.LENGTHUNITS_LIST;
    public static final int modeNone = 0;
    public static final int modeFirst = 1;
    public static final int modeSecond = 2;
    public static final int modeThird = 3;
    public static final int modeFourth = 4;
    public static final int[] visibleModes = { 0, 1 };
    
    void closeDialog();
}

/*
 * Holds a numeric value of one kind, together with the length, mass and angle unit indexes it is
 * expressed in, and converts or labels it. getConvertedValue multiplies the value by getFactor,
 * which chooses by kind how the length, mass and angle ratios combine. getLengthRatio maps both
 * length indexes through toUnitCode before asking Util for factors, and getMassRatio delegates to
 * Units. getUnitLabel follows the same kind switch to build a label from Constants.UNITS and
 * dialog strings, and getUnitNames lists resource keys per unit category.
 */
package com.melsanor.util;

import com.melsanor.core.Constants;

import java.util.Hashtable;

public class Measurement {
    // Enumeration of kinds of measurements.
    public static final byte KIND_CUBIC      = 1;
    public static final byte KIND_SQUARE     = 2;
    public static final byte KIND_LINEAR     = 3;
    public static final byte KIND_ANGLE_RATE = 4;
    public static final byte KIND_MASS       = 5;
    public static final byte KIND_ANGLE      = 6;
    public static final byte KIND_MOMENT     = 7;

    public static final byte POWER_ONE   = 1;
    public static final byte POWER_TWO   = 2;
    public static final byte POWER_THREE = 3;
    
    public static final byte UNIT_CODE_0 = 0;
    public static final byte UNIT_CODE_1 = 1;
    public static final byte UNIT_CODE_2 = 2;
    public static final byte UNIT_CODE_3 = 3;
    public static final byte UNIT_CODE_4 = 4;
    public static final byte UNIT_CODE_5 = 5;
    public static final byte UNIT_CODE_6 = 6;
    public static final byte UNIT_CODE_7 = 7;
    public static final byte UNIT_CODE_8 = 8;
    public static final byte UNIT_CODE_9 = 9;
    public static final byte UNIT_CODE_10 = 10;
    public static final byte UNIT_CODE_11 = 11;
    public static final byte UNIT_CODE_12 = 12;
    public static final byte UNIT_CODE_13 = 13;
    
    public static final byte SUB_CODE_0 = 0;
    public static final byte SUB_CODE_1 = 1;
    public static final byte SUB_CODE_2 = 2;
    public static final byte SUB_CODE_3 = 3;
    public static final byte SUB_CODE_4 = 4;
    public static final byte SUB_CODE_5 = 5;
    public static final byte SUB_CODE_6 = 6;
    public static final byte SUB_CODE_7 = 7;
    
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;    
    
    
    /**
     * lengthUnit is passed through toUnitCode before any table lookup, while massUnit and
     * angleUnit index the tables directly.
     */
    private byte kind;
    private double value;
    private int lengthUnit;
    private int massUnit;
    private int angleUnit;

    public Measurement(byte kind, double value, int aLengthUnit, int aMassUnit,
                       int aAngleUnit) {
        this.kind = kind;
        this.value = value;
        this.lengthUnit = aLengthUnit;
        this.massUnit = aMassUnit;
        this.angleUnit = aAngleUnit;
    }

    @Override
    public String toString() {
        // For a value of 2.5 the text is "2.5 " followed by getUnitLabel's result, which is empty
        // for kinds that getUnitLabel has no case for.
        return "" + value + " " + getUnitLabel();
    }

    public double getValue() {
        return this.value;
    }

    public double getConvertedValue(int aLengthUnit, int aMassUnit,
                                    int aAngleUnit) {
        // The factor is recomputed on each call from the stored units and the target units; the
        // stored value itself is never changed.
        return this.value * getFactor(aLengthUnit, aMassUnit, aAngleUnit);
    }

    /**
     * Returns true only when both kinds match, and a null argument throws on the field read.
     */
    public boolean sameKind(Measurement m) {
        if (this.kind != m.kind) {
            return false;
        }
        return true;
    }

    protected double getFactor(int aLengthUnit, int aMassUnit, int aAngleUnit) {
        // Compute the factor that converts this measurement into the kind if
        // measurement as expressed by the arguments aMassUnit, aLengthUnit and
        // aAngleUnit.  Basically this works by computing the respective ratios
        // of the units and then combining them.
        double result = 1.0;
        // With a length ratio of 10, the cubic kind gives 1000 and the square kind 100,
        // KIND_ANGLE_RATE gives the mass ratio divided by 1000, and KIND_MOMENT gives the mass
        // ratio times 100. A kind outside these cases keeps result at 1.0, so the value passes
        // through unconverted.
        switch (kind) {
        case KIND_CUBIC:
            result = getLengthRatio(aLengthUnit);
            return result * result * result;

        case KIND_SQUARE:
            result = getLengthRatio(aLengthUnit);
            return result * result;

        case KIND_LINEAR:
            return getLengthRatio(aLengthUnit);

        case KIND_ANGLE_RATE:
            result = getLengthRatio(aLengthUnit);
            return getMassRatio(aMassUnit) / (result * result * result);

        case KIND_MASS:
            return getMassRatio(aMassUnit);

        case KIND_MOMENT:
            result = getLengthRatio(aLengthUnit);
            return getMassRatio(aMassUnit) * result * result;

        case KIND_ANGLE:
            return getAngleFactor(aAngleUnit);
        }
        return result;
    }

    /**
     * Only the index pair 0 and 1 is converted: from own unit 0 to target 1, 90 times π/180 is
     * about 1.5708, the reverse uses 180/π, and every other pair, equal ones included, gives 1.0.
     */
    protected double getAngleFactor(int aAngleUnit) {
        // Compute the factor for converting an angle given as the argument into
        // the angle given in this measurement.
        if (aAngleUnit == 1 && this.angleUnit == 0) {
            return Math.PI / 180.0;
        } else if (aAngleUnit == 0 && this.angleUnit == 1) {
            return 180.0 / Math.PI;
        } else {
            return 1.0;
        }
    }

    /**
     * Index 0 maps to 1, and indexes 1 through 13 map to 2 and then 4 through 15, skipping 3;
     * index 2 gives 4. Any index outside 0 to 13 falls back to 1, the same code as index 0.
     */
    protected int toUnitCode(int id) {
        // Maps a length unit index to the code used by the conversion tables.
        switch (id) {
        case 0:
            return 1;
        case 1:
            return 2;
        case 2:
            return 4;
        case 3:
            return 5;
        case 4:
            return 6;
        case 5:
            return 7;
        case 6:
            return 8;
        case 7:
            return 9;
        case 8:
            return 10;
        case 9:
            return 11;
        case 10:
            return 12;
        case 11:
            return 13;
        case 12:
            return 14;
        case 13:
            return 15;
        }
        return 1;
    }

    protected double getLengthRatio(int aLengthUnit) {
        // Compute the ratio between the length units given by aLengthUnit and
        // our length unit.
        if (lengthUnit == aLengthUnit) {
            return 1.0;
        } else {
            // If Util returned 1 for the source code and 25 for the target code, the ratio would
            // be 0.04.
            int fromUnit = toUnitCode(this.lengthUnit);
            int toUnit = toUnitCode(aLengthUnit);
            return Util.getConversionFactor(fromUnit) / Util.getConversionFactor(toUnit);
        }
    }

    protected double getMassRatio(int aMassUnit) {
        // Compute the ratio between the mass units given by aMassUnit and our
        // mass unit.
        if (massUnit == aMassUnit) {
            return 1.0;
        } else {
            // The result of converting 1.0 is used by getFactor as a multiplier.
            return Units.convertMassUnit(1.0, massUnit, aMassUnit);
        }
    }

    public String getUnitLabel() {
        // Return the unit label for the measurement based on its kind and angle,
        // length or mass unit as required.
        String result = "";
        String key = "";
        String units = "";

        // The length labels index row 1 of Constants.UNITS through toUnitCode, while mass uses row
        // 2 and angle uses row 0 with the raw index. Each entry is prefixed with "UNIT_" and
        // resolved by Resources.loadDialogString, and KIND_MOMENT and unknown kinds leave the
        // label empty.
        switch (kind) {
        case KIND_CUBIC:
            // The cubic and square labels are the length label, raised to a power.
            units = Constants.UNITS[1][toUnitCode(lengthUnit)];
            key = Resources.loadDialogString("UNIT_" + units);

            // raise to third power
            result = key + "^3";
            break;

        case KIND_SQUARE:
            units = Constants.UNITS[1][toUnitCode(lengthUnit)];
            key = Resources.loadDialogString("UNIT_" + units);

            // raise to second power
            result = key + "^2";
            break;

        case KIND_LINEAR:
            units = Constants.UNITS[1][toUnitCode(lengthUnit)];
            result = Resources.loadDialogString("UNIT_" + units);
            break;

        case KIND_ANGLE_RATE:
            units = Constants.UNITS[2][massUnit];
            key = Resources.loadDialogString("UNIT_" + units);

            units = Constants.UNITS[1][toUnitCode(lengthUnit)];
            String lengthUnits = Resources.loadDialogString("UNIT_" + units);
            // The label is the mass label, a slash, and the length label with "^3", the same shape
            // as the factor getFactor uses for this kind.
            result = key + "/" + lengthUnits + "^3";
            break;

        case KIND_MASS:
            units = Constants.UNITS[2][massUnit];
            result = Resources.loadDialogString("UNIT_" + units);
            break;

        case KIND_ANGLE:
            units = Constants.UNITS[0][angleUnit];
            result = Resources.loadDialogString("UNIT_" + units);
            break;
        }
        return result;
    }

    /**
     * The keys are Integer unit indexes: category 3 gives the two angle keys, 1 gives the length
     * keys and 2 gives the mass keys, and any other category gives an empty table. Length indexes
     * 2, 6, 7 and 11 and mass index 2 have no entry, so lookups for them return null.
     */
    public static Hashtable getUnitNames(byte category) {
        Hashtable aTable = new Hashtable(20);
        if (category == 3) {
            aTable.put(new Integer(0), "UNIT_DEG");
            aTable.put(new Integer(1), "UNIT_RAD");

        } else if (category == 1) {
            //add length units
            aTable.put(new Integer(0), "UNIT_INCH");
            aTable.put(new Integer(1), "UNIT_MM");
            aTable.put(new Integer(3), "UNIT_CMETER");
            aTable.put(new Integer(4), "UNIT_DMETER");
            aTable.put(new Integer(5), "UNIT_METER");
            aTable.put(new Integer(9), "UNIT_MILE");
            aTable.put(new Integer(8), "UNIT_YARD");
            aTable.put(new Integer(12), "UNIT_MICRON");
            aTable.put(new Integer(13), "UNIT_MICROINCH");
            aTable.put(new Integer(10),
                       "UNIT_THOUSANDTHINCH");
        } else if (category == 2) {
            aTable.put(new Integer(3), "UNIT_POUND");
            aTable.put(new Integer(0), "UNIT_GRAM");
            aTable.put(new Integer(1), "UNIT_KGRAM");
            aTable.put(new Integer(5), "UNIT_TON");
            aTable.put(new Integer(4), "UNIT_TONNE");
            aTable.put(new Integer(6), "UNIT_OUNCE");
            aTable.put(new Integer(7), "UNIT_SLUG");
        }
        return aTable;
    }
}

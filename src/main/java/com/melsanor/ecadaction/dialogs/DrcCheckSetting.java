package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.DRCRequest;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

/**
 * One design rule of the design rule check dialog: whether it is checked and, for rules with a
 * limit, the limit. Rules are identified by their type (1 to 19):
 * <ol>
 * <li>minimum clearance pad to pad, 2 pad to trace, 3 trace to trace, 4 component to component,
 * 5 minimum annular ring, 6 minimum pad diameter, 7 maximum via count, 8 acute angle, 9 minimum
 * and 10 maximum drill hole size, 11 minimum and 12 maximum route width, 13 minimum and 14 maximum
 * route length; 15 empty nets, 16 unrouted traces, 17 single connections, 18 short circuits, 19
 * unconnected pins, which have no limit.</li>
 * </ol>
 * The kind tells the limit: 1 a number (a length, except for the angle in degrees), 0 a count,
 * -1 none. Lengths are kept in the units shown in the dialog; load, save and applyScale convert
 * them.
 */
public class DrcCheckSetting
{
    /**
     * KEYS and DEFAULTS are indexed by type, and entry 0 is unused. A new rule needs entries at
     * the same index in both. Profile keys are "ECAD_DRC_CHECK_" or "ECAD_DRC_EDIT_" plus the key
     * suffix in this section, e.g. type 1 gives ECAD_DRC_CHECK_PP.
     */
    private static final String PROFILE_SECTION = "ECAD";

    /** Profile key suffixes, by type. */
    private static final String[] KEYS = {
        null, "PP", "PT", "TT", "CC", "ANULARRING", "PADDIA", "VIACOUNT", "ACUTEANGLE",
        "MINDRILLSIZE", "MAXDRILLSIZE", "MINROUTEWIDTH", "MAXROUTEWIDTH", "MINROUTELENGTH",
        "MAXROUTELENGTH", "EMPTYNETS", "UNROUTEDTRACES", "SINGLECONN", "SHORTCIRCUIT", "UNCONNECTEDPIN"
    };

    /** Default limits, by type. */
    private static final double[] DEFAULTS = {
        0, 1.0, 1.0, 1.0, 1.0, 1.0, 1.0, 10, 45.0, 1.0, 10.0, 1.0, 10.0, 1.0, 100.0, 0, 0, 0, 0, 0
    };

    /**
     * The only number limit that is not a length, so units never scale it.
     */
    private static final int ACUTE_ANGLE = 8;

    private final int type;
    private final String label;
    private final int kind;
    /**
     * A rule is checked unless the profile or the dialog says otherwise.
     */
    private boolean enabled = true;
    private Object value;

    /**
     * @param type the rule
     * @param label the text shown for the rule
     * @param kind 1 a number, 0 a count, -1 no limit
     */
    public DrcCheckSetting(int type, String label, int kind)
    {
        this.type = type;
        this.label = label;
        this.kind = kind;
        // E.g. type 7 with kind 0 starts at Integer 10, and type 8 with kind 1 starts at Double
        // 45.0.
        this.value = defaultValue();
    }

    private Object defaultValue()
    {
        switch (kind)
        {
            case 0:
                // Counts are kept as doubles in DEFAULTS, so the cast truncates them.
                return new Integer((int) DEFAULTS[type]);
            case 1:
                return new Double(DEFAULTS[type]);
            default:
                return null;
        }
    }

    public int getType()
    {
        return type;
    }

    public String getLabel()
    {
        return label;
    }

    public int getKind()
    {
        return kind;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    /** @return the limit: an Integer for a count, a Double for a number, null for none */
    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    /** @return the limit as text; empty for a rule without limit */
    public String getValueText()
    {
        if (value instanceof Double)
            return Util.convertToString(((Double) value).doubleValue());
        return (value == null) ? "" : value.toString();
    }

    /** Whether the limit is a length, which depends on the units. */
    private boolean isLength()
    {
        return kind == 1 && type != ACUTE_ANGLE;
    }

    /**
     * Reads the rule from the profile.
     *
     * @param scale factor from the stored units to the units shown
     */
    public void load(Profile profile, double scale)
    {
        // A missing key leaves the rule checked.
        enabled = profile.getBoolean(PROFILE_SECTION, "ECAD_DRC_CHECK_" + KEYS[type], true);
        if (kind == 0)
            value = new Integer(profile.getInteger(PROFILE_SECTION, "ECAD_DRC_EDIT_" + KEYS[type], (int) DEFAULTS[type]));
        else if (kind == 1)
            value = new Double((isLength() ? scale : 1.0)
                    * profile.getDouble(PROFILE_SECTION, "ECAD_DRC_EDIT_" + KEYS[type], DEFAULTS[type]));
    }

    /**
     * Writes the rule into the profile.
     *
     * @param factor factor from the units shown to the stored units
     */
    public void save(Profile profile, double factor)
    {
        profile.addBoolean(PROFILE_SECTION, "ECAD_DRC_CHECK_" + KEYS[type], enabled);
        // Nothing is written for a null limit, such as for rules without one.
        if (kind == 0 && value != null)
            profile.addInteger(PROFILE_SECTION, "ECAD_DRC_EDIT_" + KEYS[type], ((Number) value).intValue());
        else if (kind == 1 && value != null)
            profile.addDouble(PROFILE_SECTION, "ECAD_DRC_EDIT_" + KEYS[type],
                    (isLength() ? factor : 1.0) * ((Number) value).doubleValue());
    }

    /**
     * Converts a length limit when the units shown change.
     */
    public void applyScale(double scale)
    {
        // Counts and the angle are left untouched.
        if (isLength() && value != null)
            value = new Double(scale * ((Number) value).doubleValue());
    }

    /**
     * Puts the rule into a check request.
     *
     * @param factor factor from the units shown to the units of the document
     */
    public void applyTo(DRCRequest request, double factor)
    {
        // A non-Number limit, such as null for a rule without one, counts as 0.
        double number = (value instanceof Number) ? ((Number) value).doubleValue() : 0;
        // Only the length setters use the scaled value. The count and the angle get number
        // unscaled.
        double length = factor * number;
        switch (type)
        {
            case 1: request.setMinClearancePadToPad(length); break;
            case 2: request.setMinClearancePadToTrace(length); break;
            case 3: request.setMinClearanceTraceToTrace(length); break;
            case 4: request.setMinClearanceCompToComp(length); break;
            case 5: request.setMinAnnularRing(length); break;
            case 6: request.setMinPadDia(length); break;
            // The fraction of the count is dropped.
            case 7: request.setMaxViaCount((int) number); break;
            case 8: request.setAcuteAngle(number); break;
            case 9: request.setMinDrillHoleSize(length); break;
            case 10: request.setMaxDrillHoleSize(length); break;
            case 11: request.setMinRouteWidth(length); break;
            case 12: request.setMaxRouteWidth(length); break;
            case 13: request.setMinRouteLength(length); break;
            case 14: request.setMaxRouteLength(length); break;
            // Rules 15 to 19 are just switched on, and the limit plays no part. applyTo never
            // reads enabled, so the caller decides which rules go in.
            case 15: request.setEmptyNets(true); break;
            case 16: request.setUnRoutedTraces(true); break;
            case 17: request.setSingleConnection(true); break;
            case 18: request.setShortCircuit(true); break;
            case 19: request.setUnconnectedPin(true); break;
            // Unknown types leave the request unchanged.
            default: break;
        }
    }
}

/*
 * Decides whether a VueEntity passes one attribute condition, as a SearchFilter. ok looks up the
 * entity's effective attribute by name. It then branches first on the attribute's type code and
 * then on the stored operator code, turning the filter value and the entity value into text, ints,
 * doubles, booleans or a Color before comparing them. Physical attributes whose type has no case
 * of its own are read as a Measurement, and subIndex and dimensionIndex can pick a converted
 * component of it. The static helpers give operator labels for display and the list of operator
 * codes each type code allows.
 */
package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Measurement;
import com.melsanor.util.StringUtil;

import java.awt.Color;

/**
 * Matches an entity when its effective attribute value compares to the stored value with the
 * stored operator; an entity lacking the attribute never matches, even in any-value mode.
 */
public class AttributeFilter
    implements SearchFilter
{
  /**
   * Operator codes. ok switches on the literal numbers rather than these names, so any renumbering
   * must be repeated there and in getAllowedOperators. OP_NONE and OP_UNDEFINED have no case in
   * ok, so a filter using either never matches unless it is in any-value mode.
   */
  public static final int OP_NONE = 0;
  public static final int OP_EQUAL = 1;
  public static final int OP_DIFFERENT = 2;
  public static final int OP_CONTAINS = 3;
  public static final int OP_LESS_THAN = 4;
  public static final int OP_BIGGER_THAN = 5;
  public static final int OP_BEGINS_WITH = 6;
  public static final int OP_EQUAL_IGNORE_CASE = 7;
  public static final int OP_UNDEFINED = -1;

  /**
   * value may be a String, a Color or any object whose toString parses for the attribute's type.
   * It is null in any-value mode, where ok returns before reading it.
   */
  protected VueEntityDefinitionAttribute attribute;
  protected int operator;
  protected Object value;
  protected boolean anyValue = false;
  /**
   * Both indexes default to -1, meaning no component. ok reads the raw Measurement value only when
   * both are -1, and toString appends subLabel only when subIndex is 0 or more.
   */
  protected int subIndex = -1;
  protected int dimensionIndex = -1;
  protected String subLabel;

  /**
   * Any-value mode: every entity that has the attribute matches, whatever the operator and value.
   */
  public AttributeFilter(VueEntityDefinitionAttribute d)
  {
    this.attribute = d;
    this.anyValue = true;
  }

  public AttributeFilter(VueEntityDefinitionAttribute d, int op, Object value)
  {
    this.attribute = d;
    this.operator = op;
    this.value = value;
  }

  public AttributeFilter(VueEntityDefinitionAttribute d, int op, Object value, int subIndex, int dimensionIndex, String subLabel)
  {
    this.attribute = d;
    this.operator = op;
    this.value = value;
    this.subIndex = subIndex;
    this.dimensionIndex = dimensionIndex;
    this.subLabel = subLabel;
  }

  /**
   * Replaces all three component settings together; passing -1 for both indexes goes back to the
   * raw measurement value.
   */
  public void setIndexes(int s, int d, String l)
  {
    this.subIndex = s;
    this.dimensionIndex = d;
    this.subLabel = l;
  }

  public VueEntityDefinitionAttribute getAttribute()
  {
    return this.attribute;
  }

  public boolean isAnyValue()
  {
    return this.anyValue;
  }

  public int getOperator()
  {
    return this.operator;
  }

  public Object getValue()
  {
    return this.value;
  }

  public int getSubIndex()
  {
    return this.subIndex;
  }

  public int getDimensionIndex()
  {
    return this.dimensionIndex;
  }

  /**
   * Returns false whenever the entity has no effective value under the attribute's name. Every
   * branch of the type switch returns, so control falls past it only for type codes that have no
   * case there.
   */
  public boolean ok(VueEntity e)
  {
    // Compares by attribute name, so an inherited effective value counts too.
    Object o = e.getEntityAttributes().getEffectiveAttribute(this.attribute.getName());
    if (o != null) {
      if (this.anyValue) {
        return true;
      }
      switch (this.attribute.getType()) {
      // String type: less-than and bigger-than are not handled and yield false.
      case 12:
        switch (this.operator)
        {
        case 1:
          // Compares a String against the raw Object, so a non-String attribute value never
          // equals.
          return this.value.toString().equals(o);
        case 2:
          return !this.value.toString().equals(o);
        case 3:
          // Substring test on the entity value's text; for example, a filter value of "bolt"
          // matches "M8 bolt".
          return o.toString().indexOf(this.value.toString()) >= 0;
        case 6:
          // Begins-with; an empty filter value matches every string.
          return o.toString().indexOf(this.value.toString()) == 0;
        case 7:
          return this.value.toString().equalsIgnoreCase(o.toString());
        }

        return false;
      case 1:
      case 2:
      case 3:
      case 5:
      case 6:
      case 7:
      case 8:
        // A value that is not a plain int, such as "2.5" or a number beyond int range, throws
        // NumberFormatException, and the entity is then rejected instead of the search failing.
        try {
          switch (this.operator) {
          case 1:
          case 7:
            // Equal-ignore-case means plain equality for numbers.
            return Integer.parseInt(this.value.toString()) == Integer.parseInt(o.toString());
          case 2:
            return Integer.parseInt(this.value.toString()) != Integer.parseInt(o.toString());
          case 4:
            // Order is attribute first, filter value second, so 4 reads "attribute < value".
            return Integer.parseInt(o.toString()) < Integer.parseInt(this.value.toString());
          case 5:
            return Integer.parseInt(o.toString()) > Integer.parseInt(this.value.toString());
          }
          return false;
        }
        catch (NumberFormatException f) {
          Messages.debugMsg("Error while parsing integer value", f);

          return false;
        }
      case 9:
      case 10:
        try {
          switch (this.operator) {
          case 1:
          case 7:
            // Doubles are compared exactly, so an entity value of 0.30000000000000004, the double
            // result of 0.1 + 0.2, does not equal a filter value of "0.3".
            return Double.valueOf(this.value.toString()).doubleValue() == Double.valueOf(o.toString()).doubleValue();

          case 2:
            return Double.valueOf(this.value.toString()).doubleValue() != Double.valueOf(o.toString()).doubleValue();

          case 4:
            return Double.valueOf(o.toString()).doubleValue() < Double.valueOf(this.value.toString()).doubleValue();

          case 5:
            return Double.valueOf(o.toString()).doubleValue() > Double.valueOf(this.value.toString()).doubleValue();
          }
          return false;
        }
        catch (NumberFormatException f) {
          Messages.debugMsg("Error while parsing double value", f);

          return false;
        }
      // Booleans: "1", "true" or "t" in any case are true, anything else false, so "yes" compares
      // as false.
      case 11:
        String sVal = this.value.toString();
        boolean vVal = (sVal.equalsIgnoreCase("1")) || (sVal.equalsIgnoreCase("true")) || (sVal.equalsIgnoreCase("t"));
        sVal = o.toString();
        boolean oVal = (sVal.equalsIgnoreCase("1")) || (sVal.equalsIgnoreCase("true")) || (sVal.equalsIgnoreCase("t"));
        // Only equality and difference apply to booleans; every other operator falls through to
        // false.
        switch (this.operator) {
        case 1:
        case 7:
          return vVal == oVal;
        case 2:
          return vVal != oVal;
        }
        return false;
      case 19:
        try
        {
          // fixedA holds the filter colour: a Color value is used as it is, and any other value is
          // parsed from its text.
          Color fixedA = null;
          if ((this.value instanceof Color))
            fixedA = (Color)this.value;
          else {
            String cl = this.value.toString().trim();
            // Accepts "(r,g,b)" by blanking the parentheses; for example "(255, 0, 0)" gives red.
            if (cl.startsWith("("))
              cl = cl.replace('(', ' ').replace(')', ' ');
            try
            {
              String[] values = StringUtil.split(cl, ",");
              // Three or more comma-separated parts give r, g and b, and extra parts are ignored.
              // Fewer parts are parsed as one packed integer for Color(int), so "16711680" gives
              // red. Components outside 0 to 255 make Color throw IllegalArgumentException, which
              // the outer handler catches.
              if (values.length > 2)
                fixedA = new Color(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()));
              else
                fixedA = new Color(Integer.parseInt(cl));
            }
            catch (NumberFormatException f) {
              Messages.debugMsg("Error while parsing color attribute value", f);

              return false;
            }
          }
          switch (this.operator) {
          case 1:
          case 7:
            // When the entity value is a Color, Color.equals matches only if RGB and alpha both
            // agree.
            return o.equals(fixedA);
          case 2:
            return !o.equals(fixedA);
          }
          return false;
        }
        catch (Exception ex) {
          Messages.debugMsg("Error while parsing color attribute value", ex);
        }
        return false;
      }

      // Reached only for types not handled above; physical values are cast to Measurement and
      // compared as doubles.
      if (this.attribute.isPhysical()) {
        Measurement measurement = (Measurement)o;

        double m = 0.0D;
        double b = 0.0D;
        try {
          // The filter value is a plain number with no unit; for example, "12.5" with operator 4
          // matches a measurement whose chosen value is below 12.5.
          b = Double.valueOf(this.value.toString()).doubleValue();
        }
        catch (NumberFormatException f) {
          Messages.debugMsg("Error while parsing physical value", f);

          return false;
        }
        // Without sub or dimension index the raw value is used; otherwise a converted component
        // chosen by type.
        if ((this.dimensionIndex == -1) && (this.subIndex == -1))
          m = measurement.getValue();
        else
          switch (this.attribute.getType())
          {
          // Each type code chooses which getConvertedValue arguments receive subIndex and
          // dimensionIndex. A type code with no case leaves m at 0.0.
          case 68:
          case 69:
          case 70:
            m = measurement.getConvertedValue(this.subIndex, 0, 0);

            break;
          case 75:
            m = measurement.getConvertedValue(0, 0, this.subIndex);

            break;
          case 80:
            m = measurement.getConvertedValue(this.dimensionIndex, this.subIndex, 0);

            break;
          case 83:
            m = measurement.getConvertedValue(0, this.subIndex, 0);

            break;
          case 85:
            m = measurement.getConvertedValue(this.dimensionIndex, this.subIndex, 0);
          }

        // Contains and begins-with have no numeric meaning here, so they give false.
        switch (this.operator) {
        case 1:
        case 7:
          return m == b;
        case 2:
          return m != b;
        case 4:
          return m < b;
        case 5:
          return m > b;
        }

      }
      else
        switch (this.operator) {
        // Non-physical fallback compares text only; less-than, bigger-than and begins-with give
        // false.
        case 1:
          return this.value.toString().equals(o.toString());
        case 2:
          return !this.value.toString().equals(o.toString());
        case 7:
          return this.value.toString().equalsIgnoreCase(o.toString());
        case 3:
          return o.toString().indexOf(this.value.toString()) >= 0;
        }
    }

    return false;
  }

  /**
   * Uses getOperatorName, which returns "" for ignore-case, so that operator shows blank.
   */
  public String toString()
  {
    if (this.anyValue) {
      return '"' + this.attribute.getName() + "\" = " + " Any value";
    }
    // For example, a filter on Name with operator 3 and value bolt renders as "Name" Contains
    // "bolt", or with COMPARE_CONTAINS in place of Contains when that resource is missing.
    String res = '"' + this.attribute.getName() + "\" " + getOperatorName(this.operator) + " \"" + this.value;

    if (this.subIndex >= 0) {
      res = res + " " + this.subLabel;
    }
    return res + '"';
  }

  /**
   * Codes with no case here, including 0 and -1, also give an empty string.
   */
  public static String getOperatorName(int op)
  {
    switch (op)
    {
    case 1:
      return loadDialogStringOrKey("COMPARE_EQUAL", "Equals");
    case 2:
      return loadDialogStringOrKey("COMPARE_DIFFERENT", "Different than");
    case 3:
      return loadDialogStringOrKey("COMPARE_CONTAINS", "Contains");
    case 4:
      return loadDialogStringOrKey("COMPARE_LESS_THAN", "Less than");
    case 5:
      return loadDialogStringOrKey("COMPARE_BIGGER_THAN", "Bigger than");
    case 6:
      return loadDialogStringOrKey("COMPARE_BEGINS_WITH", "Begins with");
    }

    return "";
  }

  /**
   * The dflt argument is not used; a missing resource yields the key itself.
   */
  public static String loadDialogStringOrKey(String key, String dflt)
  {
    String val = Resources.loadDialogString(key);
    if (val == null) {
      return key;
    }
    return val;
  }

  /**
   * Fallback list {equal, contains, different} also covers type 4 and unknown types.
   */
  public static int[] getAllowedOperators(byte type)
  {
    // Lists operator codes in display order. Integral, real and physical types get equal, less,
    // bigger and different, while types 19 and 11 get only equal and different, which matches the
    // cases ok handles for them.
    switch (type) {
    case 3:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 68:
    case 69:
    case 70:
    case 75:
    case 80:
    case 83:
    case 85:
    case 1:
    case 2:
      return new int[] { 1, 4, 5, 2 };
    case 19:
    case 11:
      return new int[] { 1, 2 };
    case 12:
      return new int[] { 1, 6, 3, 2 };
    case 4:
    }

    return new int[] { 1, 3, 2 };
  }
}

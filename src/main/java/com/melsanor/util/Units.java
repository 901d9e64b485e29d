package com.melsanor.util;

import com.melsanor.core.Constants;

/**
 * Units contains tables and methods used to convert between
 * measurement types, ie. distance, angle, etc, and returns
 * strings corresponding to these.
 */
public abstract class Units {

  /***** Tables *****/
  
  /* subTypeTable is an array which lists the sub-types of each
     measurement type. All top level types appear first in the list so 
     their sub-types, if they exist, are listed at the top level index.
     Sub-types of these types appear below them in the list.
  */
  private static final int [][] subTypeTable = {
    {0},        /* ANGLE_UNIT */
    {1}, 	/* LENGTH_UNIT */
    {2}, 	/* MASS_UNIT */
    {1},        /* AREA_UNIT */
    {1},        /* VOLUME_UNIT */
    {2,1},      /* mass, length */
    {2,1}};     /* mass, length */


  /***** List table routines *****/
  
  /** Returns the list of subtypes for the type */
  public static final int[] getSubTypes(int type) {
    if(type >= 0 && type < subTypeTable.length) {
      return subTypeTable[type];
    } else {
      return null;
    }
  }
  
  /** Returns the index'th subtype for the type, or 65535 if there is none */
  public static final int getSubType(int type, int index) {
    // Index is 1-based and the table row is 0-based, so index 1 reads the first subtype, and zero
    // or a value past the row's length gives 65535.
    if((type >= 0 && type < subTypeTable.length) 
    && index > 0  && index <= subTypeTable[type].length) {
      return subTypeTable[type][--index];
    } else {
      return 65535;
    }
  }
  
  /** Returns the 1-based position of the value among the subtypes of the type.
   * Returns zero when an invalid type is requested or the value is not one of its subtypes.
   */
  public static final int range(int type, int ignore_i_for_now) {
      if(type >= 0 && type < subTypeTable.length) {
          for(int i=0; i< subTypeTable[type].length; i++) {
            // The second argument is matched against the subtype values, so for type 5 the value 2
            // gives 1 and the value 1 gives 2.
            if(subTypeTable[type][i] == ignore_i_for_now) {
                return i+1;
            }
        }
      }
      return 0;
  }
  
  /** Returns the list corresponding to the units type. If the type
   * does not point to a list, but one of its subtypes does, then that 
   * list is returned.
   */
  public static final int[] getList(int [][]listTable, int type) {
    if(type < 0 || listTable == null) {
      return null;
    }
    // If the table does not contain this type, check for subtype.
    if(type >= listTable.length) {
      // A type past the end of the table falls back to its first subtype, for example type 5 maps
      // to 2 when the table has only three rows.
      type = getSubType(type, 1);
    }
    // The 65535 that getSubType returns for an unknown type is rejected here because it lies past
    // the end of any table this size.
    if(type < 0 || type >= listTable.length) {
      return null;
    } else {
      return listTable[type];
    }
  }
  
  /** Returns the list corresponding to the units type and sub-type. 
   * The sub-type is a 1-based index into the sub-types of the type.
   */
  public static final int[] getList(int [][]listTable, int type, int subType) {
    // A subType of zero or one past the row's length gives 65535 and so a null result.
    return getList(listTable, getSubType(type, subType));
  }
  
  /** Returns the lists for each of the sub-types of the type.
   */
  public static final int[][] getBothLists(int[][] listTable, int type) {
      int[] subTypes = getSubTypes(type);
      if(subTypes == null) return null;
      // Entries stay null wherever getList finds no list for that subtype.
      int bothLists[][] = new int[subTypes.length][];
      for(int i=0; i<subTypes.length; i++) {
          bothLists[i] = getList(listTable, subTypes[i]); 
      }
      return bothLists;
  }
  
  /** Sets list for type specified. If a list for the type does not
   * exist, the list for a subtype will be set.
   */
  public static final boolean setList(int [][]listTable, int type, int []list) {
    if(type < 0 || listTable == null) {
      return false;
    }
    // If the table does not contain this type, check for subtype.
    if(type >= listTable.length) {
      type = getSubType(type, 1);
    }
    if(type < 0) {
      return false;
    } else {
      // The 65535 that getSubType returns lands here and is turned into false by the caught index
      // exception.
      try {
        listTable[type] = list;
      } catch(ArrayIndexOutOfBoundsException e) {
        return false;
      }
    }
    return true;
  }
  
  /** Sets list for the subtype of type specified. The subtype is a 1-based index
   * into the sub-types of the type.
   */
  public static final boolean setList(int [][]listTable, int type, int subType, int[] list) {
    return setList(listTable, getSubType(type, subType), list);  
  }
  
  /** Sets lists for type specified. If final type is not a list 
   * then the lists for the subtypes will be set. Note: this call
   * will return true only if all lists were set.
   */
  public static final boolean setList(int [][]listTable, int type, int [][]list) {
    if(listTable == null || list == null) return false;
    int []subTypes = getSubTypes(type);
    if(subTypes == null || subTypes.length != list.length) return false;
    boolean result = true;
    for(int i=0; i< subTypes.length; i++) {
        // The && stops at the first failure, so the lists after it are left unset.
        result = result && setList(listTable, subTypes[i], list[i]);
    }
    return result;
  }
  
  /** Checks the list for the specified integer type */
  public static final boolean isSupported(int [][] listTable, int type, int value) {
    int list[] = getList(listTable, type);
    if(list == null) {
      return false;
    }
    
    // For each item in the list, check for matching value.
    int i;
    // A linear scan, so a duplicate value in the list is found at its first position.
    for(i=0; i<list.length && list[i] != value; i++) { }
    if(i < list.length) {
      return true;
    }    
    return false;
  }

  /** Checks the list for the specified integer type. The list is determined
   * from the subtype, relative to the specified type.
   */
  public static final boolean isSupported(int [][] listTable, int type, int subType, int value) {
    return isSupported(listTable, getSubType(type, subType), value);
  }
  
  /** Obtain a string representing several kinds of units. The values array must be in the same units
   * order as the kind array specifies.
   */
  public static String getUnitString(int kind, int values[]) {
      String str = null;
      try {
          if(kind == 3) {
            // Area and volume names are built from the length table, row 1, with a suffix added.
            str = Resources.loadDialogString("UNIT_" + Constants.UNITS[1][values[0]] + "_SQUARE");
          } else if(kind == 4) {
            str = Resources.loadDialogString("UNIT_" + Constants.UNITS[1][values[0]] + "_CUBE");
          } else if(kind == 5) {
            // Kind 5 is mass over volume and kind 6 is mass times area, taking values[0] as the
            // mass unit and values[1] as the length unit.
            str = getUnitString(2, values[0]) + "/" + getUnitString(4, values[1]);  
          } else if(kind == 6) {
            str = getUnitString(2, values[0]) + "*" + getUnitString(3, values[1]);  
          } else {
              str = Resources.loadDialogString("UNIT_" + Constants.UNITS[kind][values[0]]);
          }
          // A looked-up string that contains "null" means a key part or a resource was missing,
          // and it is reported as null, the same as a bad index.
          if(str.indexOf("null") >= 0) throw new RuntimeException();
      } catch(RuntimeException re) {
          str = null;
      }
      return str;
  }
  
  /** Obtain the string representation of the specified distance unit.
   * If the original obtained from a file, the fileUnit is used to decipher
   * the string representation of the file units.
   */
  public static String getUnitString(int kind, int distance, int fileUnit) {
    int [] unit = {distance};
    // Unit 16 stands for the file's own unit and shows as the UNIT_FILE text with the fileUnit
    // name in parentheses.
    if(unit[0] == 16) {
        String str = Resources.loadDialogString("UNIT_FILE");
        return str + "(" + getUnitString(kind, fileUnit) + ")";
    }  
    return(getUnitString (kind, unit));
  }
  
  /** Obtain the string representation of the specified distance unit.
   */
  public static String getUnitString(int kind, int value) {
      return getUnitString(kind, new int[] {
          value  
      });
  }
  
  /** Converts angle value (in rads or degrees) from one unit to another, and returns this value. */
  public static double convertAngleUnit (double value, int oldUnit, int newUnit)
  {
    final double deg = 180.0 / Math.PI;

    // Unit 0 is radians and any other unit is degrees, for example 1.5708 radians to unit 1 gives
    // 1.5708 * 57.2958, about 90.
    return value * ((oldUnit == 0) ? deg : 1.0) / ((newUnit == 0) ? deg : 1.0);
  }

        
  /** Converts value, which is in "oldUnit" distance, into a value represent a "newUnit" distance, and returns this value. */
  public static double convertLengthUnit(double value, int oldUnit, int newUnit) {
      // The factor for the new unit goes in the numerator, so each factor is read as how many of
      // that unit make one base unit.
      return value * Util.getConversionFactor(newUnit) / Util.getConversionFactor(oldUnit);
  }
  
  /** Converts value, which is in "oldUnit" mass, into a value represent a "newUnit" mass, and returns this value. */
  public static double convertMassUnit(double value, int oldUnit, int newUnit) {
    // Any unit not listed counts as a factor of 1.0 on either side, so unit 0 and unknown units
    // are treated the same way.
    return value * ((oldUnit == 1) ? 1e3
        : (oldUnit == 2) ? 1e-3
        : (oldUnit == 3) ? 453.59237
        : (oldUnit == 4) ? 1e6
        : (oldUnit == 5) ? 9.0718774e5
        : (oldUnit == 6) ? 2.834952312e1
        : (oldUnit == 7) ? 1.459390293e4 : 1.0)
      / ((newUnit == 1) ? 1e3
        : (newUnit == 2) ? 1e-3
        : (newUnit == 3) ? 453.59237
        : (newUnit == 4) ? 1e6
        : (newUnit == 5) ? 9.0718774e5
        : (newUnit == 6) ? 2.834952312e1
        : (newUnit == 7) ? 1.459390293e4 : 1.0);
  }

  /** Returns the factor to be multiplied by values of kind to get converted between 
   * each member of values
   */
  public static double getConversionFactor(int kind, int[] values) {
      if(kind == 1) {
          // This is the factor from unit 1 to values[0]; mass starts from unit 0 and angle from
          // unit 1.
          return convertLengthUnit(1, 1, values[0]);
      } else if(kind == 2) {
          return convertMassUnit(1, 0, values[0]);
      } else if(kind == 0) {
          return convertAngleUnit(1, 1, values[0]);
      } else if(kind == 3) {
          // Area and volume raise the length factor to a power, so a length factor of 10 gives 100
          // and 1000.
          return Math.pow(getConversionFactor(1, values[0]), 2);
      } else if(kind == 4) {
          return Math.pow(getConversionFactor(1, values[0]), 3);
      } else if(kind == 5) {
          // Kind 5 uses only values[1] as the length unit of the volume.
          return getConversionFactor(2, values[0]) / 
                 getConversionFactor(4, values[1]);
      } else if(kind == 6) {
          return getConversionFactor(2, values[0]) * 
                 getConversionFactor(3, values[1]);
      } else {
          return 1;
      }
  }  
  
  /** Calibrates value from one kind of measurement to another (ie. distance -> area requires squaring the value).
   * Returns this value.
   */
  public static double  getCalibrationFactor  (int kind, double 
            value) {
      if(kind == 1) {
          return value;
      } else if(kind == 3) {
          return Math.pow(value, 2);
      } else if(kind == 4) {
          return Math.pow(value, 3);
      } else if(kind == 5) {
          // The mass part of kind 5 and kind 6 falls into the default branch and gives 1, so kind
          // 5 gives 1/value³ and kind 6 gives value².
          return getCalibrationFactor(2, value) / 
            getCalibrationFactor(4, value);
      } else if(kind == 6) {
          return getCalibrationFactor(2, value) * 
            getCalibrationFactor(3, value);
      } else {
          return 1;
      }
  }

  /** Returns the factor to be multiplied by values of kind to get converted between 
   * each member of values
   */
  public static double getConversionFactor(int kind, int value) {
      return getConversionFactor(kind, new int[] {
          value
      });
  }

  
}

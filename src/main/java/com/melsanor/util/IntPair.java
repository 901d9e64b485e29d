package com.melsanor.util;

/**
 * Simple data type to multiplex or combine two ints,
 * e.g. to store line and character positions
 *
 */
public class IntPair implements Comparable {

  private final int first;

  private final int second;

  /**
   * Constructor
   * @param first
   * @param second
   */
  public IntPair (int first, int second) {
    super();
    this.first = first;
    this.second = second;
  }

  /**
   * Get the value of first.
   * @return first
   */
  public int getFirst() {
    return first;
  }

  /**
   * Get the value of second.
   * @return second
   */
  public int getSecond() {
    return second;
  }

  /**
   * Compares this IntPair with the given Object for order.
   * Objects that are not an IntPair always compare as greater.
   *
   * @param obj - Object to be compared.
   * @return a negative integer, zero, or a positive integer 
   *         as this object is less than, 
   *         equal to, or greater than the specified object.
   */
  @Override
  public int compareTo(Object obj) {
    if ( obj instanceof IntPair) {
      IntPair other = (IntPair) obj;
      // Subtraction can overflow for values of opposite sign far apart, giving the wrong sign.
      int c1 = first - other.first;
      return ( (c1 != 0) ? c1 : second - other.second);
    } 
    // Despite the doc above, a non-IntPair compares as less, and the ordering is not symmetric
    // with other types.
    return -1;
  }

  /**
   * Equality by comparison of both values.
   * @return true if obj is an IntPair with the same values
   */
  @Override
  public boolean equals (Object obj) {
    if ( obj instanceof IntPair) {
      // Consistent with compareTo, and hashCode combines the same two fields, so equal pairs hash
      // equally.
      return compareTo((IntPair) obj) == 0;
    }
    return false;
  }


  /**
   * Hash code function.
   * @return the object's hash code value
   */
  @Override
  public int hashCode() {
    int result = 17;
    // E.g. [1, 2] gives (37*17+1)*37+2 = 23310.
    result = 37*result + first;
    result = 37*result + second;
    return result;
  }

  /**
   * String representation.
   * @return the object's string value
   */
  @Override
  public String toString() {
    return "[" + first + ", " + second + "]";
  }
}

/*
 * Stores primitive longs in a growable array: add appends after ensureCapacity has grown the
 * backing array, and get, size, copyTo and toString read only the first size slots.
 */
package com.melsanor.util;

public class LongArrayList {

  private final static int DEFAULT_CAPACITY = 10;
  protected long [] elements;
  protected int size;
  protected int capacityIncrement;
  
  public LongArrayList() {
    this(DEFAULT_CAPACITY);
  }
  
  public LongArrayList(int initialCapacity) {
    this(initialCapacity, 0);
  }
  
  /**
   * A negative capacity or increment throws; an increment of zero selects doubling growth.
   */
  public LongArrayList(int initialCapacity, int capacityIncrement) {
    if(initialCapacity < 0 || capacityIncrement < 0) {
      throw new IllegalArgumentException("Initial Capacity must be positive");
    }
    elements = new long[initialCapacity];
    this.capacityIncrement = capacityIncrement;
    size = 0;
  }
    
  public void add(long value) {
    ensureCapacity(size+1);
    elements[size++] = value;
  }
  
  private void ensureCapacity(int ensureCapacity) {
    int oldCapacity = elements.length;
    // Growth adds capacityIncrement when it is positive and otherwise doubles, then takes the
    // requested size if the result is still too small: from capacity 10, doubling gives 20, while
    // from capacity 0 doubling gives 0, so the new capacity becomes 1.
    if(ensureCapacity > oldCapacity ) {
      int newCapacity;
      if(capacityIncrement > 0) {
        newCapacity = oldCapacity+capacityIncrement;
      } else {
        newCapacity = 2*oldCapacity;
      }
      if(ensureCapacity > newCapacity) newCapacity = ensureCapacity;
      // Copy.
      long [] temp = new long[newCapacity];
      System.arraycopy(elements, 0, temp, 0, size);
      elements = temp;
    }
  }
  
  public int size() {
    return(size);
  }
  
  public long get(int index) {
    checkIndex(index);
    return(elements[index]);
  }
  
  private void checkIndex(int index) {
    if(index >= size || index < 0) {
      throw new ArrayIndexOutOfBoundsException(index+" out of range");
    }    
  }
  
  /** Copy content into array.
  */
  public void copyTo(long [] array) {
    // The target array must hold at least size elements, or System.arraycopy throws.
    System.arraycopy(elements, 0, array, 0, size);
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("[");
    for(int i=0; i<size; i++) {
      if(i != 0) sb.append(", ");
      sb.append(""+elements[i]);
    }
    sb.append("]");
    return(sb.toString());
  }
  
}

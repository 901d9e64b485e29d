package com.melsanor.util;

/**
* A generic collection of objects that can be pooled together for reuse.
*/
public abstract class ObjectPool {
  
  /** Storage for the objects. */
  private Object [] pool;
  
  /** demarcates free objects for reuse. */
  private int index;
  
  /** the minimum number to increase the pool by when it is exhausted. */
  private int growthSize;

  /** create objects. */
  abstract protected Object createObject();
  
  /**
   * Creates a new object pool with the input capacity and growth size.
   */
  public ObjectPool(int inputCapacity, int growthSize) {
    initialize(inputCapacity, growthSize);
  }
  
  public ObjectPool() {
	  initialize(10,10);
  }
  
  private void initialize(int inputCapacity, int growthSize) {
    this.growthSize = growthSize;  
    pool = new Object[inputCapacity];
  }
  
  private void grow() {
	  // This only logs a warning and the pool still grows. A growth size of zero leaves the pool
	  // the same size, so borrow then fails on the index.
	  if (pool.length>1000) Messages.error("There is a lot of object allocated in ObjectPool.ensureCapacity, class: " + this.getClass().getName()+" Potential memory leak situation");
    int oldPoolSize = pool.length;
    int newSize = oldPoolSize+growthSize;
    Object [] newPool = new Object[newSize];
    System.arraycopy(pool, 0, newPool, 0, oldPoolSize);
    pool = newPool;
  }
  
  public int getIndex() {
    return(index);
  }
  
  public void setIndex(int index) {
    this.index = index;
  }
  
  public Object borrow() {
    if(index >= pool.length) {
      grow();
    }
    Object o = pool[index];
    // Objects are created lazily, only once per slot, and reused on every later borrow of that
    // slot.
    if(o == null) {
      o = createObject();
      pool[index] = o;
    }
    index++;
    return(o);
  }
  
}

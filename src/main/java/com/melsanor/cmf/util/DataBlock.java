package com.melsanor.cmf.util;

import com.melsanor.io.CacheEntry;
import com.melsanor.io.StorageCache;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A block of data held in a byte buffer and registered with a storage cache.
 */
public class DataBlock implements CacheEntry {

  private List children = null;

  private ByteBuffer buffer = null;

  private DataBlock parent = null;
  private boolean dirty = false;
  private int index;
  private int size;
  private ByteOrder order;
  private boolean persistent;
  private String name;
  private StorageCache pool;

  private BufferChain store = null;
  private boolean evictable = true;
  private long cachedSize = -1;
  protected boolean accessed = false;

  private Object userData = null;


  public DataBlock(int index, int size, ByteOrder order, boolean persistent, String name, StorageCache pool,
      BufferChain store) {
    this(index, size, order, persistent, name, pool, store, null);
  }

  /**
   * Instantiates a new data block.
   *
   * @param index      the index
   * @param size       the size
   * @param order      the order
   * @param persistent the persistent
   * @param name       the name
   * @param pool       the pool
   * @param store      the buffer chain notified when the buffer is released
   * @param buffer     an existing buffer to use; if null, a new one of the given size is allocated
   */
  public DataBlock(int index, int size, ByteOrder order, boolean persistent, String name,
                   StorageCache pool, BufferChain store, ByteBuffer buffer) {
    this.index = index;
    this.size = size;
    this.order = order;
    this.persistent = persistent;
    this.name = name;
    this.pool = pool;
    this.store = store;
    // Without a supplied buffer, the pool is asked to make room for size bytes before allocating.
    if (buffer == null) {
      this.pool.ensureFree(this.size);
      this.buffer = ByteBuffer.allocate(this.size);
    }
    else this.buffer = buffer;
    // A supplied buffer has its byte order replaced by the given one.
    this.buffer.order(this.order);
    StorageCache storageCache = getPool();
    // Registration happens under the pool lock, after the buffer is in place.
    synchronized (storageCache.getLock()) {
      storageCache.register(DataBlock.this);
    }
  }

  private StorageCache getPool() {
    return pool;
  }

  /**
   * Acquire buffer.
   *
   * @param b whether to load the buffer through the pool when it is not in memory
   * @return the byte buffer
   */
  public final ByteBuffer acquireBuffer(boolean b) {
    StorageCache storageCache = getPool();
    // The field is read once, so the check and the return see the same value. The pool loads the
    // block only when asked, so this can return null.
    ByteBuffer byteBuffer = buffer;
    if (b && byteBuffer == null) {
      synchronized (storageCache.getLock()) {
        storageCache.load(DataBlock.this);
        byteBuffer = buffer;
      }
    }
    return byteBuffer;
  }

  public final void setOrder(ByteOrder order) {
    // The order is kept for buffers later created by readFrom. loadInto keeps the supplied
    // buffer's own order.
    this.order = order;
    ByteBuffer byteBuffer = buffer;
    if (byteBuffer != null) byteBuffer.order(order);
  }

  public final ByteBuffer peekBuffer() {
    return buffer;
  }

  @Override
  public final boolean isDirty() {
    return dirty;
  }

  /**
   * Writes the buffer contents, if in memory and not direct, to a stream and marks the block as written.
   *
   * @param output the output
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public final void writeTo(DataOutput output) throws IOException {
    // Direct buffers are skipped. Exactly getBlockSize bytes from index 0 are written, whatever
    // the position.
    if (buffer != null && !buffer.isDirect()) {
      output.write(buffer.array(), 0, getBlockSize());
      dirty = true;
    }
  }

  public final void clearDirty() {
    dirty = false;
  }

  public final int releaseBuffer() {
    // Non-evictable and direct blocks keep their buffer and report 0 bytes.
    if (buffer != null && isEvictable()) {
      // The chain is told before the reference is dropped.
      store.invalidate(buffer);
      buffer = null;
      return getBlockSize();
    }
    return 0;
  }

  /**
   * Reads this block's data into the given buffer and adopts it, unless a buffer is already loaded.
   *
   * @param input stream from which the data is to be read.
   * @param store the store
   * @throws IOException Signals that an I/O exception has occurred.
   */
  public final void loadInto(DataInput input, ByteBuffer store) throws IOException {
    // When a buffer is already loaded nothing is read, so the input does not advance. The store
    // must be array-backed and hold at least getBlockSize bytes.
    if (buffer == null) {
      input.readFully(store.array(), 0, getBlockSize());
      buffer = store;
    }
  }

  /**
   * Read all of this object from the input.
   *
   * @param input input stream
   * @throws IOException Signals that an I/O exception has occurred.
   */
  @Override
  public final void readFrom(DataInput input) throws IOException {
    if (buffer == null) {
      ByteBuffer store = ByteBuffer.allocate(getBlockSize());
      store.order(order);
      input.readFully(store.array(), 0, getBlockSize());
      buffer = store;
    }
  }

  @Override
  public final boolean isLoaded() {
    return buffer != null;
  }

  public final int getBlockSize() {
    return size;
  }

  @Override
  public long getMemorySize() {
    return (long) getBlockSize();
  }

  /**
   * Releases a heap buffer and returns the number of bytes freed.
   */
  @Override
  public long freeMemory() {
    // Unlike releaseBuffer, this ignores the evictable flag and only skips direct buffers.
    ByteBuffer byteBuffer = buffer;
    if (byteBuffer != null && !byteBuffer.isDirect()) {
      store.invalidate(byteBuffer);
      buffer = null;
      return getBlockSize();
    }
    return 0;
  }

  @Override
  public String toString() {
    return name + ": " + index;
  }

  public final List getChildren() {
    return children;
  }

  public final void addChild(DataBlock child) {
    if (children == null) children = new ArrayList();
    synchronized (children) {
      children.add(child);
    }
  }

  public final void clearChildren() {
    children = null;
  }

  public final void setEvictable(boolean b) {
    // Applies to every descendant.
    evictable = b;
    List children = getChildren();
    if (children != null) {
      Iterator iterator = children.iterator();
      while (iterator.hasNext()) {
        DataBlock group = (DataBlock) iterator.next();
        group.setEvictable(b);
      }
    }

  }

  public final boolean isEvictable() {

    // A direct buffer is never evictable, whatever the flag says.
    if (buffer != null && this.buffer.isDirect()) return false;
    return evictable;
  }

  public final long getTotalSize() {
    // The total is cached after the first call, so children added later are not counted. Only
    // direct children count: a 100-byte block with children of 40 and 60 gives 200.
    long total = cachedSize;
    if (total < 0) {
      total = getBlockSize();
      List children = getChildren();
      if (children != null) {
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
          DataBlock part = (DataBlock) iter.next();
          total += (long) part.getBlockSize();
        }
      }
      cachedSize = total;
    }
    return total;
  }

  public String describeTree() {
    StringBuffer buffer = new StringBuffer();
    buffer.append(toString());
    List children = getChildren();
    if (children != null) {
      Iterator iter = children.iterator();
      while (iter.hasNext()) {
        buffer.append("\n\t" + iter.next());
      }
    }
    return buffer.toString();
  }

  public final boolean isAccessed() {
    return accessed;
  }

  public final void setUserData(Object store) {
    userData = store;
  }

  public final Object getUserData() {
    return userData;
  }
}

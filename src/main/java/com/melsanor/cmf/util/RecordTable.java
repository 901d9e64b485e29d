/*
 * Stores numbered records one after another in a BufferChain, writing and reading each through
 * Persistable's writeTo and readFrom. Fixed-length tables find record i at i * recordSize, while
 * variable-length tables keep each record's start in an offsets array. Appends always go to
 * writePos, which follows the last record written.
 */
package com.melsanor.cmf.util;

import com.melsanor.io.Persistable;
import com.melsanor.io.StorageCache;

import java.io.IOException;

public class RecordTable {
  private BufferChain store = null;
  private int recordSize;
  private int capacity;
  private int count = 0;
  private int[] offsets = null;
  private int writePos = 0;

  public RecordTable(int maxRecords, int recordSize, StorageCache cache, String name) {
    this(maxRecords, recordSize, 1, cache, name);
  }

  public RecordTable(int maxRecords, int recordSize, int maxBuffers, StorageCache cache, String name) {
    // A record size of -1 selects variable length.
    this(maxRecords, recordSize, recordSize != -1, maxBuffers, cache, name);
  }

  public RecordTable(int maxRecords, int recordSize, boolean isFixedLength, int maxBuffers, StorageCache cache,
                     String name) {
    capacity = maxRecords;
    // -1 falls back to 40 bytes per record when sizing the chain.
    if (recordSize == -1) recordSize = 40;
    this.recordSize = recordSize;
    this.store = new BufferChain(maxRecords * recordSize, cache, maxBuffers, name);
    if (!isFixedLength) offsets = new int[maxRecords];
  }

  public void append(Persistable record) throws IOException {
    if (!isFixedLength()) {
      // When the offsets array is full it grows by the initial capacity, so 100 slots become 200.
      if (count == offsets.length) {
        int[] copy = new int[offsets.length + capacity];
        System.arraycopy(offsets, 0, copy, 0, offsets.length);
        offsets = copy;
      }
      offsets[count] = writePos;
    }
    BufferChain store = getStore();
    store.seek(writePos);
    record.writeTo(store);
    writePos = store.position();
    count++;
  }

  public void writeAt(int index, Persistable record) throws IOException {
    BufferChain buffer = getStore();
    buffer.clearFrom(offsetOf(index));
    record.writeTo(buffer);
    writePos = buffer.position();
    // index becomes the last record: later records drop out of count, and the next append follows
    // this one.
    count = index + 1;
  }

  private boolean isFixedLength() {
    return offsets == null;
  }

  public Persistable readAt(int position, Persistable record) throws IOException {
    // A position at or beyond count returns null without touching the chain.
    if (position >= count) return null;
    getStore().seek(offsetOf(position));
    record.readFrom(getStore());
    return record;
  }

  private int offsetOf(int index) {
    // This lookup needs every record to write exactly recordSize bytes; with 24-byte records,
    // record 3 starts at 72.
    if (isFixedLength()) return getRecordSize() * index;
    return offsets[index];
  }

  private BufferChain getStore() {
    return store;
  }

  private int getRecordSize() {
    return recordSize;
  }

  public int size() {
    return count;
  }

  public void reset() {
    count = 0;
    writePos = 0;
    getStore().reset();
  }

  public String getStoreName() {
    return store.describe();
  }

  public void setStoreOption(boolean wrapAround) {
    store.setWrapAround(wrapAround);
  }
}

/*
 * Maps long keys to long values with an array of chained LongEntry buckets, using the same head
 * insertion, 2n+1 growth and load-limit scheme as IntHashtable. Values are primitives with no
 * empty marker, so get and remove throw NoSuchElementException for a missing key, and containsKey
 * walks the chain itself. keys and values share one LongEnumerator that walks buckets from the
 * last to the first. The array and count are transient, and writeObject and readObject store the
 * pairs as raw longs and rebuild the table with put.
 */
package com.melsanor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

public class LongHashtable
    implements Serializable, Cloneable
{
    private static final int DEFAULT_CAPACITY = 100;

    private static final float DEFAULT_LOAD_FACTOR = 0.75F;


    private transient LongEntry[] table;

    private transient int count = 0;

    private int limit;

    private float loadLimit;


    public LongHashtable()
    {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }


    public LongHashtable(int capacity)
    {
        this(capacity, DEFAULT_LOAD_FACTOR);
    }


    public LongHashtable(int capacity, float loadLimit)
    {
        if ((capacity <= 0) || (loadLimit <= 0.0))
        {
            throw new IllegalArgumentException();
        }

        this.table = new LongEntry[capacity];
        this.loadLimit = loadLimit;
        this.limit = (int)(capacity * loadLimit);
    }


    /**
     * Replacing an existing key returns the old value, while adding a new key returns the value
     * just stored; any long, including 0, can be stored.
     */
    public long put(long key, long value)
    {
        int index = indexFor(key, table.length);

        for (LongEntry entry = table[index]; entry != null; entry = entry.next)
        {
            if (entry.key == key)
            {
                long previous = entry.value;
                entry.value = value;
                return previous;
            }
        }

        // Checked only before adding a new key; with the defaults (100 buckets, limit 75) the 76th
        // distinct key grows the array to 201 buckets with limit 150.
        if (count >= limit)
        {
            rehash();
            index = indexFor(key, table.length);
        }

        LongEntry entry = new LongEntry();
        entry.key = key;
        entry.value = value;

        entry.next = table[index];
        table[index] = entry;
        count++;
        return value;
    }


    /**
     * Clears the long's sign bit before taking the remainder; for example key -1 becomes
     * Long.MAX_VALUE, which falls in bucket 7 of 100. The result is below length, so the cast to
     * int is exact.
     */
    private int indexFor(long key, int length)
    {
        return (int)((key & 0x7FFFFFFFFFFFFFFFL) % length);
    }


    /**
     * Relinks every existing node into 2n+1 buckets without allocating new entries, and the limit
     * is recomputed from the new capacity.
     */
    private void rehash()
    {
        int newCapacity = 2 * table.length + 1;
        limit = (int)(newCapacity * loadLimit);

        LongEntry[] newTable = new LongEntry[newCapacity];

        for (int i = 0; i < table.length; i++)
        {
            LongEntry current = table[i];

            while (current != null)
            {
                LongEntry nextCurrent = current.next;
                int index = indexFor(current.key, newCapacity);
                current.next = newTable[index];
                newTable[index] = current;
                current = nextCurrent;
            }
        }

        table = newTable;
    }


    /**
     * Throws NoSuchElementException for a missing key instead of returning a sentinel, since every
     * long is a valid value.
     */
    public long get(long key)
    {
        int index = indexFor(key, table.length);

        for (LongEntry entry = table[index]; entry != null; entry = entry.next)
        {
            if (entry.key == key)
            {
                return entry.value;
            }
        }

        throw new NoSuchElementException("No such value");
    }


    public int size()
    {
        return count;
    }


    public boolean isEmpty()
    {
        return count == 0;
    }


    public LongIterator keys()
    {
        return new LongEnumerator(table, true);
    }


    public LongIterator values()
    {
        return new LongEnumerator(table, false);
    }


    /**
     * Walks the chain directly rather than calling get, so a missing key gives false without an
     * exception.
     */
    public boolean containsKey(long key)
    {
        int index = indexFor(key, table.length);

        for (LongEntry entry = table[index]; entry != null; entry = entry.next)
        {
            if (entry.key == key)
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Linear scan over all buckets using primitive equality.
     */
    public boolean containsValue(long value)
    {
        for (int i = 0; i < table.length; i++)
        {
            for (LongEntry current = table[i]; current != null; current = current.next)
            {
                if (current.value == value)
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Unlinks the node from the bucket head or from its predecessor and returns its value; a
     * missing key throws NoSuchElementException and leaves count unchanged.
     */
    public long remove(long key)
    {
        int index = indexFor(key, table.length);
        LongEntry currentEntry = table[index];
        LongEntry prev = null;

        while (currentEntry != null)
        {
            if (currentEntry.key == key)
            {
                // found key
                if (prev == null)
                {
                    // key found in first entry
                    table[index] = currentEntry.next;
                }
                else
                {
                    // key found in non-first entry
                    prev.next = currentEntry.next;
                }

                count--;
                return currentEntry.value;
            }

            prev = currentEntry;
            currentEntry = currentEntry.next;
        }

        throw new NoSuchElementException("No such value");
    }


    public void clear()
    {
        for (int i = 0; i < table.length; i++)
        {
            table[i] = null;
        }

        count = 0;
    }


    /**
     * Copies the scalar fields via super.clone, then gives the clone its own array and chain
     * nodes, so changes to either table do not reach the other.
     */
    @Override
    public Object clone()
    {
        try
        {
            LongHashtable clonedObject = (LongHashtable)super.clone();
            clonedObject.table = new LongEntry[table.length];

            for (int i = 0; i < table.length; i++)
            {
                if (table[i] != null)
                {
                    clonedObject.table[i] = (LongEntry)table[i].clone();
                }
                else
                {
                    clonedObject.table[i] = null;
                }
            }

            return clonedObject;
        }
        catch (CloneNotSupportedException e)
        {
            throw new UnsupportedOperationException("LongHashtable clone exception");
        }
    }


    /**
     * Lists pairs in bucket order as {key=value, ...}; an empty table gives {}.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{");

        boolean first = true;

        for (int i = 0; i < table.length; i++)
        {
            for (LongEntry current = table[i]; current != null; current = current.next)
            {
                if (!first)
                {
                    buf.append(", ");
                }
                else
                {
                    first = false;
                }

                buf.append(current.key + "=" + current.value);
            }
        }

        buf.append("}");
        return buf.toString();
    }



    /**
     * Writes limit and loadLimit through default serialization, then the array length, the count,
     * and each pair as two writeLong calls.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        s.defaultWriteObject();

        s.writeInt(table.length);

        s.writeInt(count);

        for (int index = 0; index < table.length; index++)
        {
            LongEntry entry = table[index];

            while (entry != null)
            {
                s.writeLong(entry.key);
                s.writeLong(entry.value);
                entry = entry.next;
            }
        }
    }


    /**
     * Restores an array of the saved length and re-adds every pair with put, which rebuilds count
     * from zero.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        int tmpSize = s.readInt();
        int tmpCount = s.readInt();

        this.table = new LongEntry[tmpSize];
        count = 0;

        for (int i = 0; i < tmpCount; i++)
        {
            long key = s.readLong();
            long value = s.readLong();
            put(key, value);
        }
    }


    /**
     * Shared iterator for keys and values, where returnKeys picks which half of each entry
     * nextLong returns. index starts one past the last bucket and counts down.
     */
    static class LongEnumerator
        implements LongIterator

    {
        int index;

        LongEntry[] table;

        LongEntry current;

        boolean returnKeys;


        LongEnumerator(LongEntry[] table, boolean returnKeys)
        {
            this.table = table;
            this.index = table.length;
            this.returnKeys = returnKeys;
        }


        /**
         * Scans downward only when current is null; once index has dropped past bucket 0, every
         * later call returns false.
         */
        @Override
        public boolean hasNext()
        {
            if (current != null)
            {
                return true;
            }
            else
            {
                while (index-- > 0)
                {
                    current = table[index];

                    if (current != null)
                    {
                        return true;
                    }
                }
            }

            return false;
        }


        /**
         * Works without a prior hasNext: the empty loop body stops with current on the first
         * non-empty bucket found while counting down, and an exhausted walk throws
         * NoSuchElementException.
         */
        @Override
        public long nextLong()
        {
            if (current == null)
            {
                // walk backwards to the next non-empty bucket
                while ((index-- > 0) && ((current = table[index]) == null))
                {
                }
            }

            if (current != null)
            {
                LongEntry e = current;
                current = e.next;

                if (returnKeys)
                {
                    return e.key;
                }
                else
                {
                    return e.value;
                }
            }

            throw new NoSuchElementException("LongEnumeratorImpl");
        }
    }


    static class LongEntry
    {
        long key;

        long value;

        LongEntry next;


        /**
         * Copies the node and, recursively, the rest of its chain; key and value are primitives,
         * so nothing is shared with the original.
         */
        @Override
        protected Object clone()
        {
            LongEntry clonedObject = new LongEntry();
            clonedObject.key = key;
            clonedObject.value = value;

            if (next != null)
            {
                clonedObject.next = (LongEntry)next.clone();
            }
            else
            {
                clonedObject.next = null;
            }

            return clonedObject;
        }

    }
}

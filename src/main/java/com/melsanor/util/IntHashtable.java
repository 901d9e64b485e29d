/*
 * Maps int keys to non-null object values using an array of buckets, each holding a singly linked
 * chain of IntEntry nodes chosen by indexFor. put adds new entries at the head of a chain and
 * grows the array through rehash once count reaches limit, which is capacity times the load
 * factor. get, remove and containsKey each walk a single chain. The key and value iterators scan
 * buckets in ascending order and follow each chain. Because values are never null, a null from get
 * or remove means the key is absent.
 */
package com.melsanor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class IntHashtable
    implements Serializable, Cloneable
{
    private static final int DEFAULT_CAPACITY = 100;

    private static final float DEFAULT_LOAD_FACTOR = 0.75F;


    private transient IntEntry table[];

    private transient int count = 0;

    /**
     * Entry count at which the next new key triggers rehash; with the defaults it is 75 (100 ×
     * 0.75).
     */
    private int limit;

    private float loadLimit;


    public IntHashtable()
    {
        this(DEFAULT_CAPACITY, DEFAULT_LOAD_FACTOR);
    }


    public IntHashtable(int capacity)
    {
        this(capacity, DEFAULT_LOAD_FACTOR);
    }


    /**
     * Rejects a capacity or load factor of zero or below. A small product can round limit down to
     * 0: capacity 1 with 0.75 gives limit 0, so the first put rehashes to 3 buckets with limit 2.
     */
    public IntHashtable(int capacity, float loadLimit)
    {
        if ((capacity <= 0) || (loadLimit <= 0.0))
        {
            throw new IllegalArgumentException();
        }

        this.table = new IntEntry[capacity];
        this.loadLimit = loadLimit;
        this.limit = (int)(capacity * loadLimit);
    }


    public Object put(int key, Object value)
    {
        // Null is refused because get, remove and containsKey use null to mean no entry.
        if (value == null)
        {
            throw new NullPointerException("Value can not be null");
        }

        int index = indexFor(key, table.length);

        // Look for existing entry
        for (IntEntry entry = table[index]; entry != null; entry = entry.next)
        {
            if (entry.key == key)
            {
                Object previous = entry.value;
                entry.value = value;
                return previous;
            }
        }

        // Not found, check if rehash needed
        if (count >= limit)
        {
            rehash();
            index = indexFor(key, table.length);
        }

        // Create new entry
        IntEntry entry = new IntEntry();
        entry.key = key;
        entry.value = value;

        entry.next = table[index];
        table[index] = entry;
        count++;

        return null;
    }


    /**
     * Clears the sign bit so negative keys give a non-negative index; for example key -5 becomes
     * 2147483643, which lands in bucket 43 of 100.
     */
    private int indexFor(int key, int length)
    {
        return (key & 0x7FFFFFFF) % length;
    }


    /**
     * Grows to 2n+1 buckets (100 becomes 201, with limit 150) and relinks every existing node into
     * the new array at the head of its new chain, reusing the nodes rather than copying them.
     */
    private void rehash()
    {
        int newCapacity = 2 * table.length + 1;
        limit = (int)(newCapacity * loadLimit);

        IntEntry[] newTable = new IntEntry[newCapacity];

        for (int i = 0; i < table.length; i++)
        {
            IntEntry current = table[i];

            while (current != null)
            {
                IntEntry nextCurrent = current.next;
                int index = indexFor(current.key, newCapacity);
                current.next = newTable[index];
                newTable[index] = current;
                current = nextCurrent;
            }
        }

        table = newTable;
    }


    public Object get(int key)
    {
        int index = indexFor(key, table.length);

        for (IntEntry entry = table[index]; entry != null; entry = entry.next)
        {
            if (entry.key == key)
            {
                return entry.value;
            }
        }

        return null;
    }


    public int size()
    {
        return count;
    }


    public boolean isEmpty()
    {
        return count == 0;
    }


    public IntIterator keyIterator()
    {
        return new IntKeyIterator(table);
    }


    public Enumeration elements()
    {
        return new IntValueEnumerator(table);
    }


    /**
     * Relies on put never storing null.
     */
    public boolean containsKey(int key)
    {
        return get(key) != null;
    }


    /**
     * Compares each stored value with equals across every bucket, so the cost grows with the array
     * length as well as with the entry count.
     */
    public boolean containsValue(Object value)
    {
        if (value == null)
        {
            throw new NullPointerException("The value can not be null");
        }

        for (int i = 0; i < table.length; i++)
        {
            for (IntEntry current = table[i]; current != null; current = current.next)
            {
                if (current.value.equals(value))
                {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Unlinks the node either from the bucket head or from its predecessor; the array never
     * shrinks.
     */
    public Object remove(int key)
    {
        int index = indexFor(key, table.length);
        IntEntry currentEntry = table[index];
        IntEntry prev = null;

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

        return null;
    }


    /**
     * Empties every bucket but keeps the current array length and limit.
     */
    public void clear()
    {
        for (int i = 0; i < table.length; i++)
        {
            table[i] = null;
        }

        count = 0;
    }


    /**
     * super.clone copies limit, loadLimit and count, then a fresh array is filled with cloned
     * chains, so the two tables share no nodes; the value objects themselves are shared
     * references.
     */
    @Override
    public Object clone()
    {
        try
        {
            IntHashtable clonedObject = (IntHashtable)super.clone();
            clonedObject.table = new IntEntry[table.length];

            for (int i = 0; i < table.length; i++)
            {
                if (table[i] != null)
                {
                    clonedObject.table[i] = (IntEntry)table[i].clone();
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
            throw new UnsupportedOperationException("IntHashtable clone exception");
        }
    }


    /**
     * Lists entries in bucket order as {key=value, ...}; an empty table gives {}.
     */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{");

        boolean first = true;

        for (int i = 0; i < table.length; i++)
        {
            for (IntEntry current = table[i]; current != null; current = current.next)
            {
                if (!first)
                {
                    buf.append(", ");
                }
                else
                {
                    first = false;
                }

                buf.append(current.key + "=" + current.value.toString());
            }
        }

        buf.append("}");
        return buf.toString();
    }



    /**
     * After the non-transient limit and loadLimit, writes the array length, the entry count, and
     * then each key as an int followed by its value object.
     */
    private void writeObject(ObjectOutputStream s)
        throws IOException
    {
        s.defaultWriteObject();

        s.writeInt(table.length);

        s.writeInt(count);

        for (int index = 0; index < table.length; index++)
        {
            IntEntry entry = table[index];

            while (entry != null)
            {
                s.writeInt(entry.key);
                s.writeObject(entry.value);
                entry = entry.next;
            }
        }
    }


    /**
     * Rebuilds an array of the saved length and re-adds each pair with put, which recounts entries
     * from zero; limit comes back with the default fields, so growth resumes at the same point.
     */
    private void readObject(ObjectInputStream s)
        throws IOException, ClassNotFoundException
    {
        s.defaultReadObject();

        int tmpSize = s.readInt();
        int tmpCount = s.readInt();

        this.table = new IntEntry[tmpSize];
        count = 0;

        for (int i = 0; i < tmpCount; i++)
        {
            int key = s.readInt();
            Object value = s.readObject();
            put(key, value);
        }
    }


    /**
     * Enumerates values bucket by bucket over the array passed in; current holds the next node
     * still to be returned.
     */
    class IntValueEnumerator
        implements Enumeration
    {
        int index;

        IntEntry[] table;

        IntEntry current;


        IntValueEnumerator(IntEntry[] table)
        {
            this.table = table;
            this.index = 0;
            this.current = null;
        }


        /**
         * Advances to the next non-empty bucket only when current is null, so calling this
         * repeatedly without nextElement does not skip entries.
         */
        @Override
        public boolean hasMoreElements()
        {
            if (current != null)
            {
                return true;
            }
            else
            {
                while (index < table.length)
                {
                    current = table[index++];

                    if (current != null)
                    {
                        return true;
                    }
                }
            }

            return false;
        }


        /**
         * Can be called without hasMoreElements because it does the same scan itself. It returns
         * current's value, steps along the chain, and throws NoSuchElementException once every
         * bucket has been passed.
         */
        @Override
        public Object nextElement()
        {
            if (current == null)
            {
                while (index < table.length)
                {
                    current = table[index++];

                    if (current != null)
                    {
                        break;
                    }
                }
            }

            if (current != null)
            {
                Object retval = current.value;
                current = current.next;
                return retval;
            }

            throw new NoSuchElementException("EnumerationImpl");
        }
    }


    class IntKeyIterator
        implements IntIterator
    {
        IntEntry[] table;

        IntEntry current;

        int index;


        IntKeyIterator(IntEntry[] table)
        {
            this.table = table;
            this.index = 0;
        }


        @Override
        public boolean hasNext()
        {
            if (current != null)
            {
                return true;
            }
            else
            {
                while (index < table.length)
                {
                    current = table[index++];

                    if (current != null)
                    {
                        return true;
                    }
                }
            }

            return false;
        }


        @Override
        public int next()
        {
            if (current == null)
            {
                while (index < table.length)
                {
                    current = table[index++];

                    if (current != null)
                    {
                        break;
                    }
                }
            }

            if (current != null)
            {
                int retval = current.key;
                current = current.next;
                return retval;
            }

            throw new NoSuchElementException("EnumerationImpl");
        }
    }


    class IntEntry
    {
        int key;

        Object value;

        IntEntry next;


        /**
         * Copies this node and, recursively, the rest of its chain; the value reference is copied,
         * not the object it points to.
         */
        @Override
        protected Object clone()
        {
            IntEntry clonedObject = new IntEntry();
            clonedObject.key = key;
            clonedObject.value = value;

            if (next != null)
            {
                clonedObject.next = (IntEntry)next.clone();
            }
            else
            {
                clonedObject.next = null;
            }

            return clonedObject;

        }
    }
}

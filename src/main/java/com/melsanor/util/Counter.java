/*
 * Keeps an int count in which every read and change is synchronized on the Counter itself;
 * increment and decrement reuse add and subtract, taking the same lock again.
 */
package com.melsanor.util;

public class Counter
{

    public Counter()
    {
        this(0);
    }

    public Counter(int i)
    {
        count = i;
    }

    public synchronized void increment()
    {
        add(1);
    }

    public synchronized void add(int i)
    {
        count += i;
    }

    public synchronized void decrement()
    {
        subtract(1);
    }

    public synchronized void subtract(int i)
    {
        count -= i;
    }

    public synchronized void setCount(int i)
    {
        count = i;
    }

    public synchronized int getCount()
    {
        return count;
    }

    private int count;
}

package com.melsanor.jvue3d.strategy;

/**
 * Iterator interface for traversing and accessing nodes within a ViewTree.
 */
public interface NodeIterator {

    /**
     * Indicates whether the iteration has more elements to retrieve
     * 
     * @return Boolean TRUE if more nodes exist to return on next() call
     * @see NodeIterator#next()
     */
    public boolean hasNext();

    /**
     * Method to retrieve the next element in the iteration
     * 
     * @return ViewNode in the iteration
     * @see NodeIterator#hasNext()
     */
    public ViewNode next();
}

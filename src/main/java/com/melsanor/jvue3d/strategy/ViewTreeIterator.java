/*
 * Node iterator that can also skip the children of the node it last returned.
 */
package com.melsanor.jvue3d.strategy;

public interface ViewTreeIterator extends NodeIterator {
    /**
     * Tree traversals drop the last returned node's children unless hasNext already fetched the
     * next node; sorted iterators ignore reset.
     */
    public void reset();
}

package com.melsanor.markupbean;

/**
 * The common type of the markup specs: graphic attributes and entity specs.
 */
public interface MarkupSpec {
    /**
     * The children array of a spec whose entity has no children.
     */
    MarkupEntity[] NO_CHILDREN = new MarkupEntity[0];
}

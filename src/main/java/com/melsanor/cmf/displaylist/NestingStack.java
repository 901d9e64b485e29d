package com.melsanor.cmf.displaylist;

import com.melsanor.util.Messages;

/**
 * <code>NestingStack</code> defines a nesting information of the
 * block instance creation.
 */
class NestingStack {

    /** Max number of nested block instance creation. */
    private static final int MAX_BLOCKS = 256;

    /** Max number of nested entities. */
    private static final int MAX_ENTITIES = 3;

    /** Array of block types. */
    private int[] blockTypes = new int[NestingStack.MAX_BLOCKS];
    
    /** Array of block values. */
    private int[] blockValues = new int[NestingStack.MAX_BLOCKS];
    
    /** Current number of set block instances. */
    private int blockCount = 0;
    
    /** Current label, -1 if none. */
    private int label = -1;
    
    /** Current label nesting depth. */
    private int labelDepth = 0;
    
    /** Array of entity types. */
    private int[] entityTypes = new int[NestingStack.MAX_ENTITIES];
    
    /** Array of entity flags. */
    private boolean[] entityFlags = new boolean[NestingStack.MAX_ENTITIES];
    
    /** Current number of set entity instances. */
    private int entityCount = 0;
    
    /** When set, the top entity flag reads as false. */
    private boolean suppressed = false;

    /**
     * Push the block information on the nesting.
     * 
     * @param type block type
     * @param value block value
     */
    final void pushBlock(int type, int value) {
        int index = getBlockCount();
        if (index < MAX_BLOCKS) {
            blockTypes[index] = type;
            blockValues[index] = value;
            blockCount++;
        } else {
            // Block overflow throws an exception, whereas entity overflow only logs a message.
            throw new IndexOutOfBoundsException("Max block stack level reached");
        }
    }

    /**
     * Removes the block information on the nesting.
     */
    final void popBlock() {
        if (getBlockCount() > 0) {
            blockCount--;
        } else {
            throw new IndexOutOfBoundsException("Min block stack level reached");
        }
    }

    /**
     * Push the label information on the nesting.
     * 
     * @param label label
     */
    final void pushLabel(int label) {
        this.label = label;
        labelDepth++;
    }

    /**
     * Removes the label information on the nesting.
     */
    final void popLabel() {
        // Only a single label is kept, so popping clears it even when outer labels were pushed;
        // labelDepth counts the pushes but does not restore the earlier labels.
        label = -1;
        if (labelDepth > 0) {
            labelDepth--;
        }
    }

    /**
     * Push the entity information on the nesting.
     * 
     * @param type entity type
     * @param flag entity flag
     */
    final void pushEntity(int type, boolean flag) {
        int index = getEntityCount();
        if (index < MAX_ENTITIES) {
            entityTypes[index] = type;
            entityFlags[index] = flag;
            entityCount++;
        } else {
            // Pushes beyond three are dropped. Each matching pop still decrements the count, so
            // deeper nesting leaves the stack unbalanced.
            Messages.debugMsg("Max entity stack level reached");
        }
    }

    /**
     * Removes the entity information on the nesting.
     */
    final void popEntity() {
        if (getEntityCount() > 0) {
            entityCount--;
        } else {
            Messages.debugMsg("Min entity stack level reached");
        }
    }

    /**
     * Returns the label information on the nesting.
     * 
     * @return label information on nesting
     */
    final int getLabel() {
        return label;
    }

    /**
     * Returns the block value information on the nesting based on 
     * given index.
     * 
     * @param index index
     * @return block value information on the nesting
     */
    final int getBlockValue(int index) {
        // There is no bounds check against blockCount; valid indexes are 0 to 255, and entries at
        // or above the count hold stale values.
        return blockValues[index];
    }
    
    /**
     * Returns the entity type information on the nesting.
     * 
     * @return  entity type information on the nesting
     */
    final int getEntityType() {
        if (getEntityCount() <= 0) {
            // Integer.MAX_VALUE is returned when no entity has been pushed.
            return Integer.MAX_VALUE;
        }
        return entityTypes[entityCount - 1];
    }

    /**
     * Returns the entity flag information on the nesting
     * 
     * @return entity flag information on the nesting
     */
    final boolean isTopEntityFlagged() {
        if (getEntityCount() <= 0) {
            // An empty entity stack reads as flagged even when suppressed is set.
            return true;
        } else if (suppressed) {
            return false;
        } else {
            return entityFlags[entityCount - 1];
        }
    }

    /**
     * Set the suppressed information on the nesting.
     * 
     * @param suppressed true or false
     */
    final void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * Returns the current block count.
     * 
     * @return  current block count
     */
    final int getBlockCount() {
        return blockCount;
    }
    
    /**
     * Returns the current entity count.
     * 
     * @return  current entity count
     */
    private int getEntityCount() {
        return entityCount;
    }

}

package com.melsanor.markupbean;

/**
 * Describes a change made by an undo or redo: an entity added, an entity removed, or entities
 * modified (the entity before and the entity after the change).
 */
public class UndoAction2 {
    /** An entity was added. */
    public static final int ADD = 1;
    /** An entity was removed. */
    public static final int REMOVE = 2;
    /** An entity was modified or replaced. */
    public static final int MODIFY = 3;

    private final int type;
    private final MarkupEntity entity;
    private final MarkupEntity secondEntity;

    public UndoAction2(int type, MarkupEntity entity) {
        // A one-entity change leaves the second entity null.
        this(type, entity, null);
    }

    public UndoAction2(int type, MarkupEntity entity, MarkupEntity secondEntity) {
        this.type = type;
        this.entity = entity;
        this.secondEntity = secondEntity;
    }

    public int getType() {
        return type;
    }

    public MarkupEntity getEntity() {
        return entity;
    }

    /**
     * @return the entity before and the entity after the change; the second is null when the
     *         change concerns one entity
     */
    public MarkupEntity[] getEntities() {
        // The array always has two slots, so callers must check the second for null; for a MODIFY
        // from UndoAction both slots hold the same entity.
        return new MarkupEntity[] { entity, secondEntity };
    }
}

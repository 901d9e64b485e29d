/*
 * Groups undo entries so that a single undo or redo step runs all of them. add appends entries in
 * the order they were recorded. undo and redo walk the entries and concatenate the changes each
 * one reports into one array, in walk order, which is what listeners are told.
 */
package com.melsanor.markupbean;

import java.util.Vector;

/**
 * Undo entries recorded together, undone and redone as one step: undo runs the entries newest
 * first, redo oldest first.
 */
class UndoGroup implements ExtendedEntity {
    private final Vector entries = new Vector();

    void add(ExtendedEntity entry) {
        entries.addElement(entry);
    }

    public boolean canUndo() {
        // Only emptiness is checked; the entries' own canUndo is not consulted.
        return entries.size() > 0;
    }

    public UndoAction2[] undo() {
        Vector changes = new Vector();
        // Walking backwards undoes a later entry before the earlier one it was recorded after.
        for (int i = entries.size() - 1; i >= 0; i--) {
            collect(changes, ((ExtendedEntity) entries.elementAt(i)).undo());
        }
        return toArray(changes);
    }

    public UndoAction2[] redo() {
        Vector changes = new Vector();
        for (int i = 0; i < entries.size(); i++) {
            collect(changes, ((ExtendedEntity) entries.elementAt(i)).redo());
        }
        return toArray(changes);
    }

    /**
     * An entry that reports null adds nothing, so the result may be shorter than the entry count
     * or empty.
     */
    private static void collect(Vector changes, UndoAction2[] actions) {
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                changes.addElement(actions[i]);
            }
        }
    }

    private static UndoAction2[] toArray(Vector changes) {
        UndoAction2[] actions = new UndoAction2[changes.size()];
        changes.copyInto(actions);
        return actions;
    }
}

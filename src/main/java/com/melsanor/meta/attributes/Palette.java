package com.melsanor.meta.attributes;

import java.awt.Color;

/**
 * A GDI logical palette: the colours that palette index references resolve to.
 */
public class Palette extends Attribute {

    private Color[] colors;
    private int count;

    /**
     * Creates an empty palette.
     */
    public Palette() {
        this(0);
    }

    /**
     * Creates a palette of the given number of entries, all black.
     */
    public Palette(int count) {
        // allocate sets count to 0, so the count must be assigned after it.
        allocate(count);
        this.count = count;
    }

    @Override
    public int getType() {
        return PALETTE;
    }

    /**
     * Makes room for the given number of entries; the count is set apart with setCount.
     */
    public void allocate(int size) {
        // A negative size gives an empty array instead of an exception.
        colors = new Color[Math.max(size, 0)];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.black;
        }
        count = 0;
    }

    /**
     * Sets an entry from a PALETTEENTRY read as a little-endian int (red in the low byte).
     */
    public void setEntry(int index, int entry) {
        // The index must lie below the allocated size. The high byte of the entry, its flags, is
        // dropped.
        colors[index] = new Color(entry & 0xFF, (entry >> 8) & 0xFF, (entry >> 16) & 0xFF);
    }

    public void setCount(int count) {
        // The count never exceeds the number of allocated entries. Example: setCount(300) on 256
        // entries gives 256.
        this.count = Math.min(count, colors.length);
    }

    /**
     * Changes the number of entries, keeping the entries that remain; new entries are black.
     */
    public void resize(int size) {
        Color[] old = colors;
        allocate(size);
        System.arraycopy(old, 0, colors, 0, Math.min(old.length, colors.length));
        // Unlike allocate, a resize counts every entry, the new black ones included.
        count = colors.length;
    }

    public int getEntryCount() {
        return count;
    }

    public Color getEntry(int index) {
        return colors[index];
    }

    /**
     * Returns the entry array itself, for filling it in.
     */
    public Color[] getColors() {
        return colors;
    }

    /**
     * Copies another palette into this one.
     */
    public void load(Palette other) {
        // The array is cloned, so later setEntry calls on either palette do not reach the other.
        colors = other.colors.clone();
        count = other.count;
    }

    @Override
    public String toString() {
        return "Palette[" + count + " entries]";
    }
}

package com.melsanor.gui.swing;

import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * The CListCellRendererAdapter adapts a CListCellRenderer to the javax ListCellRenderer.
 *
 */
class CListCellRendererAdapter implements ListCellRenderer {

    /** The CList cell Renderer to delegate the calls. */
    private CListCellRenderer renderer = null;

    /**
     * The constructor for the CListCellRendererAdapter
     * @param renderer The renderer that is used to get the component.
     */
    CListCellRendererAdapter(CListCellRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Returns the renderer component.
     *
     * @param list The list being rendered.
     * @param value The object value.
     * @param index The index of the cell.
     * @param isSelected True if the row is selected.
     * @param cellHasFocus True if the element has focus.
     * @return The component for the list renderer.
     */
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
        // The renderer works on CList, so a plain JList gets wrapped in a new SList on every call.
        CList ecList = null;
        if (list instanceof CList) {
            ecList = (CList)list;
        } else {
            ecList = new SList(list);
        }
        // The cast assumes the CListCellRenderer returns an AWT Component; anything else throws
        // ClassCastException.
        return (Component)renderer.getListCellRendererComponent(
                ecList, value, index, isSelected, cellHasFocus);

    }
}

package com.melsanor.gui;

import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.util.Vector;

/**
 * A list created through {@link GUIFactory#createList()}.
 */
public interface CList extends CComponent {

    /**
     * Sets the renderer of the list cells.
     * @param renderer The renderer
     */
    void setCellRenderer(CListCellRenderer renderer);

    /**
     * Adds a listener told when the selection changes; the event source is this list.
     * @param listener The listener
     */
    void addListSelectionListener(CListSelectionListener listener);

    /**
     * Adds a listener told when the list data changes.
     * @param listener The listener
     */
    void addListDataListener(CListDataListener listener);

    /**
     * @return All values of the list
     */
    Object[] getValues();

    /**
     * Replaces the whole content. getValues returns the new values afterwards.
     */
    void setListData(Object[] data);

    /**
     * The same as the array overload, for callers that hold a Vector.
     */
    void setListData(Vector data);

    /**
     * -1 when nothing is selected.
     */
    int getSelectedIndex();

    int[] getSelectedIndices();

    Object getSelectedValue();

    void setSelectedIndex(int index);

    void setSelectedIndices(int[] indices);

    /**
     * With scroll true, the list also scrolls so the value is visible.
     */
    void setSelectedValue(Object value, boolean scroll);

    /**
     * mode is a ListSelectionModel constant. In single mode getSelectedIndices holds at most one
     * index.
     */
    void setSelectionMode(int mode);

    /**
     * A fixed height saves measuring every cell through the renderer.
     */
    void setFixedCellHeight(int height);

    void addKeyListener(KeyListener listener);

    void addMouseListener(MouseListener listener);

    /**
     * A CListCellRenderer uses these four colours to paint normal and selected cells.
     */
    Color getBackground();

    Color getForeground();

    Color getSelectionBackground();

    Color getSelectionForeground();

    FontMetrics getFontMetrics(Font font);

    void invalidate();

    void repaint();

    void validate();
}

package com.melsanor.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Arrays;

/**
 * Lays components out in a grid with a fixed number of columns, filled row by row in the order the
 * components were added. Invisible components keep their cell. Each column is as wide as its
 * widest component and each row as high as its highest one; with equal sizes every cell takes the
 * size of the largest component. Cells are separated by a gap and surrounded by margins. Extra
 * width goes to the last column, unless all cells have equal sizes; the tool bars of the last row
 * take the extra height.
 */
public class StackLayout implements LayoutManager2 {
    /**
     * Not final, because setColumns may change it between layouts. Values below 1 act as one
     * column, see columnCount.
     */
    private int columns;
    private final int gap;
    private final int hMargin;
    private final int vMargin;
    private final boolean equalSize;

    /**
     * Creates a layout of one column without gaps or margins.
     */
    public StackLayout() {
        this(1);
    }

    /**
     * Creates a layout without gaps or margins.
     * @param columns The number of columns
     */
    public StackLayout(int columns) {
        this(columns, 0, 0, 0);
    }

    /**
     * Creates a layout whose cells keep the sizes of their components.
     * @param columns The number of columns
     * @param gap The space between cells
     * @param hMargin The space left and right of the grid
     * @param vMargin The space above and below the grid
     */
    public StackLayout(int columns, int gap, int hMargin, int vMargin) {
        this(columns, gap, hMargin, vMargin, false);
    }

    /**
     * Creates a layout.
     * @param columns The number of columns
     * @param gap The space between cells
     * @param hMargin The space left and right of the grid
     * @param vMargin The space above and below the grid
     * @param equalSize <code>true</code> to give every cell the size of the largest component
     */
    public StackLayout(int columns, int gap, int hMargin, int vMargin, boolean equalSize) {
        this.columns = columns;
        this.gap = gap;
        this.hMargin = hMargin;
        this.vMargin = vMargin;
        this.equalSize = equalSize;
    }

    /**
     * Sets the number of columns. The container must be laid out again.
     * @param columns The number of columns
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    /**
     * A subclass may return the preferred size of the dialog holding the container, to be used
     * instead of the size the grid needs.
     * @return The preferred size to use, or null to use the size of the grid
     */
    public Dimension getDialogPreferredSize() {
        return null;
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        // A size from a subclass wins over the grid, even when it is smaller than the grid.
        Dimension size = getDialogPreferredSize();
        return (size != null) ? size : gridSize(parent);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        // The minimum never uses getDialogPreferredSize.
        return gridSize(parent);
    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        // No upper bound. Extra width goes only to the last column, and extra height only to tool
        // bars of the last row.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void layoutContainer(Container parent) {
        // The tree lock keeps the component list from changing between counting and placing.
        synchronized (parent.getTreeLock()) {
            int count = parent.getComponentCount();
            if (count == 0) {
                return;
            }
            int cols = columnCount(count);
            int[] widths = new int[cols];
            // The row count rounds up: 5 components in 2 columns give 3 rows, the last with one
            // cell.
            int[] heights = new int[(count + cols - 1) / cols];
            measure(parent, widths, heights);

            Insets insets = parent.getInsets();
            // With equal sizes every cell keeps the largest size and the grid does not stretch.
            if (!equalSize) {
                // the last column takes the width left over
                int extra = parent.getWidth() - insets.left - insets.right - 2 * hMargin - (cols - 1) * gap;
                for (int i = 0; i < cols; i++) {
                    extra -= widths[i];
                }
                // A container narrower than the grid shrinks nothing, so the cells run past its
                // right edge.
                if (extra > 0) {
                    widths[cols - 1] += extra;
                }
            }
            boolean leftToRight = parent.getComponentOrientation().isLeftToRight();
            int y = insets.top + vMargin;
            for (int row = 0; row < heights.length; row++) {
                int x = insets.left + hMargin;
                for (int col = 0; col < cols; col++) {
                    int index = row * cols + col;
                    // The last row may be only partly filled.
                    if (index >= count) {
                        break;
                    }
                    // Right to left mirrors x, so the first column sits at the right edge. A width
                    // of 300, x of 10 and column width of 100 give cellX 190.
                    int cellX = leftToRight ? x : parent.getWidth() - x - widths[col];
                    Component c = parent.getComponent(index);
                    // a tool bar of the last row takes the height left over: the side bars of a
                    // window, side by side in one row, fill its height
                    int height = (c instanceof CToolBar && row == heights.length - 1)
                            ? Math.max(heights[row], parent.getHeight() - insets.bottom - vMargin - y) : heights[row];
                    // Hidden components still get the bounds of their cell, sized by the other
                    // components of their row and column.
                    c.setBounds(cellX, y, widths[col], height);
                    x += widths[col] + gap;
                }
                // Rows below only ever advance by the measured height. The stretched tool bar
                // height applies only to the last row, so nothing is pushed down.
                y += heights[row] + gap;
            }
        }
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        // components are placed in the order they were added
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        // components are placed in the order they were added
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        // no per component state
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0.5f;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0.5f;
    }

    @Override
    public void invalidateLayout(Container target) {
        // sizes are measured on each layout
    }

    /**
     * @return The size the grid of the container's components needs, insets included
     */
    private Dimension gridSize(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets insets = parent.getInsets();
            // Margins count on both sides, gaps only between cells. Three columns of 50 with gap 5
            // and margin 10 need 20 + 150 + 10 = 180, plus the insets.
            int width = insets.left + insets.right + 2 * hMargin;
            int height = insets.top + insets.bottom + 2 * vMargin;
            int count = parent.getComponentCount();
            // An empty container needs only its insets and the margins.
            if (count > 0) {
                int cols = columnCount(count);
                int[] widths = new int[cols];
                int[] heights = new int[(count + cols - 1) / cols];
                measure(parent, widths, heights);
                for (int i = 0; i < widths.length; i++) {
                    width += widths[i];
                }
                for (int i = 0; i < heights.length; i++) {
                    height += heights[i];
                }
                width += (widths.length - 1) * gap;
                height += (heights.length - 1) * gap;
            }
            return new Dimension(width, height);
        }
    }

    /**
     * @return The number of used columns: at least one, at most one per component
     */
    private int columnCount(int count) {
        // With columns set to 4 and 3 components this gives 3, so no empty column adds a gap. With
        // columns set to 0 it gives 1.
        return Math.max(1, Math.min(columns, count));
    }

    /**
     * Fills the column widths and row heights from the preferred sizes of the visible components.
     */
    private void measure(Container parent, int[] widths, int[] heights) {
        int maxWidth = 0;
        int maxHeight = 0;
        // Component i goes to row i / cols and column i % cols, the same order that
        // layoutContainer places in.
        for (int i = 0; i < parent.getComponentCount(); i++) {
            // a hidden component takes no room
            Dimension d = parent.getComponent(i).isVisible() ? parent.getComponent(i).getPreferredSize() : new Dimension();
            int col = i % widths.length;
            int row = i / widths.length;
            widths[col] = Math.max(widths[col], d.width);
            heights[row] = Math.max(heights[row], d.height);
            maxWidth = Math.max(maxWidth, d.width);
            maxHeight = Math.max(maxHeight, d.height);
        }
        // Hidden components count as 0, so they do not raise the maximum that every row and column
        // takes here.
        if (equalSize) {
            Arrays.fill(widths, maxWidth);
            Arrays.fill(heights, maxHeight);
        }
    }
}

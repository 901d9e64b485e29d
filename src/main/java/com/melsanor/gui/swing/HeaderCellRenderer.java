package com.melsanor.gui.swing;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

/**
 * HeaderCellRenderer.java<br><br>
 *
 * This class extends from BaseCellRenderer to render table header cells,
 * including check box headers, with the header background and border.
 */
class HeaderCellRenderer
    extends BaseCellRenderer {

  HeaderCellRenderer(TableCellRenderer tcr) {
    super(tcr);
  }

  /**
   * getTableCellRendererComponent (overridden)
   *
   * Renders a check box header value directly, other values through the
   * base renderer.
   *
   * @param table the table
   * @param value the header value
   * @param isSelected the isSelected flag
   * @param hasFocus the hasFocus flag
   * @param row the row index
   * @param column the column index
   *
   * @return the component
   */
  public Component getTableCellRendererComponent(JTable table,
    Object value,
    boolean isSelected,
    boolean hasFocus,
    int row,
    int column) {

    // A check box value is its own renderer component
    Component rendererComponent;
    // A check box header value, such as a TriStateCheckBox, is used directly as the rendered
    // component, so header changes show without another renderer.
    if (value instanceof JCheckBox) {
      rendererComponent = (JCheckBox) value;
    }
    else {
      // Call the super class implementation to get the cell renderer component
      rendererComponent =
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    // Set the border spacing
    int insetTop = 0;

    // If we have a label
    if (rendererComponent instanceof JLabel) {
      // Check the text for the component
      String text = ((JLabel) rendererComponent).getText();
      if (text == null || text.length() == 0) {
        // Empty labels get 6 pixels of padding above and below, so a blank header keeps roughly
        // the height of one with text.
        insetTop = 6;
      }
    }

    // Set the table component background
    rendererComponent.setBackground(table.getTableHeader().getBackground());

    //
    // Adjust the header renderer for the vertical alignment of the header so it matches the
    // standard header cell renderer
    //

    // If the renderer component is a JComponent
    if (rendererComponent instanceof JComponent) {
      // A new border is built on every call, so the header cell border and padding follow the
      // current look and feel.
      EmptyBorder emptyBorder = new EmptyBorder(insetTop, 0, insetTop, 0);
      CompoundBorder compoundBorder = new CompoundBorder(UIManager.getBorder("TableHeader.cellBorder"),
        emptyBorder);
      ((JComponent) rendererComponent).setBorder(compoundBorder);
    }

    // Force the check box border to be painted
    if (rendererComponent instanceof JCheckBox) {
      ((JCheckBox) rendererComponent).setBorderPainted(true);
    }

    // Return the header cell renderer component
    return rendererComponent;
  } // getTableCellRendererComponent(JTable,Object)

} // end HeaderCellRenderer

package com.melsanor.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

/**
 * A combo box created through {@link GUIFactory#createComboBox()}.
 */
public interface CComboBox extends CComponent {

    /**
     * @return The selected item, or the edited text of an editable combo box
     */
    Object getCSelectedItem();

    /**
     * Sets the item shown in the editor of an editable combo box.
     * @param item The item
     */
    void setEditorItem(Object item);

    /**
     * The box is itself an ActionListener, so calling this runs its own handling of the event.
     */
    void actionPerformed(ActionEvent event);

    void addActionListener(ActionListener listener);

    void removeActionListener(ActionListener listener);

    void addItemListener(ItemListener listener);

    /**
     * Items are kept as the given objects, so getItemAt and removeItem work on those same objects.
     */
    void addItem(Object item);

    Object getItemAt(int index);

    int getItemCount();

    void removeAllItems();

    void removeItem(Object item);

    int getSelectedIndex();

    void setSelectedIndex(int index);

    void setSelectedItem(Object item);

    boolean isEditable();

    void setEditable(boolean editable);

    void hidePopup();

    /**
     * The number of rows the popup shows before it scrolls.
     */
    void setMaximumRowCount(int count);

    FontMetrics getFontMetrics(Font font);

    Dimension getMinimumSize();

    void setMinimumSize(Dimension size);

    void setMaximumSize(Dimension size);

    void setFont(Font font);

    void setToolTipText(String text);

    /**
     * Call invalidate and then validate to lay the box out again after a size or font change.
     */
    void invalidate();

    void validate();
}

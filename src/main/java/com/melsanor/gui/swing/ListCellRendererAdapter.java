package com.melsanor.gui.swing;

import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Bridges Swing's ListCellRenderer to a CListCellRenderer, which expects a CList rather than a
 * JList.
 */
class ListCellRendererAdapter implements ListCellRenderer
{

	private CListCellRenderer delegate = null;

	ListCellRendererAdapter(CListCellRenderer adaptee)
	{
		super();
		delegate = adaptee;
	}

	// /////////////////////////////////////////////////////////////////////////////
	// ListCellRenderer Methods
	// /////////////////////////////////////////////////////////////////////////////

	/**
	 * Return a component that has been configured to display the specified value. That component's <code>paint</code>
	 * method is then called to "render" the cell. If it is necessary to compute the dimensions of a list because the
	 * cells do not have a fixed size, this method is called to generate a component on which
	 * <code>getPreferredSize</code> can be invoked.
	 * 
	 * @param list The JList we're painting.
	 * @param value The value returned by <code>list.getModel().getElementAt(index)</code>.
	 * @param index The cells index.
	 * @param isSelected True if the specified cell was selected.
	 * @param cellHasFocus True if the specified cell has the focus.
	 * @return A component whose <code>paint()</code> method will render the specified value.
	 * @see JList
	 * @see ListSelectionModel
	 * @see ListModel
	 */
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
	{
		CList wrappedList = null;
		if (list instanceof CList)
		{
			wrappedList = (CList) list;
		}
		else
		{
			// A plain JList gets wrapped on every paint call; the wrapper shares its model and
			// copies only the colors, so other list settings are not seen by the delegate.
			wrappedList = new SwingList(list);
		}
		// The delegate must return an AWT Component, otherwise this cast throws
		// ClassCastException.
		return (Component) delegate.getListCellRendererComponent(wrappedList, value, index, isSelected, cellHasFocus);
	}

}

package com.melsanor.gui.swing;

import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;

import java.util.Vector;

import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.border.Border;

/**
 * Swing implementation of CList. When a cell renderer is used, such as to render the list, the
 * CListCellRenderer.getListCellRendererComponent(..) method will be passed an instance that implements CList.
 */
class SwingList extends JList implements CList
{
	// ///////////////////////////////////////////////////////////////
	// SwingList Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Default Constructor
	 */
	public SwingList()
	{
		// Swing list that also serves as a CList, so a CListCellRenderer can receive it directly.
		super();
	}

	/**
	 * Copy Constructor
	 * 
	 * @param listToCopy JList to copy
	 */
	public SwingList(JList listToCopy)
	{
		// Shares the source list's model rather than copying its elements, so later model changes
		// show in both lists.
		super(listToCopy.getModel());
		// /////
		// copy colors
		// /////
		setSelectionBackground(listToCopy.getSelectionBackground());
		setSelectionForeground(listToCopy.getSelectionForeground());
		setBackground(listToCopy.getBackground());
		setForeground(listToCopy.getForeground());
	}

	// ///////////////////////////////////////////////////////////////
	// SwingList Methods
	// ///////////////////////////////////////////////////////////////

	@Override
	public void setBorder(CBorder border)
	{
		super.setBorder((Border) border);
	}

	@Override
	public void setCellRenderer(CListCellRenderer renderer)
	{
		// Each call wraps the renderer in a new adapter; the previous renderer is replaced, not
		// chained.
		super.setCellRenderer(new ListCellRendererAdapter(renderer));
	}

	@Override
	public void addListSelectionListener(CListSelectionListener listener)
	{
		// Each call registers a new adapter, so adding the same listener twice delivers events
		// twice.
		super.addListSelectionListener(new com.melsanor.gui.swing.event.ListSelectionListenerAdapter(listener));
	}

	@Override
	public void addListDataListener(CListDataListener listener)
	{
		// data listeners are not supported
	}

	@Override
	public Object[] getValues()
	{
		// Returns a snapshot of the model; for an empty model the array has length 0.
		ListModel data = getModel();
		int n = data.getSize();
		Object[] retval = new Object[n];
		for (int i = 0; i < n; i++)
		{
			retval[i] = data.getElementAt(i);
		}
		return retval;
	}

	@Override
	public void setListData(Vector listData)
	{
		super.setListData(listData);
	}
}

package com.melsanor.jvueserver.console;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A table whose rows are the visible nodes of a tree. The column of class TreeTableModel shows
 * the tree itself: a JTree paints that column one row at a time, and clicks in it go to the tree,
 * so its nodes can be expanded and collapsed. The other columns show the model's values for the
 * node of each row.
 */
public class JTreeTable extends JTable
{
	/** The tree painting the tree column. */
	private final TreeTableCellRenderer tree;

	/** The table model over the visible rows of the tree. */
	private final TreeTableModelAdapter adapter;

	public JTreeTable(TreeTableModel treeTableModel)
	{
		super();
		// The tree must exist before the adapter, because the adapter's constructor adds an
		// expansion listener to it.
		tree = new TreeTableCellRenderer(treeTableModel);
		adapter = new TreeTableModelAdapter(treeTableModel);
		super.setModel(adapter);

		tree.setShowsRootHandles(true);
		// This copies the table's row height into the tree; later changes go through the
		// setRowHeight override.
		tree.setRowHeight(getRowHeight());
		setDefaultRenderer(TreeTableModel.class, tree);
		setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
	}

	/**
	 * Returns the tree node shown in the row, or null.
	 */
	public Object getNodeForRow(int row)
	{
		TreePath path = tree.getPathForRow(row);
		// Null when the row is outside the tree's visible rows.
		return (path == null) ? null : path.getLastPathComponent();
	}

	public void setRootVisible(boolean visible)
	{
		tree.setRootVisible(visible);
		// Showing or hiding the root adds or removes a row, so every table row index moves.
		adapter.fireTableDataChanged();
	}

	/**
	 * Tree rows and table rows must stay the same height for the tree to line up with the table.
	 */
	@Override
	public void setRowHeight(int rowHeight)
	{
		super.setRowHeight(rowHeight);
		// tree is null while the JTable constructor runs, so a call made from there can only set
		// the table.
		if (tree != null)
		{
			tree.setRowHeight(rowHeight);
		}
	}

	/**
	 * Paints the tree column: the tree is as tall as the table and is shifted up so that only the
	 * row being painted shows in the cell.
	 */
	private class TreeTableCellRenderer extends JTree implements TableCellRenderer
	{
		private int visibleRow;

		TreeTableCellRenderer(TreeTableModel model)
		{
			super(model);
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			// The requested y and height are ignored so the tree always spans every row from the
			// table's top, which paint relies on.
			super.setBounds(x, 0, width, JTreeTable.this.getHeight());
		}

		@Override
		public void paint(Graphics g)
		{
			// For example, with row 3 and a height of 16 the tree is shifted up 48 pixels, so its
			// row 3 lands in the cell.
			g.translate(0, -visibleRow * getRowHeight());
			super.paint(g);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
		{
			setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
			// paint uses this row, so it must be set before the table paints the returned
			// component.
			visibleRow = row;
			return this;
		}
	}

	/**
	 * Never edits: a mouse press in the tree column is passed to the tree, which expands or
	 * collapses the node whose handle was hit.
	 */
	private class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor
	{
		public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
		{
			return tree;
		}

		public Object getCellEditorValue()
		{
			return null;
		}

		@Override
		public boolean isCellEditable(EventObject e)
		{
			if (e instanceof MouseEvent)
			{
				MouseEvent me = (MouseEvent)e;
				int column = columnAtPoint(me.getPoint());
				Rectangle cell = getCellRect(rowAtPoint(me.getPoint()), column, true);
				// The tree is placed over the clicked column so the forwarded event hits it at the
				// same row.
				tree.setBounds(cell.x, 0, cell.width, getHeight());
				// Only x is shifted into tree coordinates, because the tree's top is the table's
				// top.
				tree.dispatchEvent(new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(),
					me.getX() - cell.x, me.getY(), me.getClickCount(), me.isPopupTrigger()));
			}
			// The press is forwarded to the tree but no editor is installed, so cells in this
			// column never edit.
			return false;
		}
	}

	/**
	 * Table model over the rows the tree shows; it reports a change whenever the tree expands,
	 * collapses or its model changes.
	 */
	private class TreeTableModelAdapter extends AbstractTableModel
	{
		private final TreeTableModel model;

		TreeTableModelAdapter(TreeTableModel model)
		{
			this.model = model;
			tree.addTreeExpansionListener(new TreeExpansionListener()
			{
				public void treeExpanded(TreeExpansionEvent event)
				{
					// Expanding or collapsing changes which nodes sit in which rows.
					fireTableDataChanged();
				}

				public void treeCollapsed(TreeExpansionEvent event)
				{
					fireTableDataChanged();
				}
			});
			// The tree updates its rows on the same model events, so the table is told afterwards.
			model.addTreeModelListener(new TreeModelListener()
			{
				public void treeNodesChanged(TreeModelEvent e)
				{
					delayedFireTableDataChanged();
				}

				public void treeNodesInserted(TreeModelEvent e)
				{
					delayedFireTableDataChanged();
				}

				public void treeNodesRemoved(TreeModelEvent e)
				{
					delayedFireTableDataChanged();
				}

				public void treeStructureChanged(TreeModelEvent e)
				{
					delayedFireTableDataChanged();
				}
			});
		}

		private void delayedFireTableDataChanged()
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					fireTableDataChanged();
				}
			});
		}

		public int getColumnCount()
		{
			return model.getColumnCount();
		}

		@Override
		public String getColumnName(int column)
		{
			return model.getColumnName(column);
		}

		@Override
		public Class getColumnClass(int column)
		{
			return model.getColumnClass(column);
		}

		public int getRowCount()
		{
			// The tree's visible rows follow expansion and root visibility.
			return tree.getRowCount();
		}

		public Object getValueAt(int row, int column)
		{
			Object node = getNodeForRow(row);
			return (node == null) ? null : model.getValueAt(node, column);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			Object node = getNodeForRow(row);
			return (node != null) && model.isCellEditable(node, column);
		}

		@Override
		public void setValueAt(Object value, int row, int column)
		{
			Object node = getNodeForRow(row);
			if (node != null)
			{
				model.setValueAt(value, node, column);
			}
		}
	}
}

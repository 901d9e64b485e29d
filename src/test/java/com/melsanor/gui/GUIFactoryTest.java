package com.melsanor.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicFileChooserUI;
import javax.swing.table.JTableHeader;

import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.IntPair;

import org.junit.jupiter.api.Test;

/** Widgets built through GUIFactory the way the dialogs build them. */
class GUIFactoryTest {

	@Test
	void dialogPanelIsBuiltFromSwingWidgets() {
		CPanel panel = GUIFactory.createPanel(new StackLayout(2, 4, 10, 6));
		for (int i = 0; i < 3; i++) {
			CButton button = GUIFactory.createButton("B" + i);
			((Component) button).setPreferredSize(new Dimension(40 + 10 * i, 20));
			panel.add(button);
		}
		Container swing = (Container) panel;
		assertInstanceOf(JButton.class, swing.getComponent(0));
		// two columns: widest of column 0 is button 2 (60), of column 1 button 1 (50); two rows of 20
		assertEquals(new Dimension(10 + 60 + 4 + 50 + 10, 6 + 20 + 4 + 20 + 6), swing.getPreferredSize());
		swing.setSize(swing.getPreferredSize());
		swing.doLayout();
		assertEquals(new Rectangle(10 + 60 + 4, 6, 50, 20), swing.getComponent(1).getBounds());
		assertEquals(new Rectangle(10, 6 + 20 + 4, 60, 20), swing.getComponent(2).getBounds());
	}

	@Test
	void triStateBoxKeepsItsThirdState() {
		CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
		box.setState(2);
		assertEquals(2, box.getState());
		box.setSelected(true);
		assertEquals(1, box.getState());
		box.setSelected(false);
		assertEquals(0, box.getState());
	}

	/** A dimmed tri-state box the user clicks takes the state of the click. */
	@Test
	void aTriStateBoxTheUserClicksTakesTheClickedState() {
		CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
		box.setState(2);
		((AbstractButton) box).doClick();
		assertEquals(0, box.getState());
		((AbstractButton) box).doClick();
		assertEquals(1, box.getState());
	}

	/** A checked tri-state box set to its filled state, and back, tells its listeners, so it is painted anew. */
	@Test
	void aTriStateBoxSwitchedBetweenCheckedAndFilledIsChanged() {
		CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
		box.setState(1);
		int[] changes = { 0 };
		((AbstractButton) box).addChangeListener(e -> changes[0]++);
		box.setState(2);
		assertEquals(1, changes[0]);
		box.setState(1);
		assertEquals(2, changes[0]);
	}

	/** A note editor shown in its scroll pane is measured into pages from its top, and stays there at its size. */
	@Test
	void anRtfEditorMeasuredForPagesStaysInItsScrollPane() {
		CRTFEditorPane editor = GUIFactory.createRTFEditorPane();
		editor.append("one line\nanother line");
		JScrollPane scroll = new JScrollPane((Component) editor);
		scroll.setSize(300, 200);
		scroll.doLayout();
		scroll.getViewport().doLayout();
		Rectangle shown = ((Component) editor).getBounds();

		assertEquals(0, ((IntPair) editor.calculatePagesMetrics(200, 100).get(0)).getFirst());
		assertSame(scroll.getViewport(), ((Component) editor).getParent());
		assertEquals(shown, ((Component) editor).getBounds());
	}

	/** A note's text read from an offset to its end, as getText() reads it from 0. */
	@Test
	void anRtfEditorGivesItsTextFromAnOffset() {
		CRTFEditorPane editor = GUIFactory.createRTFEditorPane();
		editor.append("one line\nanother line");
		assertEquals("another line", editor.getText(9, Integer.MAX_VALUE));
	}

	@Test
	void headerClickSortsRowsAndKeepsTheSelection() {
		Names model = new Names("carol", "alice", "bob");
		CTable table = GUIFactory.createTable();
		table.setModel(model);
		table.setColumnTitles(new Object[] { "Name" });
		JTable swing = (JTable) table;
		swing.setSize(200, 100);
		JTableHeader header = swing.getTableHeader();
		header.setSize(200, 20);
		table.select(0); // carol

		clickHeader(header);
		assertArrayEquals(new String[] { "alice", "bob", "carol" }, model.rows);
		assertArrayEquals(new int[] { 2 }, table.getSelectedRows());

		clickHeader(header);
		assertArrayEquals(new String[] { "carol", "bob", "alice" }, model.rows);
		assertArrayEquals(new int[] { 0 }, table.getSelectedRows());
	}

	/** A tree keeps a branch the user collapsed when the tree is updated, as the page tree does on each page shown. */
	@Test
	void aBranchTheUserCollapsedStaysCollapsedWhenTheTreeIsUpdated() {
		CMutableTreeNode root = GUIFactory.createMutableTreeNode("Options");
		CMutableTreeNode branch = GUIFactory.createMutableTreeNode("Display");
		branch.add(GUIFactory.createMutableTreeNode("Colors"));
		root.add(branch);
		root.setExpanded(true);
		branch.setExpanded(true);
		CTree tree = GUIFactory.createTree(root);
		JTree swing = (JTree) tree;
		assertTrue(swing.isExpanded(1));

		swing.collapseRow(1);
		tree.update();
		assertFalse(swing.isExpanded(1));
	}

	/** In a save dialog the name the user typed stays when the user picks the filter of all files. */
	@Test
	void theNameTypedInASaveDialogStaysWhenAllFilesIsPicked() throws Exception {
		CFileChooser chooser = GUIFactory.createFileChooser();
		JFileChooser swing = (JFileChooser) chooser;
		swing.setDialogType(JFileChooser.SAVE_DIALOG);
		chooser.addExtensionFilter(".pdf", "PDF files");
		chooser.addExtensionFilter(".*", "All files");
		chooser.setFileFilter(".pdf");
		BasicFileChooserUI ui = (BasicFileChooserUI) swing.getUI();
		ui.setFileName("report.pdf");

		chooser.setFileFilter(".*");
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("report.pdf", ui.getFileName());
	}

	private static void clickHeader(JTableHeader header) {
		MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, MouseEvent.BUTTON1_MASK, 5, 5, 1, false, MouseEvent.BUTTON1);
		for (MouseListener listener : header.getMouseListeners()) {
			listener.mouseClicked(click);
		}
	}

	/** One sortable column of names; the table reorders the rows as the dialogs' models do. */
	private static class Names implements CSortableTableModel {
		String[] rows;

		Names(String... rows) {
			this.rows = rows;
		}
		public int getRowCount() { return rows.length; }
		public int getColumnCount() { return 1; }
		public String getColumnName(int column) { return "Name"; }
		public Class getColumnClass(int column) { return String.class; }
		public boolean isCellEditable(int row, int column) { return false; }
		public Object getValueAt(int row, int column) { return rows[row]; }
		public void setValueAt(Object value, int row, int column) { }
		public boolean sortable(int column) { return true; }
		public boolean compare(Object value1, Object value2) { return ((String) value1).compareTo((String) value2) <= 0; }
		public Object getComparableValueAt(int row, int column) { return rows[row]; }
		public void setOrder(int[] order) {
			String[] sorted = new String[order.length];
			for (int i = 0; i < order.length; i++) sorted[i] = rows[order[i]];
			rows = sorted;
		}
	}
}

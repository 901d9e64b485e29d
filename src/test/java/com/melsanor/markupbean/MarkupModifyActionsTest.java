/*
 * Builds a fixture bean with one rectangle and drives two modify actions through a combo and a
 * menu made by the GUI factory, each action subclassed to use the fixture's bean. The line colour
 * action, applied at once, replaces the selected entity with a changed copy in one undo step and
 * also sets the colour for new entities. The thickness action with immediate apply off only
 * changes its own selection. In a menu the colour action adds a sub-menu of its items and removes
 * it again.
 */
package com.melsanor.markupbean;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.GUIFactory;
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.mrkaction.MrkActionModifyLineThickness;

import java.awt.Color;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

/**
 * The property combos of the markup tool bar and of the entity properties dialog change the
 * selected entity through the modify actions. The actions find the bean in the markup view of
 * their frame; here they are given the fixture's bean in its place.
 */
class MarkupModifyActionsTest {

	/**
	 * Instance fields, so each test method gets its own bean and rectangle.
	 */
	private final MarkupFixture f = new MarkupFixture();
	private final MarkupEntity box = f.add(new RectangleSpec(f.bean.getMarkupEntitySpec(), new PAN_Rectangle(100, 100, 200, 100)));
	private final MarkupLayer layer = f.bean.getActiveMarkupLayer();

	/**
	 * Read from the layer each time because a modify swaps in a new entity object instead of
	 * changing the old one.
	 */
	private MarkupEntity selected() {
		return layer.getEntities()[0];
	}

	/** The line colour action over the test's markup bean. */
	private MrkActionModifyLineColor lineColor() {
		return new MrkActionModifyLineColor() {
			@Override
			protected MarkupBean getMarkupBean() {
				return f.bean;
			}
		};
	}

	@Test
	void lineColorChosenInTheComboChangesTheSelectedEntity() {
		// Selection mode with the box selected gives the action an entity to change.
		f.bean.setActionMode(MarkupBean.ACTION_MODE_SEL);
		f.bean.selectionSetEntity(box);
		MrkActionModifyLineColor action = lineColor();
		CComboBox combo = GUIFactory.createComboBox();
		action.addViewToContext(combo, null);
		assertEquals(17, combo.getItemCount(), "by layer and the 16 preset colors");
		action.updateData();
		assertEquals(0, combo.getSelectedIndex(), "new entities draw in the layer color");
		// Taken before the change so the test can check it adds exactly one undo step.
		int depth = f.bean.getUndoDepth();

		// Index 5 is the blue entry, the same position the menu test finds labelled Blue.
		combo.setSelectedIndex(5);
		assertEquals(Color.blue, action.getSelectedLineColor());
		assertNotSame(box, selected(), "the entity is replaced by a changed copy");
		assertEquals(Color.blue, f.bean.getMarkupEntitySpec(selected()).getColor());
		assertEquals(Color.blue, f.bean.getMarkupEntitySpec().getColor(), "and so are new entities");
		assertEquals(depth + 1, f.bean.getUndoDepth());
		f.bean.undo();
		// Undo puts back the original object, not just its colour.
		assertSame(box, selected());
		assertEquals(AutoCadColor.BYLAYER, f.bean.getMarkupEntitySpec(box).getColor());
	}

	@Test
	void inTheDialogTheChoiceWaitsForOkAndAnUnlistedWidthShowsAsCustom() {
		MrkActionModifyLineThickness action = new MrkActionModifyLineThickness() {
			@Override
			protected MarkupBean getMarkupBean() {
				return f.bean;
			}
		};
		// With immediate apply off, a combo choice only updates the action's selection until OK.
		action.setApplyImmediately(false);
		action.setItemViewPriority();
		CComboBox combo = GUIFactory.createComboBox();
		action.addViewToContext(combo, null);
		// Eleven entries; the last, index 10, is the custom entry.
		assertEquals(11, combo.getItemCount());
		MarkupEntitySpec spec = f.bean.getMarkupEntitySpec();
		spec.setLineWidthAbsolute(true);
		spec.setLineWidth(2.5);
		action.updateData();
		// A width of 2.5 matches no listed entry, so the custom entry is chosen and the width
		// kept.
		assertEquals(10, combo.getSelectedIndex());
		assertTrue(action.getCustomLineWidth());
		assertEquals(2.5, action.getSelectedLineWidth());

		combo.setSelectedIndex(3);
		// Index 3 is the 4.0 entry; the bean's spec and the entity stay as they were.
		assertEquals(4.0, action.getSelectedLineWidth());
		assertEquals(2.5, f.bean.getMarkupEntitySpec().getLineWidth(), "nothing is applied before OK");
		assertSame(box, selected());
	}

	@Test
	void inAMenuTheActionMakesASubMenuOfItsItems() {
		f.bean.setActionMode(MarkupBean.ACTION_MODE_SEL);
		f.bean.selectionSetEntity(box);
		MrkActionModifyLineColor action = lineColor();
		CMenu format = GUIFactory.createMenu();
		action.addViewToContext(format, null);
		// The sub-menu is the first component added to the format menu.
		JMenu colours = (JMenu) ((JMenu) format).getMenuComponent(0);
		assertEquals("Line Color", colours.getText());
		assertEquals(17, colours.getItemCount());
		JMenuItem blue = colours.getItem(5);
		assertEquals("Blue", blue.getText());

		blue.doClick();
		assertEquals(Color.blue, f.bean.getMarkupEntitySpec(selected()).getColor());
		action.removeViewFromContext(format);
		// Removing the view takes the sub-menu out again, leaving the menu empty.
		assertEquals(0, ((JMenu) format).getMenuComponentCount());
	}
}

/*
 * Lets the user change the line colour, fill colour and fill type of the selected markup entity,
 * or of the bean's default spec when nothing is selected, through three combo boxes. Each combo is
 * driven by its own modify action. buildDialog calls loadState, which creates the actions and
 * records the current values and undo depth, and then bindViews attaches each combo to its action.
 * Every path through buttonAction detaches the views and closes the dialog. Button 1 first reverts
 * the bean to the recorded state through applyChanges.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.mrkaction.MrkActionModifyFillType;
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;

public class EntityColorDialog extends VueBasicDialog
{
	private CComboBox          lineColorCombo = GUIFactory.createComboBox();
	private CComboBox          fillColorCombo = GUIFactory.createComboBox();
	private CComboBox          fillTypeCombo = GUIFactory.createComboBox();
	private MrkActionModifyFillColor fillColorAction;
	private MrkActionModifyFillType  fillTypeAction;
	private MrkActionModifyLineColor lineColorAction;
	/**
	 * Undo depth of the bean when the dialog was built; applyChanges undoes every step recorded
	 * above it.
	 */
	private int                       undoDepth;
	/**
	 * Values recorded by loadState before any edit, written back by applyChanges.
	 */
	private Color                     lineColor, fillColor;
	private int                       fillType;

	public EntityColorDialog(Window owner)
	{
		super(owner, "ENTCOLOR");
	}

	/**
	 * This must run before bindViews, because the three action fields are null until it assigns
	 * them. The anonymous subclasses make both colour actions load their resource strings through
	 * Resources.loadDialogStringBuffer.
	 */
	private final void loadState()
	{
		VueFrame frame = getFrame();

		fillColorAction = new MrkActionModifyFillColor()
			{
				protected StringBuffer loadResourceStringBuffer(String key)
				{
					return Resources.loadDialogStringBuffer(key);
				}
			};
		fillColorAction.setFrame(frame);

		fillTypeAction = new MrkActionModifyFillType();
		fillTypeAction.setFrame(frame);
		lineColorAction = new MrkActionModifyLineColor()
			{
				protected StringBuffer loadResourceStringBuffer(String key)
				{
					return Resources.loadDialogStringBuffer(key);
				}
			};
		lineColorAction.setFrame(frame);

		MarkupBean     bean = getPerformer().getMarkupBean();
		MarkupEntitySpec spec = null;

		undoDepth = bean.getUndoDepth();

		// The same selected-entity-or-default choice is repeated in applyChanges, so the restore
		// targets the spec that was read here, as long as the selection has not changed.
		MarkupEntity entity = bean.selectionGetEntity();

		if (entity == null)
		{
			spec = bean.getMarkupEntitySpec();
		}
		else
		{
			spec = bean.getMarkupEntitySpec(entity);
		}

		lineColor = spec.getColor();
		fillColor = spec.getFillColor();
		fillType = spec.getFillType();
	}   // END private final void loadState()

	public void buildDialog()
	{
		super.buildDialog();
		// loadState has to come before bindViews further down, which uses the actions it creates.
		loadState();

		CPanel panel = GUIFactory.createPanel();

		lineColorCombo.setMaximumRowCount(5);
		fillColorCombo.setMaximumRowCount(5);
		fillTypeCombo.setMaximumRowCount(2);

		CPanel tc = buildComboPanel("LINECOLOR", lineColorCombo);

		panel.add((Component) tc);

		tc = buildComboPanel("FILLCOLOR", fillColorCombo);

		panel.add((Component) tc);

		tc = buildComboPanel("FILLTYPE", fillTypeCombo);

		panel.add((Component) tc);
		// A 2 by 2 grid with 20-pixel gaps holds the three combo panels and leaves the fourth cell
		// empty.
		panel.setLayout(new GridLayout(2, 2, 20, 20));
		bindViews();
		addToCenter(panel);
	}

	/**
	 * Button 0 sets a true result and leaves the bean as edited. Button 1 reverts the edits and
	 * sets a false result. Any other index skips the switch, but the views are still detached and
	 * the dialog closed.
	 */
	public void buttonAction(int button)
	{
		switch (button)
		{
		case 0:
			setResult(true);

			break;

		case 1:
			applyChanges();
			setResult(false);

			break;
		}

		detachViews();
		close();
	}

	/**
	 * For each action in turn, the combo is added as a view, the data is loaded and the view is
	 * activated.
	 */
	private void bindViews()
	{
		fillColorAction.addViewToContext(fillColorCombo);
		fillColorAction.updateData();
		fillColorAction.viewActivated();
		fillTypeAction.addViewToContext(fillTypeCombo);
		fillTypeAction.updateData();
		fillTypeAction.viewActivated();
		lineColorAction.addViewToContext(lineColorCombo);
		lineColorAction.updateData();
		lineColorAction.viewActivated();
	}

	/**
	 * The null checks let this run safely even when buildDialog never created the actions.
	 */
	public void detachViews()
	{
		if (fillColorAction != null)
		{
			fillColorAction.removeViewFromContext(fillColorCombo);
		}

		if (fillTypeAction != null)
		{
			fillTypeAction.removeViewFromContext(fillTypeCombo);
		}

		if (lineColorAction != null)
		{
			lineColorAction.removeViewFromContext(lineColorCombo);
		}
	}   // END public void detachViews()

	private void applyChanges()
	{
		MarkupBean bean = getPerformer().getMarkupBean();
		MarkupEntitySpec entitySpec = null;
		MarkupEntity entity = bean.selectionGetEntity();

		if (entity == null)
		{
			entitySpec = bean.getMarkupEntitySpec();
		}
		else
		{
			entitySpec = bean.getMarkupEntitySpec(entity);
		}

		// restore the values saved when the dialog opened and undo its edits
		entitySpec.setColor(lineColor);
		entitySpec.setFillColor(fillColor);
		entitySpec.setFillType(fillType);
		bean.selectionSetSpec(entitySpec);
		// The difference is the number of steps added since the dialog opened. For example, a
		// depth of 3 at opening and 5 now undoes 2 steps.
		bean.undo(bean.getUndoDepth() - undoDepth);
	}
}   // END public class EntityColorDialog extends VueBasicDialog

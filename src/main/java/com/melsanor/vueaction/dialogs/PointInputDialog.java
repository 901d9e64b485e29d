package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Provides a dialog input for a point value.
 *
 */
public class PointInputDialog extends VueBasicDialog
{
	/** The number of columns in the input fields. */
	private static final int TEXT_COLUMNS = 15;

	CLabel headerLabel;
	CLabel xLabel, yLabel, zLabel;
	CTextField xField, yField, zField;

	PAN_CtlPoint point = null;

	/**
	 * Creates an input dialog for point creation.
	 *
	 * @param parent the parent of this dialog.
	 */
	public PointInputDialog(Window parent)
	{
		super(parent, "VPOINT", false);

		createComponents();

		center();
	}

	/**
	 * Create the components of the dialog.
	 */
	protected void createComponents()
	{
		headerLabel = buildLabel("ENTER");
		xLabel = buildLabel("X");
		yLabel = buildLabel("Y");
		zLabel = buildLabel("Z");
		xField = GUIFactory.createTextField();
		yField = GUIFactory.createTextField();
		zField = GUIFactory.createTextField();
	}

	/**
	 * Build the point creation dialog.
	 */
	@Override
	public void buildDialog()
	{
		super.buildDialog();

		xField.setColumns(TEXT_COLUMNS);
		xField.addActionListener(this);
		yField.setColumns(TEXT_COLUMNS);
		yField.addActionListener(this);
		zField.setColumns(TEXT_COLUMNS);
		zField.addActionListener(this);

		CPanel pnl = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
		pnl.setBorder(null);
		pnl.add((Component) xLabel);
		pnl.add((Component) xField);
		pnl.add((Component) yLabel);
		pnl.add((Component) yField);
		pnl.add((Component) zLabel);
		pnl.add((Component) zField);

		CPanel mainPnl = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		mainPnl.add((Component) headerLabel);
		mainPnl.add((Component) pnl);

		addToCenter(mainPnl);
	}

	/**
	 * Set the point.
	 *
	 * @param pt the point value to set on the dialog.
	 */
	public void setPoint(PAN_CtlPoint pt)
	{
		// The caret is moved to the start so the beginning of a long formatted number stays
		// visible.
		point = pt;
		xField.setText(formatDouble(pt.x));
		yField.setText(formatDouble(pt.y));
		zField.setText(formatDouble(pt.z));
		xField.setCaretPosition(0);
		yField.setCaretPosition(0);
		zField.setCaretPosition(0);
	}

	/**
	 * Get the point.
	 *
	 * @return the point in the dialog.
	 */
	public PAN_CtlPoint getPoint()
	{
		return point;
	}

	/**
	 * Handle user action.
	 *
	 * @param buttonId id of the button that has been pressed.
	 */
	@Override
	protected void buttonAction(int buttonId)
	{
		switch (buttonId)
		{
			case 0: // OK Button
				applyPoint();
				break;

			default:
				super.buttonAction(buttonId);
		}
	}

	/**
	 * Action from dialog.
	 *
	 * @param event info of the action.
	 */
	@Override
	protected void dialogAction(ActionEvent event)
	{
		// Enter in any of the three fields applies the whole point.
		Object oSource = event.getSource();
		if (oSource == xField)
			applyPoint();
		if (oSource == yField)
			applyPoint();
		if (oSource == zField)
			applyPoint();
	}

	/**
	 * Tries to parse the values from the input field.
	 * If succeeded, sets the point value, sets the appropriate result,
	 * and closes this dialog.
	 * Otherwise displays an error dialog.
	 *
	 */
	private void applyPoint()
	{
		try
		{
			// All three coordinates must parse. A failure in any one leaves point unchanged and
			// keeps the dialog open.
			point =
				new PAN_CtlPoint(
					Util.parseDouble(xField.getText()),
					Util.parseDouble(yField.getText()),
					Util.parseDouble(zField.getText()));

			setResult(true);
			close();
		}
		catch (Exception e)
		{
			showWarning(getResource("ENTERNUM"));
		}
	}
}

package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Provides a dialog input for a positive integer value.
 *
 */
public class IntegerInputDialog extends VueBasicDialog
{
	/** The number of columns in the input field. */
	private static final int TEXT_COLUMNS = 15;
	/** The key for the title of the input panel. */
	private String titleKey = null;
	/** The maximum allowed value. */
	private int maxValue = 0;

	/** The first button of the dialog. */
	CButton firstButton;
	/** The second button of the dialog. */
	CButton secondButton;
	/** The contained panel. */
	CPanel panel;
	/** the text field used for input. */
	CTextField inputField;

	/** The current value of integer. */
	int value = 0;

	/**
	 * Creates an integer input dialog.
	 *
	 * @param parent the parent of this dialog.
	 * @param id the unique string to use with lookups.
	 * @param titleKey the key used to find the resource for the
	 * 	panel title.
	 * @param maxValue The maximum allowed value.
	 */
	public IntegerInputDialog(
			Window parent,
			String id,
			String titleKey,
			int maxValue)
	{
		super(parent, id, false);

		this.titleKey = titleKey;
		this.maxValue = maxValue;

		createComponents();

		center();
	}

	/**
	 * Create the components of the dialog.
	 */
	protected void createComponents()
	{
		// The components are created in the constructor, before buildDialog, so setValue can be
		// called before the dialog is built.
		panel = GUIFactory.createPanel(new StackLayout(1));
		inputField = GUIFactory.createTextField();
	}

	/**
	 * Build the integer input dialog.
	 */
	@Override
	public void buildDialog()
	{
		super.buildDialog();

		panel.setBorder(
				GUIFactory.createTitledBorder(" " + getResource(titleKey) + " "));

		inputField.setColumns(TEXT_COLUMNS);
		inputField.setFont(new Font("SansSerif", Font.PLAIN, 12));
		inputField.addFocusListener(
				new FocusAdapter()
				{
					@Override
					public void focusGained(FocusEvent fe)
					{
						// Selecting all text on focus lets typing replace the current value.
						inputField.setCaretPosition(0);
						inputField.selectAll();
					}
				});

		// Pressing Enter in the field applies the value, the same as OK.
		inputField.addActionListener(this);
		panel.add((Component) inputField);

		addToCenter(panel);
	}

	/**
	 * Set the integer value.
	 */
	public void setValue(int newValue)
	{
		value = newValue;
		inputField.setText(new Integer(value).toString());
	}

	/**
	 * Get the integer value.
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * Handle user action.
	 *
	 * @param buttonID id of the button that has been pressed.
	 */
	@Override
	protected void buttonAction(int buttonID)
	{
		switch (buttonID)
		{
			case 0 : // Ok button
				applyValue();
				break;

			default :
				super.buttonAction(buttonID);
		}
	}

	/**
	 * Action from dialog.
	 *
	 * @param e Info of the action.
	 */
	@Override
	protected void dialogAction(ActionEvent e)
	{
		if (e.getSource() == inputField)
			applyValue();
	}

	/**
	 * Tries to extract the value from the input field.
	 * If succeeded, sets this value, sets the appropriate result,
	 * and closes this dialog.
	 * Otherwise displays an error dialog.
	 */
	private void applyValue()
	{
		// Accepted values run from 1 to maxValue. A maxValue of 0 or less means there is no upper
		// bound.
		try
		{
			// value is assigned before the range checks, so a rejected entry still changes
			// getValue.
			value = new Integer(inputField.getText()).intValue();
			if (value < 1)
			{
				showWarning("ASKPOSITIVEINTEGER");
			}
			else if (maxValue > 0 && value > maxValue)
			{
				showWarning("ENTERRANGEINT", new String[] {"1", "" + maxValue});
			}
			else
			{
				// The dialog closes only on valid input. Otherwise it stays open after the
				// warning.
				setResult(true);
				close();
			}
		}
		catch (Exception e)
		{
			showWarning("ASKINT");
		}
	}
}

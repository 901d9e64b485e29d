/*
 * A non-modal dialog that edits a transparency value between 0 and 1 through a slider and a text
 * field kept in step, and passes each accepted value to an SMActionTransparency. The slider
 * reports through stateChanged, and the text field, buttons and checkbox report through
 * dialogAction. Both paths go through setTransparency and then the action. The "apply dynamically"
 * checkbox starts from the profile entry SMView/DynamicTransparency and is written back on close.
 * It decides whether slider drags apply continuously or only once the slider is released.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.SMActionTransparency;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.EventObject;

public final class SMVueTransparencyDialog extends VueBasicDialog implements
		CChangeListener {

	private CButton helpButton;

	private CButton closeButton;

	private CSlider slider;

	private CLabel valueLabel;

	private CLabel minLabel;

	private CLabel maxLabel;

	private CTextField valueField;

	private CCheckBox dynamicCheckBox;

	SMActionTransparency action;

	private double transparency;

	public SMVueTransparencyDialog(Window parent,
			SMActionTransparency smAction) {
		super(parent, "TRANSPARENCY", null, null, true);
		initComponents();
		setAction(smAction);
		setModal(false);
		// Places the dialog at the screen position of the active view's client area; center() does
		// nothing, so this placement is kept.
		setLocation(getFrame().getActiveView().getCurrentBean().getClientArea()
				.getLocationOnScreen());
	}

	/**
	 * Left empty so the base class cannot move the dialog away from the position set in the
	 * constructor.
	 */
	public void center() {
		// no centering
	}

	protected void initComponents() {
		slider = GUIFactory.createSlider();
		// This 0 to 1 range matches the bounds checked when a value is typed into the field.
		slider.setRealRange(0, 1);
		slider.addChangeListener(this);
		minLabel = buildLabel("TRANSPARENCY_MIN");
		maxLabel = buildLabel("TRANSPARENCY_MAX");
		valueLabel = buildLabel("VALUE");
		valueField = GUIFactory.createTextField();
		dynamicCheckBox = GUIFactory.createCheckBox();
		dynamicCheckBox.setText(getResource("APPLYDYN"));
		dynamicCheckBox.setActionCommand(getResource("APPLYDYN"));
		closeButton = buildButton("CLOSE");
		closeButton.addActionListener(this);
		helpButton = buildButton("HELP");
		helpButton.addActionListener(this);
	}

	protected void buildDialog() {
		super.buildDialog();
		CPanel slider_panel = GUIFactory.createPanel(new BorderLayout());
		slider_panel.setBorder(null);
		slider_panel.add(minLabel, BorderLayout.BEFORE_LINE_BEGINS);
		slider_panel.add(maxLabel, BorderLayout.AFTER_LINE_ENDS);
		slider_panel.add(slider, BorderLayout.AFTER_LAST_LINE);
		Dimension textFieldSize = valueField.getPreferredSize();
		// Only the width is forced, to 35; the height keeps the field's own preferred size.
		textFieldSize.width = 35;
		valueField.setPreferredSize(textFieldSize);
		valueField.addActionListener(this);
		CPanel textfield_panel = GUIFactory.createPanel(new StackLayout(
				2, 5, 5, 5));
		textfield_panel.setBorder(null);
		textfield_panel.add(valueLabel);
		textfield_panel.add(valueField);
		dynamicCheckBox.addActionListener(this);
		// With no stored profile entry, dynamic application defaults to on.
		dynamicCheckBox.setSelected(getFrame().getProfile().getBoolean(
				"SMView", "DynamicTransparency", true));		
		CPanel button_panel = GUIFactory.createPanel(new StackLayout(
				2, 5, 5, 5, true));
		button_panel.setBorder(null);
		button_panel.add(closeButton);
		button_panel.add(helpButton);
		CPanel panel1 = GUIFactory.createPanel(new StackLayout(
				2, 5, 5, 5));
		panel1.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 10, 5)));
		panel1.add(slider_panel);
		panel1.add(textfield_panel);
		CPanel panel2 = GUIFactory.createPanel(new StackLayout(
				2, 5, 5, 5));
		panel2.setBorder(null);
		panel2.add(dynamicCheckBox);
		panel2.add(button_panel);	
		CPanel main_panel = GUIFactory.createPanel(new StackLayout(
				1, 5, 5, 5));
		main_panel.add(panel1);
		main_panel.add(panel2);
		addToCenter(main_panel);
	}

	/**
	 * Once the dialog is displayable, the field's text is selected and focused so that typing
	 * replaces the current value.
	 */
	public void addNotify() {
		super.addNotify();
		valueField.selectAll();
		valueField.requestFocus();
	}

	public SMActionTransparency getAction() {
		return action;
	}

	public void setAction(SMActionTransparency value) {
		action = value;
	}

	public double getTransparency() {
		return transparency;
	}

	/**
	 * The field is assigned before the slider moves, so any change event the slider raises sees a
	 * difference of zero in stateChanged and is not applied a second time.
	 */
	public void setTransparency(double value) {
		transparency = value;
		slider.setRealValue(value);
		valueField.setText(formatDouble(value, 4));
	}

	/**
	 * Every index goes to the base class; this dialog handles its own buttons in dialogAction.
	 */
	protected void buttonAction(int index) {
		switch (index) {
		default:
			super.buttonAction(index);
		}
	}

	public void close() {
		// Stores the checkbox state as "1" or "0" before the base close runs, so the next dialog
		// starts with the same choice.
		getFrame().getProfile().add(
				new WIN_INIENTRY("SMView", "DynamicTransparency", dynamicCheckBox.isSelected()?"1":"0"));
		super.close();
	}

	protected void dialogAction(final ActionEvent event) {
		Object source = event.getSource();
		if (source == valueField) {
			try {
				// A parse failure and an out-of-range value such as 1.5 both end in the same
				// catch. The user gets a warning, the text is reselected, and the stored
				// transparency stays as it was.
				double value = Util.parseDouble(valueField.getText());
				if (value < 0 || value > 1)
					throw new Exception();
				setTransparency(value);
				// The action receives the value only after it has passed the range check and has
				// been shown in the slider and field.
				getAction().setTransparency(getTransparency());
			} catch (final Exception ex) {
				showWarning(getResource("INVALIDTRANSPARENCY"));
				valueField.selectAll();
			}
		}
		if (source == closeButton) {
			close();
		}
		if (source == helpButton) {
			getFrame().help();
		}
	}

	/**
	 * Applies the slider value only when the event comes from the slider, either dynamic mode is
	 * on or the drag has ended, and the value differs from the stored one by more than 0.0001. For
	 * example, with 0.5 stored, a slider value of 0.50005 is ignored. With dynamic mode off,
	 * intermediate drag events are skipped, and the release event applies the final value.
	 */
	public void stateChanged(EventObject object) {
		slider.getValueIsAdjusting();
		final double value = slider.getRealValue();
		final double diff = getTransparency() - value;
		if (object.getSource() == slider && (dynamicCheckBox.isSelected() || !slider.getValueIsAdjusting()) && Math.abs(diff)>0.0001) {
			setTransparency(value);
			getAction().setTransparency(getTransparency());
		}
	}

}

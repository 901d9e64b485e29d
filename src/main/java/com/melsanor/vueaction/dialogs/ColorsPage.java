/*
 * Edits two colours held in a shared Configuration: the background colour and the measure colour.
 * setConfiguration must come before getPage, because getPage builds the buttons from that
 * configuration on its first call and then returns the same cached panel. The colour buttons come
 * from ColorButtonPage, which opens a picker when one is clicked and records the chosen colour per
 * button. updateProperties then reads those recorded colours back into the configuration.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

public class ColorsPage extends ColorButtonPage
{
	private CButton      backButton = null;
	private CButton      measureButton = null;
	private CLabel       label = null;
	boolean readOnly = false;
	private Configuration   configuration = null;
	private Component       page = null;
	/**
	* ColorsPage constructor
	*/
	public ColorsPage(VueBasicDialog targetDialog)
	{
		super(targetDialog);
	}
	//--------------------------------------------------------------------------
	// initButtons -
	//--------------------------------------------------------------------------
	protected void initButtons()
	{
		// Background colour index 1 is read here and written back to the same index in
		// updateProperties.
		backButton = super.createColorButton(this.configuration.getBackColorConfiguration().getColor(1));
		//measureButton
		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();
		// The measure colour is kept as a packed int, so it is wrapped in an opaque Color here and
		// unpacked with getRGB when saved.
		measureButton = super.createColorButton(new Color(ecadConfig.getMeasureColor()));

		// setReadOnly may run before the buttons exist and then only stores the flag, so the flag
		// is applied here when the buttons are created.
		backButton.setEnabled(!readOnly);
		measureButton.setEnabled(!readOnly);
	}
	//--------------------------------------------------------------------------
	// getPage -
	//--------------------------------------------------------------------------
	public Component getPage()
	{
		if (page != null)
		{
			return page;
		}

		// Buttons are created only on the first build, which reads configuration; calling getPage
		// before setConfiguration throws a NullPointerException.
		this.initButtons();

		// Labels go in column 1 and buttons in column 3 after a 10dlu gap; odd rows hold content
		// and even rows are 5dlu spacers.
		FormLayout layout = new FormLayout("pref, 10dlu, pref", "pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref");

		PanelBuilder builder = new PanelBuilder(layout);

		builder.setDefaultDialogBorder();

		CellConstraints cc = new CellConstraints();

		builder.addLabel(getResource("BACKGROUND_NOACCKEY"), cc.xy(1, 1));
		builder.add((Component) backButton, cc.xy(3, 1));

		builder.addLabel(getResource("MEASURE"), cc.xy(1, 3));
		builder.add((Component) measureButton, cc.xy(3, 3));
		page = builder.getPanel();

		return page;
	}
	//-------------------------------------------------------------------------------------
	// setReadOnly -
	//-------------------------------------------------------------------------------------
	public void setReadOnly(boolean readOnlyFlag)
	{
		this.readOnly = readOnlyFlag;
		// Before getPage has run both buttons are null, so only the stored flag changes.
		if (backButton != null)
		{
			backButton.setEnabled(!Boolean.valueOf(readOnlyFlag).booleanValue());
		}
		if ( measureButton != null)
		{
			measureButton.setEnabled(!Boolean.valueOf(readOnlyFlag).booleanValue());
		}
	}
	//--------------------------------------------------------------------------
	// setConfiguration -
	//--------------------------------------------------------------------------
	public void setConfiguration( Configuration config)
	{
		configuration = config;
	}
	//-------------------------------------------------------------------------
	// updateProperties -
	//-------------------------------------------------------------------------
	public void updateProperties()
	{
		BackgroundColorConfiguration backColorConfig = configuration.getBackColorConfiguration();
		// A button's colour is null when it was never recorded, and the configured value is then
		// left unchanged.
		Color tmpcolor = super.getButtonColor(backButton);

		if (tmpcolor != null)
		{
			backColorConfig.setColor( 1, tmpcolor );
		}

		EcadConfiguration ecadConfig = this.configuration.getEcadConfiguration();

		tmpcolor = super.getButtonColor(measureButton);
		if ( tmpcolor != null)
		{
			ecadConfig.setMeasureColor( tmpcolor.getRGB());
		}
	}
	//-------------------------------------------------------------------------
	// getName -
	//-------------------------------------------------------------------------
	public String getName()
	{
		return (getResource("COLORS"));
	}
	//-------------------------------------------------------------------------
	// getTitle -
	//-------------------------------------------------------------------------
	public String getTitle()
	{
		return (getResource("2D-COLORS"));
	}

}

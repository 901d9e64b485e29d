/*
 * A property page with one text field for the snap radius, kept in an EcadConfiguration.
 * setConfiguration loads the field, validateProperties accepts only whole numbers from 1 to 20 and
 * warns otherwise, and updateProperties writes the value back. setProperties ignores its argument,
 * so the configuration comes in only through setConfiguration; until then a default instance is
 * used.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class SnapSettingsDialog extends PropertyPageBase
{
	private final static double SCALE_FACTOR = 24000;
	
	private CTextField snapRadiusField;
	
	/**
	 * A default instance, so saveSnapRadius has a target even when setConfiguration is never
	 * called.
	 */
	private EcadConfiguration configuration = new EcadConfiguration();
	
	public SnapSettingsDialog( VueBasicDialog dialog)
	{
		super( dialog);

		// If building the layout fails, the trace is printed and the page is left partly built.
		try
		{
			initLayout();
		}
		catch ( Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void initLayout()
	{
		getPanel().setLayout( new StackLayout( 1, 0, 5, 5));

		getPanel().add( (Component) createSnapPanel());
	}
	
	private CPanel createSnapPanel()
	{
		CPanel snapPanel = GUIFactory.createPanel( new GridBagLayout());
		snapPanel.setBorder( GUIFactory.createTitledBorder( getResource( "ECAD_SNAP_SETTINGS")) );

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets.right = 10;
		constraints.anchor = GridBagConstraints.WEST;
		snapPanel.add( (Component) GUIFactory.createLabel( getResource( "ECAD_SNAP_RADIUS")), constraints);

		snapRadiusField = GUIFactory.createTextField();
		// The initial "0" is outside the accepted 1 to 20 range, so the page fails validation
		// until a configuration is loaded or a value is typed.
		snapRadiusField.setText( "0");
		snapRadiusField.setPreferredSize( new Dimension( 160,21));
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.gridx = 1;
		constraints.insets.right = 0;
		snapPanel.add( (Component) snapRadiusField, constraints);

		return snapPanel;
	}
	
	public void setSnapRadiusDisabled( boolean disabled)
	{
		this.snapRadiusField.setEnabled( !disabled);
	}

	public void saveSnapRadius()
	{
		if( configuration != null)
		{
			// new Integer throws NumberFormatException on text that is not a whole number;
			// validateProperties rejects such text before updateProperties gets here.
			configuration.setSnapRadius( new Integer( snapRadiusField.getText()));
		}
	}
	
	public EcadConfiguration getConfiguration()
	{
		return configuration;
	}

	public void setConfiguration( EcadConfiguration configuration)
	{
		this.configuration = configuration;
		// configuration must be non-null, because its radius is read straight away.
		snapRadiusField.setText( Integer.toString( configuration.getSnapRadius()));
	}

	@Override
	public void selectNotify()
	{
		
	}

	@Override
	public void updateProperties()
	{
		saveSnapRadius();
	}

	@Override
	public boolean validateProperties()
	{
		boolean badValue = false;
        try
        {
            // Integer.valueOf accepts an optional sign, but surrounding spaces make it fail.
            int snapRadius = Integer.valueOf( snapRadiusField.getText()).intValue();
            // Both bounds are inclusive: 1 and 20 pass, while 0 and 21 are rejected.
            if( snapRadius < 1 || snapRadius > 20)
                badValue = true;
        }
        catch( NumberFormatException nfe)
        {
            badValue = true;
        }

        if( badValue)
        {
        	// The bounds are passed as message arguments for the ENTERRANGEINT text.
        	String[] strings = new String[] { "1", "20"};
            showRangeWarning( "ENTERRANGEINT", strings, snapRadiusField);
            return false;
        }
		return true;
	}
	
	/**
	 * A null key shows nothing. Otherwise the field is focused and its text selected so the user
	 * can retype it.
	 */
	private void showRangeWarning( String key, Object[] args, CTextComponent focusTo)
	{
		if( key != null)
		{
			getDialog().showWarning( key, args);
			if( focusTo != null)
			{
				focusTo.requestFocus();
				focusTo.selectAll();
			}
		}
	}
	
	@Override
	public void setProperties( Object object){}
 	@Override
 	public String getTitle()
 	{
 		return getResource( "2D");
 	}
}

/*
 * Dialog around a color chooser: the caller seeds it with setColor, shows it, then reads getResult
 * and getColor. Confirming, by OK or by the chooser's own action, sets the result to true only
 * when the picked color differs from the current one, and only then replaces it.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.GUIFactory;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * The ColorChooserDialog class allows the user to select a color.
 */

public final class ColorChooserDialog extends VueBasicDialog 
{
	private Color		color;
	CColorChooser chooser	= GUIFactory.createColorChooser();

	public ColorChooserDialog( Window parent )
	{
		super( parent, "COLOR", true );
		center();
	}

	protected void buildDialog()
	{
		super.buildDialog();
		addToCenter(chooser);
	}
	 
	public Color getColor() 
    { 
    	return color; 
    }
    
    public void setColor(Color inColor) 
    { 
    	color = inColor;
		if ( color!=null )
	    	chooser.setColor( color.getRGB() ); 
    }

	protected void buttonAction(int inButtonIndex) 
	{
		switch (inButtonIndex) 
		{
			case 0: //OK
			    Color c = chooser.getColor();
			    // With no color set, equals(null) is false, so any pick counts as a change.
			    setResult( !c.equals(color) );
			    if ( getResult() )
			    	color = c;
				close();
				break;
				
			default:
				super.buttonAction(inButtonIndex);
			}
		}
	
	protected void dialogAction(ActionEvent e)
	{
		if (e.getSource() == chooser) 
		{
			Color c = chooser.getColor();
			setResult( !c.equals(color) );
			if ( getResult() )
			    color = c;
			close();
		}
	}
	
}

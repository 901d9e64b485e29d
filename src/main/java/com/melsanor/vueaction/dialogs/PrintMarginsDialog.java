/*
 * A property page that edits four print margins and their units, loaded from a PrintProperties
 * object by setProperties and written back into the same PrintMargins by updateProperties.
 * Validation first requires every field to parse, then, unless the margins carry the override flag
 * or the page is locked through the Observer callback, checks each margin against the printer's
 * printable area taken from the owning PrintPropertiesDialog. findMarginViolation records the
 * allowed range and the offending field in instance fields, and confirmMarginOverride reads them,
 * so it must run after a violation is found. Changing the units combo converts the field text and
 * keeps currentUnits in step with the selection.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;

class PrintMarginsDialog extends PropertyPageBase implements Constants, ActionListener, Observer
{
	// ---------------------------------------------------------------------------------------
	// PrintMarginsDialog instance variables
	// ---------------------------------------------------------------------------------------
	
	// properties
	private PrintMargins margins = null;
	/**
	 * Set by update(); while true, validateMargins skips both the number and range checks and
	 * every control is disabled.
	 */
	private boolean locked = false;

	private CComboBox unitsBox;
	private CLabel leftLabel;
	private CLabel topLabel;
	private CLabel rightLabel;
	private CLabel bottomLabel;
	private CTextField leftField;
	private CTextField topField;
	private CTextField rightField;
	private CTextField bottomField;
	private CButton minimumButton;
	private CLabel unitsLabel;
	private CPanel marginsPanel;

	private CCheckBox overrideCheckBox;
	
	/**
	 * Units of the values currently shown in the text fields: 1 pairs with combo index 0 (the
	 * "INCHES" entry) and 2 with index 1 ("MMS").
	 */
	int currentUnits = 1;
	
	/**
	 * Allowed range for the last offending margin, written by findMarginViolation and read by
	 * confirmMarginOverride to fill in the warning text.
	 */
	double minEdge = 0;
	double maxEdge = 0;
	
	/**
	 * Field that failed the last range check; it stays null until findMarginViolation finds a
	 * violation.
	 */
	CTextField offendingField = null;

	// ---------------------------------------------------------------------------------------
	// PrintMarginsDialog constructors
	// ---------------------------------------------------------------------------------------
	
	PrintMarginsDialog( VueBasicDialog dialog)
	{
		super( dialog);
		// Resource keys whose order fixes the combo indices that the unit mapping throughout the
		// class relies on.
		String[] strings = { "INCHES", "MMS" };
		getPanel().setLayout( new StackLayout( 2, 16, 10, 10));
		getPanel().setBorder( GUIFactory.createEmptyBorder( new Insets( 20, 20, 10, 10)));
		
		CPanel bottom = GUIFactory.createPanel( new StackLayout( 2, 32, 10, 10));
		bottom.setBorder( GUIFactory.createEmptyBorder( new Insets( 10, 10, 10, 10)));
		
		CPanel buttonsPanel = GUIFactory.createPanel( new StackLayout( 1, 0, 5, 5));
		buttonsPanel.setBorder( null);

		marginsPanel = GUIFactory.createPanel( new StackLayout( 2, 16, 20, 20));
		
		unitsBox = GUIFactory.createComboBox( getResources( strings));
		unitsBox.addActionListener( this);
		unitsBox.setEditable( false);
		
		leftLabel = getDialog().buildLabel( "LEFT");
		topLabel = getDialog().buildLabel( "TOP");
		rightLabel = getDialog().buildLabel( "RIGHT");
		bottomLabel = getDialog().buildLabel( "BOTTOM");
		leftField = GUIFactory.createTextField();
		leftField.addActionListener( this);
		leftField.setColumns( 8);
		topField = GUIFactory.createTextField();
		topField.addActionListener( this);
		topField.setColumns( 8);
		rightField = GUIFactory.createTextField();
		rightField.addActionListener( this);
		rightField.setColumns( 8);
		bottomField = GUIFactory.createTextField();
		bottomField.addActionListener( this);
		bottomField.setColumns( 8);
		
		minimumButton = getDialog().buildButton( "MINIMUM");
		minimumButton.addActionListener( this);
		unitsLabel = getDialog().buildLabel( "UNITS");
		
		overrideCheckBox = getDialog().buildCheckBox( "OVERRIDE_PRINT_MARGINS");
		overrideCheckBox.addActionListener( this);
		// margins is always null here, because the field initializer runs after super, so the box
		// starts cleared; setMargins sets its real state later.
		overrideCheckBox.setSelected( margins != null && margins.isOverridePrinterMinMargins());
		
		bottom.add( (Component) unitsLabel);
		bottom.add( (Component) unitsBox);
		
		marginsPanel.add( (Component) leftLabel);
		marginsPanel.add( (Component) leftField);
		marginsPanel.add( (Component) topLabel);
		marginsPanel.add( (Component) topField);
		marginsPanel.add( (Component) rightLabel);
		marginsPanel.add( (Component) rightField);
		marginsPanel.add( (Component) bottomLabel);
		marginsPanel.add( (Component) bottomField);
		
		buttonsPanel.add( (Component) minimumButton);
		
		getPanel().add( (Component) marginsPanel);
		getPanel().add( (Component) buttonsPanel);
		getPanel().add( (Component) bottom);
		// An empty panel takes one slot of the stack layout ahead of the check box.
		getPanel().add( (Component) GUIFactory.createPanel());
		getPanel().add( (Component) overrideCheckBox);
		
		CTitledBorder titledBorder = GUIFactory.createTitledBorder( " " + getResource( "MARGINS") + " ");
		marginsPanel.setBorder( titledBorder);
	}
	
	// ---------------------------------------------------------------------------------------
	// PropertyPageBase
	// ---------------------------------------------------------------------------------------
 
 	@Override
 	public String getTitle()
 	{
 		return getResource( "MARGINS");
 	}
 	
 	@Override
 	public void setProperties( Object object)
 	{
 		// Objects of any other type are ignored, and the previously loaded margins are kept.
 		if( object instanceof PrintProperties)
 		{
	 		PrintProperties printProperties = ( PrintProperties)object;
	 		setMargins( printProperties.getMargins());
 		}
 	}
 	
	@Override
	public boolean validateProperties()
	{
		// ensure margins are numbers
		if( !validateNumbers())
			return false;
			
		// check margins violation
		if( !validateMargins())
			return false;
			
		return true;
	}
	@Override
	public void updateProperties()
	{
		// Parse errors at this point are only reported; validateProperties is what blocks bad
		// text.
		saveMargins();
	}
	@Override
	public void selectNotify() {};

	// ---------------------------------------------------------------------------------------
	// PrintMarginsDialog methods
	// ---------------------------------------------------------------------------------------
	
	private void setMargins( PrintMargins newMargins)
	{
		// newMargins must be non-null. The fields show the stored numbers as they are, in the
		// margins' own units.
		margins = newMargins;
		bottomField.setText( getDialog().formatDouble( margins.getBottom()));
		leftField.setText( getDialog().formatDouble( margins.getLeft()));
		rightField.setText( getDialog().formatDouble( margins.getRight()));
		topField.setText( getDialog().formatDouble( margins.getTop()));
		// currentUnits is set before the combo is selected, so if selecting fires an action event,
		// the units handler sees no change and does not convert the values just loaded.
		setUnits( margins.getUnits());
		// A units value other than 1 or 2 leaves the combo selection as it was.
		switch( margins.getUnits())
		{
			case 1:
				unitsBox.setSelectedIndex( 0);
				break;

			case 2:
				unitsBox.setSelectedIndex( 1);
				break;

		}
		// focused field: 0 left, 1 top, 2 right, 3 bottom
		switch( margins.getFocusedField())
		{
			case 0:
				leftField.requestFocus();
				break;
			case 1:
				topField.requestFocus();
				break;
			case 2:
				rightField.requestFocus();
				break;
			case 3:
				bottomField.requestFocus();
				break;
		}
		overrideCheckBox.setSelected( margins.isOverridePrinterMinMargins());
	}
	
	/**
	 * If one field fails to parse, the fields parsed before it are already stored, and the units
	 * are not saved.
	 */
	void saveMargins()
	{
 		try
		{
			margins.setBottom( Util.parseDouble( bottomField.getText()));
			margins.setLeft( Util.parseDouble( leftField.getText()));
			margins.setRight( Util.parseDouble( rightField.getText()));
			margins.setTop( Util.parseDouble( topField.getText()));
	 		switch( unitsBox.getSelectedIndex())
	 		{
	 			case 0:
					margins.setUnits( 1);
					break;
					
	 			case 1:
					margins.setUnits( 2);
					break;
				
			}
		}
		catch( Exception e)
		{
			Messages.error( "Wrong type of information in print margins.", e);
		}
		
		// Uses the same field numbering as setMargins; when no field has focus, left is recorded.
		if( topField.hasFocus())
			margins.setFocusedField( 1);
		else if( rightField.hasFocus())
			margins.setFocusedField( 2);
		else if( bottomField.hasFocus())
			margins.setFocusedField( 3);
		else
			margins.setFocusedField( 0);
	}
	
	boolean validateMargins()
	{
		// Reads the override flag from margins directly, so margins must already be loaded.
		if( !margins.isOverridePrinterMinMargins())
		{
			if( !locked)
			{
				if( !validateNumbers())
					return false;
				String errorString = findMarginViolation();
				if( errorString != null)
				{
					// Unparsable fields are reported by validateNumbers above, so a violation here
					// has its range and offending field recorded.
					return confirmMarginOverride( errorString);
				}
			}
		}
		return true;
	}
	
	/**
	 * The message is errorString followed by the WARNMARGINS pattern filled with the range,
	 * formatted to two decimals. An answer of 0 refocuses the offending field and fails
	 * validation; any other answer accepts the values as entered.
	 */
	boolean confirmMarginOverride( String errorString)
	{
		DecimalFormat formatter = new DecimalFormat( "0.00");
		MessageFormat messageFormat = new MessageFormat( getResource( "WARNMARGINS"));
		Object[] errors = new Object[] {
			formatter.format( getMinEdge()),
			formatter.format( getMaxEdge())
		};
		
		int options = GUIFactory.createOptionPane().showConfirmDialog( getDialog().getPerformersGraphicsSource(),
			errorString + messageFormat.format( errors),
			getResource( "WARNING"),
			0);
		if( options == 0)
		{
			getOffendingField().requestFocus();
			return false;
		}
		
		return true;
	}
	
	public void setUnits(int units)
	{
		currentUnits = units;
	}
	
	public double getMinEdge()
	{
		return minEdge;
	}
	
	public double getMaxEdge()
	{
		return maxEdge;
	}
	
	public CTextField getOffendingField()
	{
		return offendingField;
	}

	// ---------------------------------------------------------------------------------------
	// ActionListener
	// ---------------------------------------------------------------------------------------

	@Override
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Fills the fields with the printer's smallest margins in inches. Example: paper 8.5 wide
		// with printable x 0.25 and width 8.0 gives a left margin of 0.25 and a right margin of
		// 8.5 − 8.25 = 0.25.
		if (source == minimumButton)
		{
			PrintPropertiesDialog printPropertiesDialog = ( PrintPropertiesDialog) getDialog();
			Point2D.Double paperSize = printPropertiesDialog.getPaperSize();
			Rectangle2D printableArea = printPropertiesDialog.getPrinterPrintableArea();

			clampToPage( paperSize, printableArea);

			leftField.setText( getDialog().formatDouble( printableArea.getX()));
			topField.setText( getDialog().formatDouble( printableArea.getY()));
			rightField.setText( getDialog().formatDouble( paperSize.x - printableArea.getMaxX()));
			bottomField.setText( getDialog().formatDouble( paperSize.y - printableArea.getMaxY()));
			// currentUnits is set to inches before the combo is switched, so the units handler
			// does not convert the inch values just written.
			currentUnits = 1;
			unitsBox.setSelectedIndex( 0);
			return;
		}
		else if (source == unitsBox)
		{
			int newUnits;
			if( unitsBox.getSelectedIndex() == 0)
		    {
				newUnits = 1;
		    }
			else
			{
				newUnits = 2;
			}
			
			// Reselecting the current units leaves the text untouched.
			if( newUnits == currentUnits)
			    return;
				
			try
			{
				double left = Util.parseDouble( leftField.getText());
				double top = Util.parseDouble( topField.getText());
				double right = Util.parseDouble( rightField.getText());
				double bottom = Util.parseDouble( bottomField.getText());
				left = Util.translateUnits( left, 600, currentUnits, newUnits);
				top = Util.translateUnits( top, 600, currentUnits, newUnits);
				right = Util.translateUnits( right, 600, currentUnits, newUnits);
				bottom = Util.translateUnits( bottom, 600, currentUnits, newUnits);
				leftField.setText( getDialog().formatDouble( left));
				topField.setText( getDialog().formatDouble( top));
				rightField.setText( getDialog().formatDouble( right));
				bottomField.setText( getDialog().formatDouble( bottom));
				currentUnits = newUnits;
			}
			catch( ParseException pe)
			{
				// unparsable values are left as entered
				unitsBox.setSelectedIndex( ( currentUnits == 1) ? 0 : 1);
			}
			
			unitsBox.hidePopup();
		}
		else if (source == overrideCheckBox)
		{
			// Written to margins at once rather than in updateProperties, so the next
			// validateMargins call already sees the new flag.
			margins.setOverridePrinterMinMargins( overrideCheckBox.isSelected());
		}
		else if (source == leftField || source == topField || source == rightField || source == bottomField)
		{
			// Pressing Enter in a margin field runs the same checks as page validation, including
			// the override prompt.
			if( !validateMargins())
				return;
		}
	}
	
	/**
	 * Checks the fields in the order left, top, right, bottom; only the first unparsable one is
	 * warned about and focused.
	 */
	public boolean validateNumbers()
	{
		String msg = getResource( "ENTERNUM");
		try
		{
			Util.parseDouble( leftField.getText());
		}
		catch( Exception e)
		{
			showWarningAndFocus( msg, leftField);
			return false;
		}
		try
		{
			Util.parseDouble( topField.getText());
		}
		catch( Exception e)
		{
			showWarningAndFocus( msg, topField);
			return false;
		}
		try
		{
			Util.parseDouble( rightField.getText());
		}
		catch( Exception e)
		{
			showWarningAndFocus( msg, rightField);
			return false;
		}
		try
		{
			Util.parseDouble( bottomField.getText());
		}
		catch( Exception e)
		{
			showWarningAndFocus( msg, bottomField);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns MARGINOVER for the first margin outside the printable area, ENTERNUM if a field does
	 * not parse (the range and offending field are then not updated), or null when all fit. The
	 * area is scaled into the units selected in the combo, not currentUnits.
	 */
	public String findMarginViolation()
	{
		String inputError = getResource( "ENTERNUM");
		String errorString = getResource( "MARGINOVER");

		int newUnits = ( unitsBox.getSelectedIndex() == 0) ? 1 : 2;
		// The printable area and paper size are treated as inches, so millimetres need a factor of
		// 25.4.
		float adjust = newUnits == 1 ? 1.0f : 25.4f;
		PrintPropertiesDialog propertiesDialog = ( PrintPropertiesDialog) getDialog();
		Point2D.Double pageSize = propertiesDialog.getPaperSize();
		Rectangle2D printable = propertiesDialog.getPrinterPrintableArea();
		clampToPage( pageSize, printable);
		
		double minX = adjust * printable.getX();
		double maxX = adjust * printable.getMaxX();
		double minY = adjust * printable.getY();
		double maxY = adjust * printable.getMaxY();
		
		try
		{
			double left = Util.parseDouble( leftField.getText());
			// Left and top are compared directly as edge positions, with 0.001 of slack. Example:
			// printable x 0.25 and width 8.0 give a range of 0.25 to 8.25, so a left margin of 0.1
			// fails by 0.15.
			if(( left - maxX > 0.001) || ( minX - left > 0.001))
			{
				minEdge = minX;
				maxEdge = maxX;
				offendingField = leftField;
				return errorString;
			}
			double top = Util.parseDouble( topField.getText());
			if(( top - maxY > 0.001) || ( minY - top > 0.001))
			{
				minEdge = minY;
				maxEdge = maxY;
				offendingField = topField;
				return errorString;
			}
			// Right and bottom are turned into edge positions before comparing. pageSize is
			// scaled by adjust like the printable area.
			double right = adjust * pageSize.x - Util.parseDouble( rightField.getText());
			// Example: on 8.5-wide paper, a right margin of 0.2 puts the edge at 8.3, beyond the
			// maximum of 8.25, so it is flagged.
			if(( right - maxX > 0.001) || ( minX - right > 0.001))
			{
				minEdge = minX;
				maxEdge = maxX;
				offendingField = rightField;
				return errorString;
			}
			double bottom = adjust * pageSize.y - Util.parseDouble( bottomField.getText());
			if(( bottom - maxY > 0.001) || ( minY - bottom > 0.001))
			{
				minEdge = minY;
				maxEdge = maxY;
				offendingField = bottomField;
				return errorString;
			}
		}
		catch( Exception e)
		{
			return inputError;
		}
		
		return null;
	}

	// ---------------------------------------------------------------------------------------
	// Observer
	// ---------------------------------------------------------------------------------------

	@Override
	public void update( Observable observable, Object object)
	{
		// Only Boolean arguments are handled; true locks the page and false unlocks it.
		if( object instanceof Boolean)
		{
			locked = ((Boolean)object).booleanValue() ;
		
			boolean enabled = locked ? false : true;
			unitsBox.setEnabled( enabled);
			leftField.setEnabled( enabled);
			topField.setEnabled( enabled);
			rightField.setEnabled( enabled);
			bottomField.setEnabled( enabled);
			minimumButton.setEnabled( enabled);
			overrideCheckBox.setEnabled( enabled);
		}
	}
	
	/**
	 * Widens the printable area to the full paper width or height when it is already within 1 mm
	 * of it, keeping its origin. Example: paper width 8.5 and printable width 8.47 differ by 0.03,
	 * which is under 0.0394, so the width becomes 8.5.
	 */
	private void clampToPage( Point2D.Double paperSize, Rectangle2D printableArea)
	{
		double newWidth = printableArea.getWidth();
		// one millimetre, in inches
		if( paperSize.x - newWidth < 0.03937007874015748)
			newWidth = paperSize.x;
		double newHeight = printableArea.getHeight();
		if( paperSize.y - newHeight < 0.03937007874015748)
			newHeight = paperSize.y;
		printableArea.setRect( printableArea.getX(), printableArea.getY(), newWidth, newHeight);
	}
}

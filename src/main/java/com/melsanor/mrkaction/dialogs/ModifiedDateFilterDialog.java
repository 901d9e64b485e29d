/*
 * Provides a property page for filtering markups by modification date. A combo box picks a range
 * kind (anytime, before, after, equals, between), and up to two date text fields, each with a
 * calendar button, supply the dates. Choosing a range enables only the fields it uses, and the
 * calendar popups write the picked date back into their field as text. setProperties loads the
 * range and dates from the filter properties, validateProperties checks the text, and
 * updateProperties writes the range index and both texts back, so setProperties must run before
 * updateProperties. The chosen range index is kept in a static field shared by all instances.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.PropertyPageBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.EventObject;

class ModifiedDateFilterDialog extends PropertyPageBase
	implements ActionListener
{
	private static final int DATE_FIELD_COLUMNS = 11;
	private String title = null;
	private MrkFilterProperties properties = null;
	private CComboBox rangeCombo;
	/**
	 * Resource keys, replaced in place by their text in the constructor; their order 0..4 is the
	 * range index used throughout.
	 */
	private String[] rangeOptions = 
	{ "ANYTIME", "BEFORE", "AFTER",
		"DATE_EQUALS", "BETWEEN" };
	/**
	 * Static, so a new page opens on the range last loaded by setProperties.
	 */
	private static int lastRangeIndex = 0;
	private CTextField date1Field;
	private CButton date1Button;
	private CLabel andLabel;
	private CTextField date2Field;
	private CButton date2Button;
	private CDateChooser date1Chooser;
	private CDateChooser date2Chooser;

	ModifiedDateFilterDialog(FilterEntitiesDialog parent, String title)
	{
		super(parent);
		this.title = title;
		
		for (int i = 0; i < rangeOptions.length; i++)
		{
			rangeOptions[i] = getResource(rangeOptions[i]);
		}

		rangeCombo = GUIFactory.createComboBox(rangeOptions);
		rangeCombo.addActionListener(this);

		// Both fields hold a date string from the start, before any range is chosen.
		String today = MrkFilterProperties.getTodaysDateString();

		date1Field = GUIFactory.createTextField();
		date1Field.setText(today);
		date1Field.setColumns(DATE_FIELD_COLUMNS);
		date1Field.setEnabled(false);

		date1Button = GUIFactory.createButton();
		date1Button.setIcon(parent.loadTabIcon("CALENDAR_BUTTON"));
		date1Button.setPreferredSize(new Dimension(16, 16));
		date1Button.setEnabled(false);
		date1Chooser = GUIFactory.createDateChooser((Component)getPanel());
		date1Chooser.setBorder(GUIFactory.createBevelBorder(0));

		date1Chooser.setChangeListener(new CChangeListener()
		{
			public void stateChanged(EventObject e)
			{
				date1Field.setText(MrkFilterProperties.convertDateToString(
					date1Chooser.getDate()));
			}
		});
		
		date1Button.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Ignores clicks while the range does not use this field; the chooser opens on the
				// field's current text.
				if (date1Button.isEnabled())
				{
					date1Chooser.setDate(MrkFilterProperties.convertStringToDate(
						date1Field.getText()));
					date1Chooser.showPopup(date1Button.getBounds().x, date1Button.getBounds().y);
				}
			}
		});

		date2Field = GUIFactory.createTextField();
		date2Field.setText(today);
		date2Field.setColumns(DATE_FIELD_COLUMNS);
		date2Field.setEnabled(false);

		date2Button = GUIFactory.createButton();
		date2Button.setIcon(parent.loadTabIcon("CALENDAR_BUTTON"));
		date2Button.setPreferredSize(new Dimension(16, 16));
		date2Button.setEnabled(false);
		date2Chooser = GUIFactory.createDateChooser((Component)getPanel());
		date2Chooser.setBorder(GUIFactory.createBevelBorder(0));

		date2Chooser.setChangeListener(new CChangeListener()
		{
			public void stateChanged(EventObject e)
			{
				date2Field.setText(MrkFilterProperties.convertDateToString(
					date2Chooser.getDate()));
			}
		});
		
		date2Button.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (date2Button.isEnabled())
				{
					date2Chooser.setDate(MrkFilterProperties.convertStringToDate(
						date2Field.getText()));
					date2Chooser.showPopup(date2Button.getBounds().x, date2Button.getBounds().y);
				}
			}
		});

		CPanel panel1 = GUIFactory.createPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		// Build the panel
		
		c.anchor = GridBagConstraints.NORTHWEST;
		// One constraints object is reused for every cell, so insets and anchor set for one cell
		// carry over unless reset, as is done around the date fields and the label.
		c.insets.top = 16;
		c.insets.left = 0;
		c.insets.right = 12;
		c.insets.bottom = 0;
		
		setGridCell(c, 0, 0);
		panel1.add((Component)rangeCombo, c);
		
		setGridCell(c, 1, 0);
		c.insets.right = 0;
		panel1.add((Component)date1Field, c);
		
		c.insets.right = 12;
		setGridCell(c, 2, 0);		
		panel1.add((Component)date1Button, c);

		andLabel = GUIFactory.createLabel(getResource("AND"));
		setGridCell(c, 0, 1);
		// The label sits at the bottom right of its cell, and the anchor is restored right after
		// for the cells that follow.
		c.anchor = GridBagConstraints.SOUTHEAST;
		
		panel1.add((Component)andLabel, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		
		setGridCell(c, 1, 1);
		c.insets.right = 0;
		panel1.add((Component)date2Field, c);
		
		c.insets.right = 12;
		setGridCell(c, 2, 1);
		panel1.add((Component)date2Button, c);
		
		getPanel().setBorder(
			GUIFactory.createEmptyBorder(new Insets(20, 20, 20, 20)));
		CLabel topLabel = GUIFactory.createLabel(
			getResource("MARKUP_FILTER_SHOW_MODIFIED"));

		getPanel().setLayout(new BorderLayout());
		getPanel().add((Component)topLabel, BorderLayout.PAGE_START);
		getPanel().add((Component)panel1, BorderLayout.CENTER);

		// The large bottom inset keeps the rows at the top of the centre area.
		panel1.setBorder(
			GUIFactory.createEmptyBorder(new Insets(0, 0, 150, 0)));
		// The fields start disabled above, which matches index 0; setProperties calls
		// refreshEnabledStates to match them to the loaded range.
		rangeCombo.setSelectedIndex(lastRangeIndex);
	}
	
	private void setGridCell(GridBagConstraints c, int x, int y)
	{
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = 1;
		c.gridheight = 1;
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == rangeCombo)
			refreshEnabledStates();
	}

	private void refreshEnabledStates()
	{
		boolean enabled1 = false;
		boolean enabled2 = false;

		// Indices 1 to 3 use one date, index 4 uses both, and 0 or any other value uses none.
		switch (rangeCombo.getSelectedIndex())
		{
		case 1:	// before
		case 2:	// after
		case 3:	// same (equals)
			enabled1 = true;
			break;
		case 4: // between
			enabled1 = true;
			enabled2 = true;
			break;
		case 0: // [anytime - default]
		default:
			break;
		}

		setDate1Enabled(enabled1);
		setDate2Enabled(enabled2);
	}

	private void setDate1Enabled(boolean enable)
	{
		date1Field.setEnabled(enable);
		date1Button.setEnabled(enable);
	}

	private void setDate2Enabled(boolean enable)
	{
		andLabel.setEnabled(enable);
		date2Field.setEnabled(enable);
		date2Button.setEnabled(enable);
	}
	
	public String getTitle()
	{
		return title;
	}

	public void setProperties(Object object)
	{
		if (object instanceof MrkFilterProperties)
		{
			properties = (MrkFilterProperties)object;

			int index = properties.getModifiedRangeTypeToShow();

			// An unknown range index is treated as anytime and reset to 0, leaving both fields
			// untouched; for before, after and equals, only the first field is loaded.
			switch (index)
			{
			case 1: // before
			case 2: // after
			case 3: // same as
				setFieldText(date1Field, properties.getModifiedDate1ToShow());
				break;

			case 4: // between
				setFieldText(date1Field, properties.getModifiedDate1ToShow());
				setFieldText(date2Field, properties.getModifiedDate2ToShow());
				break;

			case 0: // anytime (default)
			default:
				index = 0;
				break;
			}
			
			lastRangeIndex = index;
			rangeCombo.setSelectedIndex(lastRangeIndex);
			refreshEnabledStates();
		}
	}

	private void setFieldText(CTextField field, String value)
	{
		field.setText(value);
	}

	public boolean validateProperties()
	{
		boolean rc = false;
		
		// Both fields are checked whatever the range, including a disabled one; for the between
		// range (index 4) the second date may not fall before the first, so equal dates pass.
		if (checkDateField(date1Field) && checkDateField(date2Field))
		{
			if (rangeCombo.getSelectedIndex() != 4)
				rc = true;
			else if (checkDateRange(date1Field, date2Field))
				rc = true;
		}

		return rc;
	}

	private boolean checkDateField(CTextField dateField)
	{
		// Shows the warning and moves focus to the bad field; validateProperties stops at the
		// first failure because && short-circuits.
		if (!MrkFilterProperties.validDate(dateField.getText()))
		{
			showWarningAndFocus(getResource("MARKUP_FILTER_INVALID_DATE"),
				dateField);
			return false;
		} else
			return true;
	}

	private boolean checkDateRange(CTextField dateField1, CTextField dateField2)
	{
		Date date1 = MrkFilterProperties.convertStringToDate(
			dateField1.getText());
		Date date2 = MrkFilterProperties.convertStringToDate(
			dateField2.getText());

		if (date2.before(date1))
		{
			showWarningAndFocus(getResource("MARKUP_FILTER_INVALID_BETWEEN_DATES"),
				dateField2);
			return false;
		} else
			return true;
	}
	
	public void selectNotify()
	{
	}
	
	public void updateProperties()
	{
		// Both texts are passed whatever the range, so the properties receive the second field
		// even when it is disabled.
		properties.setModifiedDatesToShow(rangeCombo.getSelectedIndex(),
			date1Field.getText(), date2Field.getText());
	}
}

package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_Format;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.text.ParseException;

/**
 * Dialog for raster conversion options of one format. Its fields start from the stored profile
 * values, and on the first button they are written back to the profile.
 */
public class RasterConvertDialog extends VueBasicDialog
{
	private CComboBox subFormatCombo;
	private CComboBox colorDepthCombo;
	private CTextField widthField;
	private CTextField heightField;

	private String autoLabel = getResource("AUTO");

	/**
	 * The format to operate on.
	 */
	private PAN_Format format = null;
	/**
	 * The options for the format, in case part are not editable
	 * (width and height are an example)
	 */
	private RasterConvertOptions options = null;

	/**
	 * Creates a new <code>RasterConvertDialog</code> for the specified
	 * format.
	 *
	 * @param parent the parent window.
	 * @param format the format to build the dialog for.
	 */
	public RasterConvertDialog(Window parent, PAN_Format format)
	{
		super(parent, "TIFF_CONVERT");
		this.format = format;
	}

	/**
	 * Builds the base dialog, then creates the options panel
	 * and fills it.
	 */
	@Override
	protected void buildDialog()
	{
		super.buildDialog();
		buildOptionsPanel();
		// Must run after buildOptionsPanel, because it fills combos and fields created there.
		populateFormats();
	}

	/**
	 * Creates the options panel.
	 *
	 * @see #populateFormats
	 * @see #buildDialog
	 */
	protected void buildOptionsPanel()
	{
		CPanel panel = GUIFactory.createPanel();
		Dimension dim = new Dimension(120,20);

		CLabel subFormatLabel = buildLabel("SUBFORMAT");
		subFormatCombo = GUIFactory.createComboBox();
		// Changing the subformat fires dialogAction, which rebuilds the color depth list for the
		// new subformat.
		subFormatCombo.addActionListener(this);

		CLabel colorDepthLabel = buildLabel("COLORDEPTH");
		colorDepthCombo = GUIFactory.createComboBox();

		CLabel sizeLabel = buildLabel("SIZE_IN_PIXEL");
		CLabel xLabel = buildLabel("X_LABEL");
		CLabel yLabel = buildLabel("Y_LABEL");

		widthField = GUIFactory.createTextField();
		heightField = GUIFactory.createTextField();

		widthField.setPreferredSize(dim);
		heightField.setPreferredSize(dim);

		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.insets.bottom = 5;
		c.insets.left = 0;
		c.insets.top = 5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 2;

		panel.add((Component) subFormatLabel, c);
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets.left = 20;

		panel.add((Component) subFormatCombo, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.insets.left = 0;
		panel.add((Component) colorDepthLabel, c);
		c.gridx = 2;
		c.gridwidth = 1;
		c.insets.left = 20;
		panel.add((Component) colorDepthCombo, c);
		c.gridx = 0;
		c.gridy = 2;
		c.insets.left = 0;
		panel.add((Component) sizeLabel, c);
		c.insets.left = 20;
		c.gridx = 1;
		panel.add((Component) xLabel, c);
		c.gridx = 2;
		panel.add((Component) widthField, c);
		c.gridy = 3;
		c.gridx = 1;
		c.insets.bottom = 10;
		panel.add((Component) yLabel, c);
		c.gridx = 2;
		panel.add((Component) heightField, c);
		addToCenter(panel);
	}

	/**
	 * Populates the format combo with the list of subformats,
	 * selects the one from the current options, sets the colordepth
	 * combo and updates the size field (width and height).
	 *
	 * @see #selectSubFormat
	 * @see #updateColorDepths
	 * @see #updateSizeFields
	 */
	private void populateFormats()
	{
		PAN_Format[] formats = format.getSubFormats();

		for (int i = 0; i < formats.length; i++)
		{
			subFormatCombo.addItem(formats[i].getName());
		}
		// Selection must come before updateColorDepths, which reads the selected subformat index
		// to pick the depth list.
		selectSubFormat();
		updateColorDepths();
		updateSizeFields();
	}

	/**
	 * Selects the subformat identified by the subFormatID in the
	 * current options, if it is in range.
	 *
	 * @see #saveOptions
	 */
	private void selectSubFormat()
	{
		int subFormatID = getOptions().getSubFormatID();
		// A stored ID outside the current combo range, such as one saved for a format with more
		// subformats, is ignored and the combo keeps its default selection.
		if (subFormatID < 0 || subFormatID >= subFormatCombo.getItemCount())
		{
			return;
		}
		else
		{
			subFormatCombo.setSelectedIndex(subFormatID);
		}
	}

	/**
	 * Updates the color depth combo with the depths of the selected
	 * subformat followed by the automatic entry, keeping the previous
	 * selection (or the one from the options) when it is still available.
	 *
	 * @see #getOptions
	 */
	private void updateColorDepths()
	{
		String depthText = null;

		// On a rebuild the user's current choice is kept. On the first fill, with an empty combo,
		// the stored option is used instead, and -1 there means the automatic entry.
		int prevItemCount = colorDepthCombo.getItemCount();
		if (prevItemCount > 0)
		{
			int index = colorDepthCombo.getSelectedIndex();
			depthText = (String) colorDepthCombo.getItemAt(index);
		}
		else
		{
			if (getOptions().getColorDepth() == -1)
				depthText = autoLabel;
			else
				depthText = getOptions().getColorDepth() + "";
		}

		colorDepthCombo.removeAllItems();
		// This assumes a subformat is selected. An empty subformat list gives -1 here and fails on
		// the array access.
		int formatIndex = subFormatCombo.getSelectedIndex();
		int depths[] = format.getSubFormats()[formatIndex].getColorDepth();

		int index = -1;
		for (int i = 0; i < depths.length; i++)
		{
			String item = depths[i] + "";
			if (index == -1 && depthText != null && item.equals(depthText))
			{
				index = i;
			}
			colorDepthCombo.addItem(item);
		}

		// The automatic entry is appended after the numeric depths, so its index equals
		// depths.length. For example, depths {1, 8, 24} put the automatic entry at index 3.
		if (index == -1 && depthText != null && depthText.equals(autoLabel))
			index = depths.length;
		colorDepthCombo.addItem(autoLabel);

		// If the previous depth is not offered by the new subformat, no explicit selection is
		// made.
		if (index != -1)
		{
			colorDepthCombo.setSelectedIndex(index);
		}
	}

	/**
	 * Updates the size field (width and height) from the options.
	 *
	 * @see #getOptions
	 * @see #formatDouble
	 */
	private void updateSizeFields()
	{
		PAN_Format theFormat = format;

		int width = theFormat.getFixedWidth();
		// A positive fixed size overrides the stored option, and the field is locked so the user
		// cannot change it.
		if (width > 0)
		{
			widthField.setText(formatDouble(width));
			widthField.setEnabled(false);
		}
		else
		{
			widthField.setText(formatDouble(getOptions().getWidth()));
		}

		int height = theFormat.getFixedHeight();
		if (height > 0)
		{
			heightField.setText(formatDouble(height));
			heightField.setEnabled(false);
		}
		else
		{
			heightField.setText(formatDouble(getOptions().getHeight()));
		}
	}

	/**
	 * Retrieves the raster conversion options for the current format.
	 *
	 * @return the conversion options.
	 */
	public RasterConvertOptions getOptions()
	{
		// The options are created lazily and loaded from the profile once. Later calls return the
		// same object, including any edits from saveOptions.
		if (options == null)
		{
			options = new RasterConvertOptions();

			// Load the previously used values:
			Profile prof = getPerformer().getProfile();
			ConvertDialog.loadRasterOptions(options, prof);
		}
		return options;
	}

	/**
	 * Handles the button actions. If the first button is pressed
	 * it saves the options, then calls the super method
	 * to do the rest.
	 *
	 * @param id the action id (button id).
	 * @see #saveOptions
	 */
	@Override
	protected void buttonAction(int id)
	{
		switch (id)
		{
			// Only the first button (OK) persists the options. Every button still goes to the
			// superclass for its default handling.
			case 0 :
			{
				saveOptions();
				break;
			}
		}
		super.buttonAction(id);
	}

	/**
	 * Saves the options selected in this dialog into
	 * an options objects, then stores it to the profile.
	 *
	 * @see #getOptions
	 */
	private void saveOptions()
	{
		RasterConvertOptions theOptions = getOptions();

		theOptions.setFormat(format.getModule());

		int subFormatID = subFormatCombo.getSelectedIndex();
		theOptions.setSubFormatID(subFormatID);

		// Set the color depth
		int colorDepth = -1;
		String text = (String) colorDepthCombo.getCSelectedItem();
		// The automatic entry is stored as -1, and so is any text that fails to parse.
		if (!text.equalsIgnoreCase(autoLabel))
		{
			try
			{
				colorDepth = Integer.parseInt(text);
			}
			catch (NumberFormatException nfe)
			{
				Messages.debugMsg("Error parsing color depth.", nfe);
			}
		}
		theOptions.setColorDepth(colorDepth);

		// Set the height and width
		PAN_Format theFormat = format;
		int fixedWidth = theFormat.getFixedWidth();
		int fixedHeight = theFormat.getFixedHeight();
		// A size is read back only when the format has no fixed size, i.e. exactly 0. On a parse
		// error the old stored value is left unchanged.
		if (fixedWidth == 0)
		{
			try
			{
				theOptions.setWidth(Util.parseDouble(widthField.getText()));
			}
			catch (ParseException pe)
			{
				Messages.debugMsg("Error parsing width", pe);
			}
		}
		if (fixedHeight == 0)
		{
			try
			{
				theOptions.setHeight(Util.parseDouble(heightField.getText()));
			}
			catch (ParseException pe)
			{
				Messages.debugMsg("Error parsing height", pe);
			}
		}

		// Save in the profile
		ConvertDialog.saveRasterOptions(theOptions,
			getPerformer().getProfile());
	}

	/**
	 * Handles the selection on the format combo, and
	 * changes the color depth combo contents with
	 * <CODE>updateColorDepths</code>
	 *
	 * @param event the action event.
	 * @see #updateColorDepths
	 */
	@Override
	protected void dialogAction(ActionEvent event)
	{
		if (event.getSource() == subFormatCombo)
			updateColorDepths();
	}
}

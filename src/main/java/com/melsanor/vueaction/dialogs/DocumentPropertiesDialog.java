/*
 * Builds the general tab of a document properties dialog from the stored file info, extending the
 * shared properties dialog base. buildDialog lays out the name, size, date, type and description
 * rows, adds the DMS and native-properties tabs when they apply, and then fills in values from
 * m_fileInfo. After those values it appends the type-specific rows and the page count. setFileInfo
 * only stores the info, so it has to be called before buildDialog for any values or extra rows to
 * appear.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Date;

/** Class creating the document properties dialog. This dialog shows details
 *  for the current document.
 * <P>
 * @see com.melsanor.dialogs.VueBasicDialog
 */
public class DocumentPropertiesDialog extends FilePropertiesDialog
{

	/**
	 * Value rows are left null until an add...Row method first needs them, so a row missing for
	 * this file type never reaches the panel.
	 */
	CLabel pageLabel = null;
	CLabel pageValueLabel = null;
	final int labelGap = 28;
	int defaultGap = 15;

	CLabel dimsLabel = null;
    CLabel dimsValueLabel = null;
	CLabel colorDepthLabel = null;
	CLabel colorDepthValueLabel = null;
	CLabel resolutionLabel = null;
	CLabel resolutionValueLabel = null;

	public DocumentPropertiesDialog(Window p_parent)
	{
		super(p_parent);

		initComponents();
		center();
	}

	/** Component initialization. Calls the super class to create objects
	 * needed by multiple file properties windows.
	 */
	@Override
	protected void initComponents()
	{
		super.initComponents();
	}

	/** Component building method for adding the components to the main panel
	 */
	@Override
	public void buildDialog()
	{
		super.buildDialog();

		// Components are added in label/value pairs, so the add order below sets the row order.
		mainPanel.setLayout(new StackLayout(2, 16, 20, 20));
		mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

		mainPanel.add((Component) fileNameLabel);
		mainPanel.add((Component) docNameField);

		mainPanel.add((Component) sizeLabel);
		mainPanel.add((Component) sizeValueLabel);

		mainPanel.add((Component) dateLabel);
		mainPanel.add((Component) dateValueLabel);

		typeLabel.setText(getResource("FTYPE"));
		mainPanel.add((Component) typeLabel);

		mainPanel.add((Component) descriptionField);

		if(isDmsEnabled())
		{
			tabbedPane.add((Component) dmsPanel);
			// Index 1 is used because the base buildDialog already put mainPanel at index 0.
			tabbedPane.setTitleAt(1, getResource("DMS"));
			this.populateProperties();
		}

        // adds custom properties panel
        if(m_fileInfo != null && m_fileInfo.getCustomProperties() != null)
        {
            CPanel panel = createCustomPropertiesPanel(m_fileInfo);
            tabbedPane.add((Component) panel);
            // The native-properties tab follows the DMS tab when one exists, so its index is 2
            // with DMS and 1 without.
            tabbedPane.setTitleAt(isDmsEnabled()?2:1, getResource("NATIVE_PROPERTIES"));
        }


		if(m_fileInfo != null)
		{
			String docName = m_fileInfo.getDocName();
			// A null or empty document name falls back to the file name, so the field is never
			// left blank when a file name is known.
			if(docName == null || docName.length() == 0)
			{
				docName = m_fileInfo.getFileName();
			}

			docNameField.setText(docName);
			sizeValueLabel.setText(
				new Integer(m_fileInfo.getFileSize()).toString() + " " + getResource("BYTES"));
			// The stored date is multiplied by 1000 to get milliseconds. The long literal keeps
			// the product from overflowing int, for example 1,000,000,000 becomes
			// 1,000,000,000,000.
			Date fileDate = new Date(m_fileInfo.getDate() * 1000L);
			dateValueLabel.setText(
				DateFormat.getDateInstance(DateFormat.FULL).format(fileDate));
			descriptionField.setText(m_fileInfo.getDescription());

			addTypeDetails();

			addPageCountRow();
            if(m_fileInfo.isFromMetafile())
            {
	            CLabel cLabel = GUIFactory.createLabel(getResource("LOADED_FROM_METAFILE"));
    	        mainPanel.add((Component) cLabel);            
            }
        }
	}

	/** Whether the note about a metafile origin is shown on the general tab
	 */
	protected boolean isMetafileNoteShown()
	{
		return false;
	}

	@Override
	public void setFileInfo(PAN_CtlFileInfo p_fileInfo)
	{
		// Nothing on screen is updated here; values appear only when buildDialog runs afterwards.
		m_fileInfo = p_fileInfo;
	}

	private void addTypeDetails()
	{
		int fileType = m_fileInfo.getType();

		// Type 1 gets dimension, colour-depth and resolution rows, types 3 and 4 get dimensions
		// only, and any other type gets no extra rows.
		if(fileType == 1)
		{
			// size, colour and resolution info

			addDimensionsRow();

			addColorDepthRow();

			addResolutionRow();
		}
		else if(fileType == 3
				|| fileType == 4)
		{
			addDimensionsRow();
		}
	}

	/** Sets the dimensions row on the properties list
	 */
	private void addDimensionsRow()
	{
		// The null check creates and adds the label pair only once, so a repeat call changes the
		// text instead of adding a duplicate row.
		if(dimsLabel == null)
		{
			dimsLabel = buildLabel("DIMS");
			mainPanel.add((Component) dimsLabel);

			dimsValueLabel = GUIFactory.createLabel();
			mainPanel.add((Component) dimsValueLabel);
		}
		switch(m_fileInfo.getType())
		{
		case 1:
			// The width is the rounded span of the coordinates, max minus min. For example, min.x
			// 0 and max.x 639.6 give 640.
			this.dimsValueLabel.setText(
				Long.toString(Math.round(m_fileInfo.getCoordinates().max.x
							- m_fileInfo.getCoordinates().min.x))
				+ " x " + Long.toString(Math.round(m_fileInfo.getCoordinates().max.y
							 - m_fileInfo.getCoordinates().min.y))
				+ " " + getResource("PIXELS"));
			break;
		case 3:
			// Height is reported first as records and width second as fields. For example, height
			// 120 and width 8 read "120 RECORDS, 8 FIELDS" in resource text.
			this.dimsValueLabel.setText(Long.toString(Math.round(m_fileInfo.getDimensions().getHeight()))
				+ " " + getResource("RECORDS") + ", "
				+ Long.toString(Math.round(m_fileInfo.getDimensions().getWidth()))
				+ " " + getResource("FIELDS"));
			break;
		case 4:
			this.dimsValueLabel.setText(Long.toString(Math.round(m_fileInfo.getDimensions().getHeight()))
				+ " " + getResource("ROWS") + " x "
				+ Long.toString(Math.round(m_fileInfo.getDimensions().getWidth()))
				+ " " + getResource("COLUMNS"));
			break;
		}
	}

	/** Sets the color depth row on the properties list
	 */
	private void addColorDepthRow()
	{
		if(colorDepthLabel == null)
		{
			colorDepthLabel = buildLabel("NUMOFCOL");
			mainPanel.add((Component) colorDepthLabel);

			colorDepthValueLabel = GUIFactory.createLabel();
			mainPanel.add((Component) colorDepthValueLabel);
		}

		short colorDepth = m_fileInfo.getColorDepth();

		// Non-zero depths up to 8 are labelled in bits, while 0 and anything above 8 use the
		// true-colour suffix. For example, 8 gives "8 BITS" and 24 gives "24 TRUECOL".
		if(colorDepth != 0 && colorDepth <= 8)
		{
			colorDepthValueLabel.setText(Short.toString(colorDepth)
				+ " " + getResource("BITS"));
		}
		else
		{
			colorDepthValueLabel.setText(Short.toString(colorDepth)
				+ " " + getResource("TRUECOL"));
		}
	}

	/** Sets the resolution row on the properties list
	 */
	private void addResolutionRow()
	{
		double dpiX = m_fileInfo.getInsertion().dpi.x;

		double dpiY = m_fileInfo.getInsertion().dpi.y;

		// A DPI of 0 or 1 on either axis makes the method return early, so the resolution row is
		// never created or shown.
		if(dpiX == 0 || dpiX == 1 || dpiY == 0 || dpiY == 1)
		{
			return;
		}

		if(resolutionLabel == null)
		{
			resolutionLabel = buildLabel("RES");
			mainPanel.add((Component) resolutionLabel);
			resolutionValueLabel = GUIFactory.createLabel();
			mainPanel.add((Component) resolutionValueLabel);
		}

		resolutionValueLabel.setText(
			Long.toString(Math.round(dpiX)) + " x "
			+ Long.toString(Math.round(dpiY)) + " " + getResource("DPI"));
	}

	/** Sets the page number row on the properties list
	 */
	private void addPageCountRow()
	{
		if(pageLabel == null)
		{
			pageLabel = buildLabel("PGNUM");
			mainPanel.add((Component) pageLabel);

			pageValueLabel = GUIFactory.createLabel();
			mainPanel.add((Component) pageValueLabel);
		}

		int pgNum = m_fileInfo.getPagesNumber();

		// A page count of zero or less shows the multipage text instead of a number.
		if(pgNum > 0)
		{
			pageValueLabel.setText("" + Math.max(1, pgNum));
		}
		else
		{
			pageValueLabel.setText(getResource("MULTIPAGE"));
		}
	}
}

/*
 * Presents the general viewing options as a property page: seven CAD toggles, a two-way raster
 * choice, a look-ahead toggle, and buttons for base font and background colour. setConfiguration
 * copies a Configuration's values into the controls and keeps a reference to that object.
 * saveToConfiguration, which updateProperties also calls, writes the control states back into the
 * same object. The font and background colour settings are held in fields between those two calls,
 * and confirming the font dialog replaces the font field. setConfiguration must be called before
 * updateProperties, because configuration starts out null.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.BackgroundColorConfiguration;
import com.melsanor.common.Configuration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements the General options panel.
 */
public class GeneralOptionsPanel extends PropertyPageBase implements ActionListener
{
    /**
     * Base font read in setConfiguration, replaced when the font dialog is confirmed, and written
     * back on save.
     */
    Font font = null;
    /**
     * Taken from the configuration in setConfiguration and written back to it in
     * saveToConfiguration.
     */
    BackgroundColorConfiguration backColorConfig = null;
    /**
     * The object loaded by setConfiguration; saveToConfiguration writes into it, so it must be set
     * first.
     */
    Configuration configuration = null;
    int mode = 0;
    
    CCheckBox textCheckBox;
    CCheckBox xRefsCheckBox;
    CCheckBox lineStyleCheckBox;
    CCheckBox dimensionsCheckBox;
    CCheckBox fillingCheckBox;
    CCheckBox forceToBlackCheckBox;
    CCheckBox lookAheadCheckBox;
    CCheckBox lineWeightCheckBox;
    CCheckBox extraCheckBox;
    CRadioButton fullResolutionRadio;
    CRadioButton fitToWindowRadio;
    CButtonGroup rasterGroup;
    CPanel leftPanel;
    CPanel rightPanel;
    CButton baseFontButton = null;
    CButton backColorButton = null;

    boolean readOnly = false; 
    
    public GeneralOptionsPanel(VueBasicDialog parent)
    {
        super(parent);
        initComponents();
    }
    
    /**
     * Initializes components.
     */
    protected void initComponents()
    {
        // Each check box shows its resource text and uses that same text as its action command.
        textCheckBox = GUIFactory.createCheckBox();
        textCheckBox.setText(getResource("TEXT"));
        textCheckBox.setActionCommand(getResource("TEXT"));
        lineStyleCheckBox = GUIFactory.createCheckBox();
        lineStyleCheckBox.setText(getResource("LINESTYLE"));
        lineStyleCheckBox.setActionCommand(getResource("LINESTYLE"));
        dimensionsCheckBox = GUIFactory.createCheckBox();
        dimensionsCheckBox.setText(getResource("DIMENSIONS"));
        dimensionsCheckBox.setActionCommand(getResource("DIMENSIONS"));
        fillingCheckBox = GUIFactory.createCheckBox();
        fillingCheckBox.setText(getResource("FILLING"));
        fillingCheckBox.setActionCommand(getResource("FILLING"));
        xRefsCheckBox = GUIFactory.createCheckBox();
        xRefsCheckBox.setText(getResource("LOADXREFS"));
        xRefsCheckBox.setActionCommand(getResource("LOADXREFS"));
        forceToBlackCheckBox = GUIFactory.createCheckBox();
        forceToBlackCheckBox.setText(getResource("FORCETOBLACK"));
        forceToBlackCheckBox.setActionCommand(getResource("FORCETOBLACK"));

        // The group keeps the two raster radios mutually exclusive.
        rasterGroup = GUIFactory.createButtonGroup();
        fullResolutionRadio = GUIFactory.createRadioButton();
        // Raster labels go through a second lookup, Resources.getText, applied to the resource
        // value.
        fullResolutionRadio.setText(Resources.getText((getResource("FULLRESOLUTION"))));
        fullResolutionRadio.setActionCommand(Resources.getText((getResource("FULLRESOLUTION"))));
        rasterGroup.add(fullResolutionRadio);
        fitToWindowRadio = GUIFactory.createRadioButton();
        fitToWindowRadio.setText(Resources.getText((getResource("FITTOWINDOW"))));
        fitToWindowRadio.setActionCommand(Resources.getText((getResource("FITTOWINDOW"))));
        rasterGroup.add(fitToWindowRadio);

        lookAheadCheckBox = GUIFactory.createCheckBox();
        lookAheadCheckBox.setText(getResource("LOOKAHEAD_ENABLE"));
        lookAheadCheckBox.setActionCommand(getResource("LOOKAHEAD_ENABLE"));
        lineWeightCheckBox = GUIFactory.createCheckBox();
        lineWeightCheckBox.setText(getResource("LINEWEIGHT"));
        
        baseFontButton = GUIFactory.createButton();
        getDialog().setButtonResource(baseFontButton, "BASEFONT");
        backColorButton = GUIFactory.createButton();
        getDialog().setButtonResource(backColorButton, "BGCOLOR");
        // This panel handles both buttons in its own actionPerformed.
        backColorButton.addActionListener(this);
        baseFontButton.addActionListener(this);
        
        // Three titled groups are stacked in the centre and the two buttons form a column on the
        // trailing edge.
        CPanel middlePanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        middlePanel.setBorder(null);
        middlePanel.add((Component) createTextPanel());
        middlePanel.add((Component) createRasterPanel());
        middlePanel.add((Component) createRenderingPanel());

        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        buttonPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));

        buttonPanel.add((Component) baseFontButton);
        buttonPanel.add((Component) backColorButton);
        
        getPanel().setLayout(new BorderLayout());
        getPanel().add((Component) middlePanel, BorderLayout.CENTER);
        getPanel().add((Component) buttonPanel, BorderLayout.AFTER_LINE_ENDS);
    }

	/**
	 * Wraps the seven CAD check boxes in a titled border; initComponents creates the boxes before
	 * it calls this.
	 */
	protected CPanel createTextPanel() {
    	CPanel textPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        textPanel.setBorder(GUIFactory.createTitledBorder(" " + getResource("CAD") + " "));
        textPanel.add((Component) textCheckBox);
        textPanel.add((Component) lineStyleCheckBox);
        textPanel.add((Component) dimensionsCheckBox);
        textPanel.add((Component) fillingCheckBox);
        textPanel.add((Component) lineWeightCheckBox);
        textPanel.add((Component) xRefsCheckBox);
        textPanel.add((Component) forceToBlackCheckBox);
		return textPanel;
	}
	
	/**
	 * Fills the raster group with the two radios created earlier in initComponents.
	 */
	protected CPanel createRasterPanel() {
    	CPanel rasterPanel = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));
        rasterPanel.setBorder(GUIFactory.createTitledBorder(" " + getResource("RASTER") + " "));
        rasterPanel.add((Component) fullResolutionRadio);
        rasterPanel.add((Component) fitToWindowRadio);
		return rasterPanel;
	}
	
	/**
	 * The rendering group holds only the look-ahead check box.
	 */
	protected CPanel createRenderingPanel() {
    	CPanel renderingPanel = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));
        renderingPanel.setBorder(GUIFactory.createTitledBorder(" " + getResource("RENDERING") + " "));
        renderingPanel.add((Component) lookAheadCheckBox);
		return renderingPanel;
	}

	public void setMode(int m)
	{
	    mode = m;
	}
    
    /**
     * Initializes this panel with the given configuration.
     *
     * @param config the Configuration
     */
    public void setConfiguration(Configuration config)
    {
    	// The reference is kept, so saveToConfiguration later writes into this same object rather
    	// than a copy.
    	configuration = config;
        textCheckBox.setSelected(config.isTextEnabled());
        xRefsCheckBox.setSelected(config.isXRefsEnabled());
        lineStyleCheckBox.setSelected(config.isLinestyleEnabled());
        dimensionsCheckBox.setSelected(config.isDimensionsEnabled());
        fillingCheckBox.setSelected(config.isFillingEnabled());
        lineWeightCheckBox.setSelected(config.isLineWeightEnabled());
        forceToBlackCheckBox.setSelected(config.isForceToBlackEnabled());
        // Raster property 0 selects full resolution and 1 selects fit to window; any other value
        // leaves both radios clear.
        fullResolutionRadio.setSelected((config.getRasterProperty() == 0));
        fitToWindowRadio.setSelected((config.getRasterProperty() == 1));
		lookAheadCheckBox.setSelected(config.isLookAheadEnabled());
		
		font = config.getBaseFont();
		backColorConfig = config.getBackColorConfiguration();
    }

	/**
	 * A true value disables the seven CAD check boxes, while the raster radios, look-ahead box and
	 * both buttons stay enabled; passing false only records the flag.
	 */
	public void setReadOnly(boolean bReadOnly)
	{
	    readOnly = bReadOnly;
	    if (readOnly)
	    {
            textCheckBox.setEnabled(false);
            xRefsCheckBox.setEnabled(false);
            lineStyleCheckBox.setEnabled(false);
            dimensionsCheckBox.setEnabled(false);
            fillingCheckBox.setEnabled(false);
            lineWeightCheckBox.setEnabled(false);
            forceToBlackCheckBox.setEnabled(false);
	    }
	}

    /**
     * Returns the configuration.
     *
     * @return the Configuration
     */
    public Configuration getConfiguration()
    {
        return configuration;
    }

    public void saveToConfiguration()
    {
		// Writes every control back to the configuration. The raster property becomes 0 only when
		// full resolution is selected, so a configuration loaded with 2, which leaves both radios
		// clear, is saved as 1.
		configuration.setBackColorConfiguration(backColorConfig);
		configuration.setBaseFont(font);
        configuration.setDimensionsEnabled(dimensionsCheckBox.isSelected());
        configuration.setFillingEnabled(fillingCheckBox.isSelected());
        configuration.setLineWeightEnabled(lineWeightCheckBox.isSelected());
        configuration.setForceToBlack(forceToBlackCheckBox.isSelected());
        configuration.setLinestyleEnabled(lineStyleCheckBox.isSelected());
        configuration.setRasterProperty(fullResolutionRadio.isSelected() ? 0 : 1);
        configuration.setTextEnabled(textCheckBox.isSelected());
        configuration.setXRefsEnabled(xRefsCheckBox.isSelected());
		configuration.setLookAheadEnabled(lookAheadCheckBox.isSelected());
    }

	/**
	 * Nothing needs doing when the page is selected.
	 */
	@Override
	public void selectNotify(){}
	@Override
	public void updateProperties()
	{
		// Committing the page copies every control into the held configuration.
		saveToConfiguration();
	}
	/**
	 * Every control state is accepted, so validation always passes.
	 */
	@Override
	public boolean validateProperties(){return true;}
	/**
	 * Ignores its argument; this page is loaded through setConfiguration instead.
	 */
	@Override
	public void setProperties(Object pObj){}
	@Override
	public String getTitle()
	{
		return getResource("GENERAL");
	}
	@Override
	public void actionPerformed(ActionEvent ae)
	{
		FontDialog dlg;
		Object source = ae.getSource();
		if (source == baseFontButton)
		{
		    //pressed the base font button, bring up font dialog
			dlg = new FontDialog(getDialog());
			// The dialog starts from the current base font, and its result is read after show
			// returns.
			dlg.setFont(font);
			dlg.setComponentOwner(getDialog());
			dlg.center();
			dlg.show();
			
			if (dlg.getResult())
			{
				Font temp = dlg.getFont();
				// Builds a new Font from name, style and size, so the panel holds its own instance
				// and not the one the dialog returned.
				font = new Font(temp.getName(), temp.getStyle(), temp.getSize());
			}			
			
		}
		else if (source == backColorButton)
		{
		}
	}

}

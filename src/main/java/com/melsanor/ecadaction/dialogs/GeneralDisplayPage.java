package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.util.EventObject;

/**
 * A property page for eCAD general settings.
 * 
 */
public class GeneralDisplayPage extends CompositePropertyPage implements ActionListener {
	
	/**
	 * Limit in the units of code 12, the unit validateProperties converts input into before
	 * comparing; e.g. with a unitFactor of 2 the most that can be typed is 12000.
	 */
	private static final double MAX_BOARD_THICKNESS = 24000.0;
	
	/**
     * The radio button for highlighting entities.
     */
    private CRadioButton highlightRadio = null;
    
    /**
     * The radio button for dimming unselected entities option button.
     */
	private CRadioButton dimRadio = null;
	
	 /**
     * The dim level control.
     */
    private CSlider dimLevelSlider = null;
    
    /**
     * The thicken highlighted entity check box.
     */
    private CCheckBox thickenHighlightCheckBox = null;
    
    /**
     * The tooltip control.
     */
    private CCheckBox tooltipCheckBox;
    
    /**
     * The default 3D board thickness.
     */
    private CTextField boardThicknessField;
    
    /**
     * The default 3D component height.
     */
    private CTextField componentHeightField;
    
    /**
     * The units combo box.
     */
    private CComboBox unitComboBox;
    
    /**
     * The available units.
     */
    private static final int[] unitCodes = {14, 15, 12, 2, 5, 7, 8, 1, 9, 10, 11};
  
    /**
     * The configuration.
     */
	private Configuration configuration = null;
    
    /**
     * The page.
     */
	private Component page = null;
	
	/**
	 * The children pages.
	 */
    private DialogPage[] children = null;
    
    /**
     * The dim icon.
     */
    private CLabel iconLabel = GUIFactory.createLabel("");
	
	/**
	 * Creates a new GeneralDisplayPage instance.
	 * @param dialog is the parent dialog
	 */
	public GeneralDisplayPage(VueBasicDialog dialog) {
		// Controls must exist before setConfiguration or setReadOnly runs, since neither checks
		// for null.
		super(dialog);
		createControls();		
	}

	/**
	 * Creates the controls of the page.
	 */
	protected void createControls() {
		
	    // highlightRadio and dimRadio share one group; each reports clicks to actionPerformed so
	    // the slider follows the dim choice.
	    CButtonGroup group = GUIFactory.createButtonGroup();		
	    
	    highlightRadio = getDialog().buildRadioButton("HIGHLIGHT_ENTITY", group, null);
	    highlightRadio.addActionListener(this);
	    
	    dimRadio = getDialog().buildRadioButton("DIMUNSELECTED", group, null);
	    dimRadio.addActionListener(this);
	    
	    // Dim levels run from 0.25 to 0.95; the slider starts disabled and is only enabled once
	    // dim unselected is chosen.
	    dimLevelSlider = GUIFactory.createSlider();
        dimLevelSlider.setRealRange(0.25, 0.95);
        dimLevelSlider.setPreferredSize(new Dimension(160,20));
        dimLevelSlider.setEnabled(false);
	    
        thickenHighlightCheckBox = getDialog().buildCheckBox("THICKEN_HIGHLIGHTED_ENTITY");
	 
        tooltipCheckBox = getDialog().buildCheckBox("SHOW_ENTITY_INFO_TOOLTIP");
        
        boardThicknessField = GUIFactory.createTextField("0");
       
		componentHeightField = GUIFactory.createTextField("0");
		
		unitComboBox = GUIFactory.createComboBox();
		
		// The combo entries are added in unitCodes order, so a combo index maps straight to
		// unitCodes[index] when saving and validating; reordering either breaks that mapping.
		for (int i = 0; i < unitCodes.length; i++) {
			
			// 65535 selects the UNKNOWN key; any other code indexes Constants.UNITS[1] and has to
			// be a valid index there.
			String unitNameKey = (unitCodes[i] == 65535) ? "UNKNOWN" : Constants.UNITS[1][unitCodes[i]];
			
			String name = getResource("UNIT_" + unitNameKey);
			
			// When no localized name is found, the raw unit key is shown so the entry is never
			// blank.
			if (name != null) {
	        	unitComboBox.addItem(name);
	         } else {	        	
	        	unitComboBox.addItem(unitNameKey);
	         }			
		}
	}
	
	/**
	 * Returns the page component.
	 * @return the page component
	 */
	public Component getPage() {
		
        // Built once and cached; later calls return the same component.
        if (page != null) {
    		return page;
    	}		        
	          
		FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();
		
	    // group selection options
    	builder.appendSeparator(getResource("SELECTION_NOACCKEY"));
        builder.nextLine();
        builder.append((Component) highlightRadio);
        builder.nextLine();
        builder.append((Component) dimRadio);
        builder.nextLine();
        
        // This ColorIcon is replaced on the very next lines by the alpha preview icon.
        iconLabel.setIcon(new ColorIcon(Color.blue, 16));
        AlphaCompositeIcon icon = new AlphaCompositeIcon();
        iconLabel.setIcon(icon);
        
        CPanel panel = GUIFactory.createPanel();
        // Before a configuration is set, the preview keeps its default alpha of 0.5 rather than
        // the slider's value.
        if (configuration !=  null)  icon.setAlpha(dimLevelSlider.getRealValue());
        panel.add((Component) GUIFactory.createLabel(getResource("LOW")));
        panel.add((Component) dimLevelSlider);
       
        panel.add((Component) GUIFactory.createLabel(getResource("HIGH")));
        panel.add((Component) iconLabel);
        // The slider panel spans three columns, the rest of the row after the indent.
        builder.append((Component) panel, 3);
       
        // update the icon when the dim level changes
        dimLevelSlider.addChangeListener(new CChangeListener(){
        	public void stateChanged(EventObject e){
        		 // The cast relies on iconLabel still holding the AlphaCompositeIcon set above.
        		 AlphaCompositeIcon icon = (AlphaCompositeIcon)iconLabel.getCIcon();
        	     icon.setAlpha(dimLevelSlider.getRealValue());
        		iconLabel.setIcon(icon);
        	}
        });
      
        builder.nextLine();
        
        builder.append((Component) thickenHighlightCheckBox);
        builder.nextLine();
        
        // group tooltip options
    	builder.appendSeparator(getResource("MOUSE_HOVER"));
        builder.nextLine();
        
        builder.append((Component) tooltipCheckBox);
        builder.nextLine();
                        
        // group 3D view options
    	builder.appendSeparator(getResource("3D_VIEW"));       
		builder.append(getResource("ECAD_3D_DEFAULTBOARDTHICKNESS"), (Component) boardThicknessField);
        builder.nextLine();
              
		builder.append(getResource("ECAD_3D_DEFAULTCOMPONENTTHICKNESS"), (Component) componentHeightField);
        builder.nextLine();
        
        // Add units to 3D view
        builder.append(getResource("DEFAULT_UNITS"), (Component) unitComboBox);
        
		page = builder.getPanel();
		return page;	
	}

	/**
	 * Makes pages appear as read only.
	 * @param readOnly - if true, all pages appear read only
	 */
	public void setReadOnly(boolean readOnly) {
		
		highlightRadio.setEnabled(!readOnly);
		
		dimRadio.setEnabled(!readOnly);
		// Leaving read-only does not re-enable the slider; it only comes back through
		// actionPerformed or setConfiguration, so it cannot turn on while the dim option is
		// unselected.
		if(readOnly){
			dimLevelSlider.setEnabled(false);
		}
		thickenHighlightCheckBox.setEnabled(!readOnly);
		
		tooltipCheckBox.setEnabled(!readOnly);
		
		boardThicknessField.setEnabled(!readOnly);
		
		componentHeightField.setEnabled(!readOnly);
		
		unitComboBox.setEnabled(!readOnly);
		
		super.setReadOnly(readOnly);	
	}
	
	/**
	 * Save configuration settings from the page.
	 */
	public void saveToConfiguration() {
		// Requires setConfiguration to have run first.
		EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();
		
		// 0 = highlight entity, 1 = dim unselected
		ecadConfiguration.setSelectionHighlight(highlightRadio.isSelected() ? 
				0 : 1);
		
		// In highlight mode the stored dim level is left as it was rather than taking the slider's
		// value.
		if (dimRadio.isSelected()) {
			ecadConfiguration.setUnSelectedDimLevel(dimLevelSlider.getRealValue());
		}		
		
		// 2 = thicken highlighted entity, 1 = color only
		ecadConfiguration.setHighlightMode(thickenHighlightCheckBox.isSelected() ? 
				2 : 1);
		
		ecadConfiguration.setTooltipEnabled(tooltipCheckBox.isSelected());
		
		// Each text field is parsed separately, so bad input in one does not stop the other from
		// being saved; the bad value is reported and its setting left unchanged.
		try {
			double boardThickness = Util.parseDouble(boardThicknessField.getText());
			ecadConfiguration.setDefaultBoardThickness(boardThickness);		
		} catch (ParseException e) {
			Messages.error("Invalid double value for board thickness = " + boardThicknessField.getText(), e);
		}
		
		try {
			double componentHeight = Util.parseDouble(componentHeightField.getText());
			ecadConfiguration.setDefaultComponentHeight(componentHeight);
		} catch (ParseException e) {
			Messages.error("Invalid double value for component height = " + componentHeightField.getText(), e);
		}
		
		// Throws if no unit is selected (index -1); setConfiguration only selects one when the
		// stored unit is in unitCodes.
		ecadConfiguration.setDefaultUnit(unitCodes[unitComboBox.getSelectedIndex()]) ;
	}
	
	
	/**
	 * Sets the configuration and loads its values into the page.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;

		EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();

		// only enable dim unselected option if composite supported
		boolean isCompositeSupported = Graphics2DFactory.isCompositeSupported();

		// Dim mode is only shown when the stored setting is 1 and the graphics layer supports
		// composites; otherwise highlight is selected.
		if (ecadConfiguration.getSelectionHighlight() == 1 &&
				isCompositeSupported) {
			dimRadio.setSelected(true);
			dimLevelSlider.setEnabled(true);
		} else {
			highlightRadio.setSelected(true);
		}
		
		// The slider value is loaded even in highlight mode, so switching to dim shows the last
		// saved level.
		dimLevelSlider.setRealValue(ecadConfiguration.getUnselectedDimlevel());
		
		// Without composite support the dim option is disabled whatever was stored.
		if (!isCompositeSupported) {
			dimRadio.setEnabled(false);
			dimLevelSlider.setEnabled(false);
		}
		
		thickenHighlightCheckBox.setSelected(ecadConfiguration.getHighlightMode() == 2);
		
		tooltipCheckBox.setSelected(ecadConfiguration.isTooltipEnabled());
		
		boardThicknessField.setText(getDialog().formatDouble(ecadConfiguration.getDefaultBoardThickness()));
		
		componentHeightField.setText(getDialog().formatDouble(ecadConfiguration.getDefaultComponentHeight()));
		
		int unit = ecadConfiguration.getDefaultUnit();
		
		// A stored unit not found in unitCodes leaves the combo selection unchanged.
		for (int i = 0 ; i < unitCodes.length ; i++) {
			
			if (unit == unitCodes[i]) {
				
				unitComboBox.setSelectedIndex(i);
				break;
			}
		}
		
		super.setConfiguration(configuration);
	}

	/**
	 * Returns the page title.
	 */
	public String getTitle() {
		return getResource("EDA");
	}

	/**
	 * Returns the children pages.
	 */
	public DialogPage[] getChildren() {
		
		// The child pages are created once on first request, and the same instances are returned
		// after that.
		if (children == null) {
			
			children = new DialogPage[] {
				
		            new CrossProbeSettingsPage(getDialog()),
		            new ColorsPage(getDialog()),
		            new DisplayOptionsPanel(getDialog())
			};
		}		
		return children;
	}
	
	/**
	 * Always reports the page as changed.
	 */
	public boolean isChanged() {
		// Always reporting a change means updateProperties runs on every apply.
		return true;
	}
	
	/**
	 * Saves the page values to the configuration.
	 */
	public void updateProperties() {
		saveToConfiguration();		
	}
	
	/**
	 * Validates the properties prior to updating.
	 * @return true if validation passed, otherwise false
	 */
	public boolean validateProperties() {
		
		boolean error = false;
		
		// Factor converting the selected unit into code 12 units; both fields are checked in those
		// units against MAX_BOARD_THICKNESS.
		double unitFactor = Util.getConversionFactor(12) / 
			Util.getConversionFactor(unitCodes[unitComboBox.getSelectedIndex()]);
		
		// Board thickness
		try {
			double boardThickness = Util.parseDouble(boardThicknessField.getText()) * unitFactor;

			// Only the upper limit is checked; negative values pass, even though the message gives
			// 0.0 as the lower bound.
			if (boardThickness > MAX_BOARD_THICKNESS) {
				error = true;
			}
		} catch (ParseException e) {
			error = true;
		}
		
		if (error) {
			// The allowed maximum is shown in the user's unit: MAX_BOARD_THICKNESS / unitFactor.
			showValidationWarning("ASKVALUE", new String[] {"0.0", getDialog().formatDouble(MAX_BOARD_THICKNESS / unitFactor)}, boardThicknessField);
			return false;
		}
		
		// Component height
		try {
			// Reached only when the board thickness passed, so error is still false here.
			double componentHeight = Util.parseDouble(componentHeightField.getText()) * unitFactor;

			if (componentHeight > MAX_BOARD_THICKNESS) {
				error = true;
			}
		} catch (ParseException e) {
			error = true;
		}
		
		if (error) {
			showValidationWarning("ASKVALUE", new String[] {"0.0", getDialog().formatDouble(MAX_BOARD_THICKNESS / unitFactor)}, componentHeightField);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shows the warning and selects the text in the component field.
	 * @param resource the warning resource
	 * @param data the message data
	 * @param component the text component that triggered the warning
	 */
	private void showValidationWarning(String resource, Object[] data, CTextComponent component) {
				
		// With a null resource no warning is shown and focus does not move.
		if (resource != null) {
			getDialog().showWarning(resource, data);
			if (component != null) {				
				component.requestFocus();
				component.selectAll();
			}
		}
	}
	
	/**
	 * Enables or disables the dimLevelSlider depending on whether the dim option is selected
	 */
	public void actionPerformed(ActionEvent e) {
		Object radioSource = e.getSource();
		// Only the two radios change the slider state; any other source is ignored.
		if ((radioSource == highlightRadio) || (radioSource == dimRadio)) {
			dimLevelSlider.setEnabled(dimRadio.isSelected());
		}
	}
	
	/**
	 * The alpha composite icon.
	 */
    private class AlphaCompositeIcon implements CIcon{
    	/**
    	 * The icon width.
    	 */
    	private final static int ICON_WIDTH = 24;
    	/**
    	 * The icon height.
    	 */
    	private final static int ICON_HEIGHT = 24;
    	/**
    	 * The image.
    	 */
    	private CIcon icon = null;
    	/**
    	 * The alpha value.
    	 */
    	private double alpha = 0.5;
    	
    	/**
    	 * Constructor
    	 */
    	public AlphaCompositeIcon(){
    		 // If loading fails and the icon is null, paintIcon draws nothing and the size falls
    		 // back to 24x24.
    		 icon = IconCache.loadIcon(Resources.loadDialogString("DIMUNSELECTED_EFFECT_ICON"));
    	}
    	
		/* (non-Javadoc)
		 * @see com.melsanor.gui.CIcon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
		 */
		public void paintIcon(Component c, Graphics g, int x, int y) {
		    CGraphics2D g2D = Graphics2DFactory.createGraphics2D(g);
		    // Opacity is 1 - alpha, so a higher dim level draws the preview fainter; e.g. 0.75
		    // paints at 0.25 opacity.
		    g2D.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER,
					  (1.0f-(float)alpha)) );
		    // Paints with the original Graphics g, relying on g2D's composite applying to it.
		    if (icon != null) icon.paintIcon(c,g,x,y);
		    // Restores full opacity so later painting with this Graphics is not dimmed.
		    g2D.setComposite(Graphics2DFactory.createAlphaComposite(AlphaComposite.SRC_OVER, 1.0f) );
		}
		
		/**
		 * Sets the dim level used when painting the icon.
		 * @param alpha the dim level
		 */
		public void setAlpha(double alpha){
			this.alpha = alpha;
		}
		
		/* (non-Javadoc)
		 * @see com.melsanor.gui.CIcon#getIconWidth()
		 */
		public int getIconWidth() {
			return (icon != null)
				? icon.getIconWidth()
				: ICON_WIDTH;
		}

		/* (non-Javadoc)
		 * @see com.melsanor.gui.CIcon#getIconHeight()
		 */
		public int getIconHeight() {
			return (icon != null)
				? icon.getIconHeight()
				: ICON_HEIGHT;
		}
    }  
}

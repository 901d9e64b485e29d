package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;

/**
 * A property page for eCAD cross-probe and synchronization settings.
 */
public class CrossProbeSettingsPage extends CompositePropertyPage {
	
    /**
     * The keep current zoom level radio button.
     */
	private CRadioButton keepZoomRadio = null;
	
	/**
	 * The zoom to fit selected radio button.
	 */
	private CRadioButton zoomSelectedRadio = null;
	
	/**
	 * The zoom to fit whole pcb radio button.
	 */
	private CRadioButton zoomFitRadio = null;
	
	/**
	 * The layer synchronization check box.
	 */
	private CCheckBox propagateLayerCheckBox = null;
	
	/**
	 * The configuration.
	 */
	private Configuration configuration = null;
	
	/**
	 * The page component.
	 */
	private Component page = null;
	
	/**
	 * Creates a new Settings Page instance.
	 * @param dialog is the dialog to which this page belongs
	 */
	public CrossProbeSettingsPage(VueBasicDialog dialog) {
        // Controls are built here, in the constructor, so setConfiguration and setReadOnly can use
        // them before getPage is ever called.
        super(dialog);
        createControls();
   }

	/**
	 * Creates the controls of the page.
	 */
	protected void createControls() {
		
		// The string passed to the dialog builders is a resource key, not the visible label text.
		propagateLayerCheckBox = getDialog().buildCheckBox("LAYERSETTINGS");
		
		// Sharing one group makes the three zoom choices mutually exclusive; only one can be
		// selected at a time.
		CButtonGroup group = GUIFactory.createButtonGroup();		
		keepZoomRadio = getDialog().buildRadioButton("KEEP_CURRENT_ZOOMLEVEL", group, null);
		zoomSelectedRadio = getDialog().buildRadioButton("ZOOM_SELECTED", group, null);
		zoomFitRadio = getDialog().buildRadioButton("ZOOM_FIT", group, null);
	}
		
	/**
	 * Returns the page component.
	 * @return the page component
	 */
	public Component getPage() {		
        // The layout is built once and cached, so later calls return the same component and the
        // controls are never added to a second parent.
        if (page != null) {
    		return page;
    	}		        
	          
		// Four columns: a 6dlu indent, a growing column, a 10dlu gap and a second growing column.
		FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();
		
    	builder.appendSeparator(getResource("COMPARE_SYNCHRONIZATION"));
        builder.nextLine();
        
        builder.append((Component) propagateLayerCheckBox);
        builder.nextLine();
        
    	builder.appendSeparator(getResource("CROSSPROBE_ACTION"));
        builder.nextLine();

        builder.append((Component) keepZoomRadio);
        builder.nextLine();
        builder.append((Component) zoomSelectedRadio);
        builder.nextLine();
        builder.append((Component) zoomFitRadio);
        
		page = builder.getPanel();
		return page;	
	}
	
	/**
	 * Makes pages appear as read only.
	 * @param readOnly - if true, all pages appear read only
	 */
	public void setReadOnly(boolean readOnly) { 
		// Only enabled state changes here; the selections and the saved configuration stay as they
		// are.
		keepZoomRadio.setEnabled(!readOnly);
		zoomFitRadio.setEnabled(!readOnly);
		zoomSelectedRadio.setEnabled(!readOnly);
		propagateLayerCheckBox.setEnabled(!readOnly);
		super.setReadOnly(readOnly);	
	}
	
	/**
	 * Save configuration settings from the page.
	 */
	public void saveToConfiguration() {
		// Needs setConfiguration to have run first; until then configuration is null and this
		// throws.
		EcadConfiguration config = configuration.getEcadConfiguration();
		
		// 0 = keep current zoom level, 1 = zoom to selection, 2 = zoom to fit
		int selectedAction = 1;
		// With no radio selected the stored action stays 1, so zoom to selection is the fallback.
		if (keepZoomRadio.isSelected()) {
			selectedAction = 0;
		} else if (zoomFitRadio.isSelected()) {
			selectedAction = 2;
		}
		
		// The codes written here must match the ones read in setConfiguration, or a round trip
		// changes the user's choice.
		config.setCrossProbeAction(selectedAction);
		config.setPropagateLayer(propagateLayerCheckBox.isSelected());
	}
	
	/**
	 * Sets the configuration and loads its values into the page.
	 */
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		
		EcadConfiguration config = configuration.getEcadConfiguration();
		
		// Any code other than 0 or 2, including an unknown one, shows as zoom to selection, the
		// same default that saveToConfiguration falls back to.
		int crossProbeAction = config.getCrossProbeAction();		
		
		if (crossProbeAction == 0) {
			keepZoomRadio.setSelected(true);
		} else if (crossProbeAction == 2) {
			zoomFitRadio.setSelected(true);
		} else {
			zoomSelectedRadio.setSelected(true);
		}
		
		propagateLayerCheckBox.setSelected(config.isPropagateLayer());
		
		// Fields are filled before the superclass is given the configuration.
		super.setConfiguration(configuration);
	}
	
	/**
	 * Returns the page title.
	 */
	public String getTitle() {
		return getResource("EDA-ANALYSIS");
	}
	
	/**
	 * Returns the name to appear in the tree node.
	 */
	public String getName() {
		return getResource("ANALYSIS");
	}

	/**
	 * Saves the page values to the configuration.
	 */
	public void updateProperties() {
		// Both the dialog update path and direct callers end up writing through
		// saveToConfiguration.
		saveToConfiguration();
	}
	
}

/*
 * A property page for display settings. It holds four three-way radio rows (native setting, on,
 * off) for plated holes, non-plated holes, pad filling and line caps/joins, plus a transparency
 * slider. The constructor creates the controls. getPage lays them out once and caches the panel.
 * setConfiguration loads the stored values into the controls and keeps the Configuration, and
 * applyToConfiguration (also reached through updateProperties) writes the controls back into that
 * same configuration's EcadConfiguration. Each setting is stored as 0 for native, 1 for on and 2
 * for off, and the slider is shown inverted against the stored transparency.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;

public class DisplayOptionsPanel extends CompositePropertyPage {
	
	private CRadioButton platedNativeRadio = null;
	private CRadioButton platedOnRadio = null;
	private CRadioButton platedOffRadio = null;
	private CRadioButton nonPlatedNativeRadio = null;
	private CRadioButton nonPlatedOnRadio = null;
	private CRadioButton nonPlatedOffRadio = null;
	private CRadioButton padFillingNativeRadio = null;
	private CRadioButton padFillingOnRadio = null;
	private CRadioButton padFillingOffRadio = null;
	private CRadioButton lineCapsNativeRadio = null;
	private CRadioButton lineCapsOnRadio = null;
	private CRadioButton lineCapsOffRadio = null;
	private CSlider transparencySlider = null;
	
	/**
	 * Kept by setConfiguration and written to by applyToConfiguration, so setConfiguration has to
	 * be called before any apply; until then this field is null.
	 */
	private Configuration configuration = null;
	/**
	 * Panel built on the first getPage call and then returned unchanged.
	 */
	private Component page = null;

	public DisplayOptionsPanel(VueBasicDialog vueDialog) {
		super(vueDialog);
		createControls();
	}
	
	protected void createControls(){
        // Each setting gets its own button group, so the three choices exclude each other only
        // within one row.
        CButtonGroup group = GUIFactory.createButtonGroup();
        platedNativeRadio = getDialog().buildRadioButton("ECAD_DISPLAY_NATIVE_SETTINGS", group, null);
        platedOnRadio = getDialog().buildRadioButton("ON", group, null);
        platedOffRadio = getDialog().buildRadioButton("OFF", group, null);
        
        CButtonGroup groupNonPlated = GUIFactory.createButtonGroup();
        nonPlatedNativeRadio = getDialog().buildRadioButton("ECAD_DISPLAY_NATIVE_SETTINGS", groupNonPlated, null);
        nonPlatedOnRadio = getDialog().buildRadioButton("ON", groupNonPlated, null);
        nonPlatedOffRadio = getDialog().buildRadioButton("OFF", groupNonPlated, null);
        
        
        CButtonGroup groupPadFilling = GUIFactory.createButtonGroup();
        padFillingNativeRadio = getDialog().buildRadioButton("ECAD_DISPLAY_NATIVE_SETTINGS", groupPadFilling, null);
        padFillingOnRadio = getDialog().buildRadioButton("ON", groupPadFilling, null);
        padFillingOffRadio = getDialog().buildRadioButton("OFF", groupPadFilling, null);
        
        CButtonGroup groupLineCaps = GUIFactory.createButtonGroup();
        lineCapsNativeRadio = getDialog().buildRadioButton("ECAD_DISPLAY_NATIVE_SETTINGS", groupLineCaps, null);
        lineCapsOnRadio = getDialog().buildRadioButton("ON", groupLineCaps, null);
        lineCapsOffRadio = getDialog().buildRadioButton("OFF", groupLineCaps, null);
		
		transparencySlider = GUIFactory.createSlider();
		// Range 0–255 matches the stored transparency value, which applyToConfiguration and
		// setConfiguration convert as 255 minus the slider value.
		transparencySlider.setIntRange(0, 255);
		transparencySlider.setPreferredSize(new Dimension(160,20));
		transparencySlider.setEnabled(true);
	}

	public Component getPage(){
		
		// Returning the cached panel keeps the controls from being laid out a second time; a Swing
		// component can have only one parent.
		if(page != null){
			return page;
		}
		
		// A 6dlu first column, then four growing columns split by 10dlu gaps: a label column
		// followed by three radio columns.
		FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow, 10dlu, default:grow, 10dlu, default:grow");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		
		// With a leading offset of 1, each appended row starts after the 6dlu column, so the rows
		// sit indented under the separators while the separators span the full width.
		builder.setLeadingColumnOffset(1);
		
		builder.setDefaultDialogBorder();
	    builder.appendSeparator(getResource("ECAD_DISPLAY_OPTIONS"));
	    builder.nextLine();
	    builder.append(getResource("ECAD_DISPLAY_PLATED_HOLES"));
	    builder.append((Component) platedNativeRadio);
	    builder.append((Component) platedOnRadio);
	    builder.append((Component) platedOffRadio);
	    builder.nextLine();
	    
	    builder.append(getResource("ECAD_DISPLAY_NON_PLATED_HOLES"));
	    builder.append((Component) nonPlatedNativeRadio);
	    builder.append((Component) nonPlatedOnRadio);
	    builder.append((Component) nonPlatedOffRadio);
	    builder.nextLine();
	    
	    builder.append(getResource("ECAD_DISPLAY_PAD_FILLING"));
	    builder.append((Component) padFillingNativeRadio);
	    builder.append((Component) padFillingOnRadio);
	    builder.append((Component) padFillingOffRadio);
	    builder.nextLine();
	    
	    builder.append(getResource("ECAD_DISPLAY_LINE_CAPS_JOINS"));
	    builder.append((Component) lineCapsNativeRadio);
	    builder.append((Component) lineCapsOnRadio);
	    builder.append((Component) lineCapsOffRadio);
	    builder.nextLine();
	    
	    builder.appendSeparator(getResource("ECAD_DISPLAY_GLOBAL_TRANSPARENCY"));
	    builder.nextLine();
	    CPanel transPanel = GUIFactory.createPanel();
	    transPanel.add(GUIFactory.createLabel(getResource("OPAQUE")));
	    transPanel.add(transparencySlider);
	    transPanel.add(GUIFactory.createLabel(getResource("TRANSPARENT")));
	    // Spans 7 columns, i.e. every column after the indent, so the slider with its two end
	    // labels fills the row.
	    builder.append((Component) transPanel, 7);
	    builder.nextLine();
	        
	    page = builder.getPanel();
	    return page;
	}
	
	/**
	 * Enables or disables every control on the page, then passes the flag to the base class for
	 * its own handling.
	 */
	public void setReadOnly(boolean readOnly){
		platedNativeRadio.setEnabled(!readOnly);
		platedOnRadio.setEnabled(!readOnly);
		platedOffRadio.setEnabled(!readOnly);
		nonPlatedNativeRadio.setEnabled(!readOnly);
		nonPlatedOnRadio.setEnabled(!readOnly);
		nonPlatedOffRadio.setEnabled(!readOnly);
		padFillingNativeRadio.setEnabled(!readOnly);
		padFillingOnRadio.setEnabled(!readOnly);
		padFillingOffRadio.setEnabled(!readOnly);
		lineCapsNativeRadio.setEnabled(!readOnly);
		lineCapsOnRadio.setEnabled(!readOnly);
		lineCapsOffRadio.setEnabled(!readOnly);
		transparencySlider.setEnabled(!readOnly);
		
		super.setReadOnly(readOnly);
	}
	
	public void applyToConfiguration(){
		EcadConfiguration less = configuration.getEcadConfiguration();
		
		// On maps to 1, off to 2, and anything else, including native or no selection in the
		// group, maps to 0.
		int plated = 
			platedOnRadio.isSelected() ? 1 : platedOffRadio.isSelected() ? 2 : 0;
		int nonPlated = 
			nonPlatedOnRadio.isSelected() ? 1 : nonPlatedOffRadio.isSelected() ? 2 : 0;
		int padFilling = 
			padFillingOnRadio.isSelected() ? 1 : padFillingOffRadio.isSelected() ? 2 : 0;
		int lineCaps = lineCapsOnRadio.isSelected() ? 1 : lineCapsOffRadio
			.isSelected() ? 2 : 0;
		
		less.setPlatedHoleVisibility(plated);
		less.setNonPlatedHoleVisibility(nonPlated);
		less.setPadFilling(padFilling);
		less.setLineCapsJoins(lineCaps);
		// The slider shows opacity, so the stored value is inverted: slider 55 stores 200, and
		// slider 0, at the OPAQUE label end, stores 255.
		less.setGlobalTransparency(255 - transparencySlider.getIntValue());
	}
	
	public void setConfiguration(Configuration c){
		this.configuration = c;
		
		EcadConfiguration less = c.getEcadConfiguration();
		
		// Any stored value other than 0 or 1 selects Off, so an out-of-range value such as 5 is
		// shown as Off and saved back as 2 on the next apply.
		int plated = less.getPlatedHoleVisibility();
		if(plated == 0){
			platedNativeRadio.setSelected(true);
		} else if(plated == 1){
			platedOnRadio.setSelected(true);
		} else {
			platedOffRadio.setSelected(true);
		}
		
		int nonPlated = less.getNonPlatedHoleVisibility();
		if(nonPlated == 0){
			nonPlatedNativeRadio.setSelected(true);
		} else if(nonPlated == 1){
			nonPlatedOnRadio.setSelected(true);
		} else {
			nonPlatedOffRadio.setSelected(true);
		}
		
		int padFilling = less.getPadFilling();
		if(padFilling == 0){
			padFillingNativeRadio.setSelected(true);
		} else if(padFilling == 1){
			padFillingOnRadio.setSelected(true);
		} else {
			padFillingOffRadio.setSelected(true);
		}
		
		int lineCaps = less.getLineCapsJoins();
		if(lineCaps == 0){
			lineCapsNativeRadio.setSelected(true);
		} else if(lineCaps == 1){
			lineCapsOnRadio.setSelected(true);
		} else {
			lineCapsOffRadio.setSelected(true);
		}
		// Inverse of the store in applyToConfiguration: a stored 200 puts the slider at 55.
		transparencySlider.setIntValue(255 - less.getGlobalTransparency());
		// The base class is told only after all controls reflect the new configuration.
		super.setConfiguration(c);
	}
	
	public String getTitle(){
		return getResource("EDA-DISPLAY");
	}
	
	public String getName(){
		return getResource("ECAD_DISPLAY_OPTIONS");
	}
	
	/**
	 * Committing the page just writes the current control values into the configuration.
	 */
	public void updateProperties(){
		applyToConfiguration();
	}
}

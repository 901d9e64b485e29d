/*
 * A property page that edits the ECAD colors in a Configuration, using color buttons plus two
 * check boxes that choose whether hole colors override the native ones. setConfiguration must come
 * first, because the first getPage call builds the controls through createControls, which reads
 * every initial value from that configuration. updateProperties then writes the buttons and check
 * boxes back. The read-only state can be set at any time: setReadOnly records it, and
 * createControls applies it when the controls are built later.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.vueaction.dialogs.ColorButtonPage;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;

/**
 * A property page for colors.
 * 
 */
public class ColorsPage extends ColorButtonPage  {
	
	private CButton backgroundButton = null;
	private CButton selectionButton = null;	
	private CButton firstSetButton = null;	
	private CButton secondSetButton = null;	
	private CButton boardColorButton = null;
	private CButton componentColorButton = null;
	private CButton platedHoleButton = null;
	private CButton nonPlatedHoleButton = null;
	private CCheckBox nativePlatedHoleCheckBox = null;
	private CCheckBox nativeNonPlatedHoleCheckBox = null;
	
	/**
	 * Kept so createControls can apply a read-only state that was requested before any control
	 * existed.
	 */
	boolean readOnly = false;
	
	/**
	 * Null until setConfiguration is called, and every color getter below dereferences it.
	 */
	private Configuration configuration = null;
	
	/**
	 * The page component.
	 */
	private Component page = null;
	
	/**
	 * Creates a new ColorsPage instance.
	 * @param dialog is the parent dialog.
	 */
	public ColorsPage(VueBasicDialog dialog) {
		super(dialog);
	}
	
	/**
	 * Creates the controls of the page from the current configuration.
	 */
	protected void createControls() {

		// Only getPage calls this, on its first call, so the values shown are those of the
		// configuration at that moment.
		backgroundButton = createColorButton(getBackgroundColor());
		
		selectionButton = createColorButton(getSelectionColor2());
		
		firstSetButton = createColorButton(getFirstSetColor2());
		
		secondSetButton = createColorButton(getSecondSetColor2());

		boardColorButton = createColorButton(getBoardColor2());
		componentColorButton = createColorButton(getComponentColor2());

		platedHoleButton = createColorButton(getPlatedHoleColor2());
		nativePlatedHoleCheckBox = getDialog().buildCheckBox("ECAD_OVERRIDE_NATIVE");
		// The box means override, so it is checked when the native color is not used. For example,
		// useNativePlatedHoleColor true leaves it unchecked, and updateProperties turns unchecked
		// back into true.
		nativePlatedHoleCheckBox.setSelected(!useNativePlatedHoleColor2());
		
		nonPlatedHoleButton = createColorButton(getNonPlatedHoleColor2());
		nativeNonPlatedHoleCheckBox = getDialog().buildCheckBox("ECAD_OVERRIDE_NATIVE");
		nativeNonPlatedHoleCheckBox.setSelected(!useNativeNonPlatedHoleColor2());
		
		// Applies a readOnly flag that setReadOnly may have stored before the controls were built.
		boolean enabled = !readOnly;
		
		backgroundButton.setEnabled(enabled);
		
		selectionButton.setEnabled(enabled);
		
		firstSetButton.setEnabled(enabled);
		
		secondSetButton.setEnabled(enabled);
			
		boardColorButton.setEnabled(enabled);
		
		componentColorButton.setEnabled(enabled);

		platedHoleButton.setEnabled(enabled);
		
		nativePlatedHoleCheckBox.setEnabled(enabled);
		
		nonPlatedHoleButton.setEnabled(enabled);
		
		nativeNonPlatedHoleCheckBox.setEnabled(enabled);
	}
	
	/*
	 *  individual accessors used by page creator for default values.
	 */
	private Color getBackgroundColor() {
		// The background lives in the back-color configuration at index 6, and updateProperties
		// writes to the same index.
		return configuration.getBackColorConfiguration().getColor(6);		
	}
	
	private Color getSelectionColor2() {
		// The ECAD configuration stores packed ints, and new Color(int) reads only the low 24 RGB
		// bits as an opaque color. For example, 0x00FF0000 becomes opaque red, and getRGB saves it
		// back as 0xFFFF0000.
		return new Color(configuration.getEcadConfiguration().getSelectionColor());
	}
	
	private Color getFirstSetColor2() {
		return new Color(configuration.getEcadConfiguration().getFirstSetColor());
	}
	
	private Color getSecondSetColor2() {
		return new Color(configuration.getEcadConfiguration().getSecondSetColor());
	}

	private Color getBoardColor2() {
		return new Color(configuration.getEcadConfiguration().getBoardColor());
	}
	
	private Color getComponentColor2() {
		return new Color(configuration.getEcadConfiguration().getComponentColor());
	}
	
	private Color getPlatedHoleColor2() {
		return new Color(configuration.getEcadConfiguration().getPlatedHoleColor());
	}
	
	private boolean useNativePlatedHoleColor2() {
		return configuration.getEcadConfiguration().useNativePlatedHoleColor();
	}
	
	private Color getNonPlatedHoleColor2() {
		return new Color(configuration.getEcadConfiguration().getNonPlatedHoleColor());
	}
	
	private boolean useNativeNonPlatedHoleColor2() {
		return configuration.getEcadConfiguration().useNativeNonPlatedHoleColor();
	}

	/**
	 * Returns the page component.
	 * @return the page component
	 */
	public Component getPage() {
		
		// The panel and its controls are built once, and later calls return the cached panel.
		if (page != null) {
			return page;
		}	
		
		createControls();		
		
		// Labels go in column 2, buttons in column 4 and override check boxes in column 6. The 21
		// rows alternate pref rows with 5dlu gaps, so components sit only on odd rows 1 to 21.
		FormLayout layout = new FormLayout("6dlu, pref, 10dlu, pref, 10dlu, default:grow",
				"pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu, pref, 5dlu,"
				+ " pref, 5dlu, pref");
		
		com.jgoodies.forms.builder.PanelBuilder builder = new com.jgoodies.forms.builder.PanelBuilder(layout);	
	       		
		builder.setDefaultDialogBorder();
		
		// With no constraints this separator goes at the builder's current cell, which is row 1
		// here, while the later separators pass explicit six-column spans on rows 7 and 17.
		builder.addSeparator(getResource("COMMON"));
		
		CellConstraints cc = new CellConstraints();

		builder.addLabel(getResource("BACKGROUND_NOACCKEY"), cc.xy(2,3));
		builder.add((Component) backgroundButton, cc.xy(4,3));
		
		builder.addLabel(getResource("SELECTION"), cc.xy(2,5));
		builder.add((Component) selectionButton, cc.xy(4,5));
		
		// PCB group box
		builder.addSeparator(getResource("PCB"), cc.xyw(1, 7, 6));	
		
		builder.addLabel(getResource("MINDIST_SET1"), cc.xy(2, 9));
		builder.add((Component) firstSetButton, cc.xy(4, 9));
		
		builder.addLabel(getResource("MINDIST_SET2"), cc.xy(2, 11));
		builder.add((Component) secondSetButton, cc.xy(4, 11));
		
		builder.addLabel(getResource("ECAD_PLATED_DRILL_HOLE"), cc.xy(2, 13));
		builder.add((Component) platedHoleButton, cc.xy(4, 13));
		builder.add((Component) nativePlatedHoleCheckBox, cc.xy(6, 13));
		
		builder.addLabel(getResource("ECAD_NON_PLATED_DRILL_HOLE"), cc.xy(2, 15));
		builder.add((Component) nonPlatedHoleButton, cc.xy(4, 15));
		builder.add((Component) nativeNonPlatedHoleCheckBox, cc.xy(6, 15));
		
		// 3D view group box
		builder.addSeparator(getResource("3D_VIEW"), cc.xyw(1, 17, 6));
		
		builder.addLabel(getResource("ECAD_3D_BOARDCOLOR"), cc.xy(2, 19));
		builder.add((Component) boardColorButton, cc.xy(4, 19));

		builder.addLabel(getResource("ECAD_3D_COMPONENTCOLOR"), cc.xy(2, 21));
        builder.add((Component) componentColorButton, cc.xy(4, 21));
		
		// Cached so a later getPage returns the same panel instead of rebuilding the controls.
		page = builder.getPanel();
		return page;		
	}
	
	/**
	 * Sets the page as read only.
	 * @param readOnly set to true if page to be set to readOnly, otherwise false
	 */
	public void setReadOnly(boolean readOnly) {
		
		this.readOnly = readOnly;
		// All controls are created together in createControls, so a null background button means
		// none exist yet and only the flag is stored.
		if (backgroundButton != null) {
			
			boolean enabled = !readOnly;
			
			backgroundButton.setEnabled(enabled);
			
			selectionButton.setEnabled(enabled);
			
			firstSetButton.setEnabled(enabled);
			
			secondSetButton.setEnabled(enabled);
			
			boardColorButton.setEnabled(enabled);
			
			componentColorButton.setEnabled(enabled);

			platedHoleButton.setEnabled(enabled);
			
			nativePlatedHoleCheckBox.setEnabled(enabled);
			
			nonPlatedHoleButton.setEnabled(enabled);
			
			nativeNonPlatedHoleCheckBox.setEnabled(enabled);
		}
	}		

	/**
	 * Sets the configuration used by the page.
	 */
	public void setConfiguration(Configuration configuration) {
		// This only stores the reference. Controls that already exist are not refreshed from it.
		this.configuration = configuration;
	}
	
	/**
	 * Saves the chosen colors to the configuration.
	 */
	public void updateProperties() {
		
		// Needs the controls from getPage. A null color from a button leaves that setting in the
		// configuration unchanged.
		Color color = getButtonColor(backgroundButton);
		
		if (color != null) {
			configuration.getBackColorConfiguration().setColor(6, color);
		}
		
		EcadConfiguration config = configuration.getEcadConfiguration();
		
		color = getButtonColor(selectionButton);
		
		if (color != null) {
			config.setSelectionColor(color.getRGB());
		}
		
		color = getButtonColor(firstSetButton);
		
		if (color != null) {
			config.setFirstSetColor(color.getRGB());
		}
		
		color = getButtonColor(secondSetButton);
		
		if (color != null) {
			config.setSecondSetColor(color.getRGB());
		}
		
		color = getButtonColor(boardColorButton);
		
		if (color != null) {
			config.setBoardColor(color.getRGB());
		}
		
		color = getButtonColor(componentColorButton);
		
		if (color != null) {
			config.setComponentColor(color.getRGB());
		}
		
		color = getButtonColor(platedHoleButton);
		
		if (color != null) {
			config.setPlatedHoleColor(color.getRGB());
		}
		
		// Unlike the colors, both override flags are always written, inverted back from the check
		// box state.
		config.setUseNativePlatedHoleColor(!nativePlatedHoleCheckBox.isSelected());
		
		color = getButtonColor(nonPlatedHoleButton);
		
		if (color != null) {
			config.setNonPlatedHoleColor(color.getRGB());
		}
		
		config.setUseNativeNonPlatedHoleColor(!nativeNonPlatedHoleCheckBox.isSelected());	
	}

	/**
	 * Returns the name to appear in the tree node.
	 */
	public String getName() {
		// The tree node uses this name, while getTitle supplies the separate page title.
		return getResource("COLORS");
	}
	
	/**
	 * Returns the page title.
	 */
	public String getTitle() {
		return getResource("EDA-COLORS");
	}
}

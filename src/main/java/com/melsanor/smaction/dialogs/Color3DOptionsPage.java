package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * 3D options page for the colors of the 3D view (background, selection, sections, measures,
 * highlights). The colors are edited in the color options dialog on a copy, which the
 * configuration takes when the page is applied.
 */
class Color3DOptionsPage extends CompositePropertyPage implements ActionListener {
	//Controls
	private CButton colorOptionsButton;

	//Config
	private Configuration configuration = null;

	/** the colors being edited */
	private SMColorsConfiguration colors = null;

	//Misc
	private Component page = null;

	/**
	 * Constructor
	 * @param dialog
	 */
	Color3DOptionsPage(VueBasicDialog dialog) {
		super(dialog);
		colorOptionsButton = dialog.buildButton("COLOR_OPTIONS_");
		colorOptionsButton.addActionListener(this);
	}

	@Override
	public Component getPage() {
		// Built once; later calls return the same panel.
		if (page != null) {
			return page;
		}
		FormLayout layout = new FormLayout("6dlu, default");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();
		builder.appendSeparator(getResource("COLOR_"));
		builder.nextLine();
		builder.append((Component) colorOptionsButton);
		page = builder.getPanel();
		return page;
	}

	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		// A copy, so the color dialog never touches the configuration directly; isChanged compares
		// it with the stored profile, and updateProperties hands it over.
		colors = configuration.getSMConfiguration().getColorProfile().duplicate();
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		// Only ever disables the button; passing false does not enable it again.
		if (readOnly) {
			colorOptionsButton.setEnabled(false);
		}
	}

	@Override
	public String getTitle() {
		return getResource("COLOR_OPTIONS");
	}

	@Override
	public boolean isChanged() {
		// False until setConfiguration has been called.
		return configuration != null
			&& !configuration.getSMConfiguration().getColorProfile().equals(colors);
	}

	@Override
	public void updateProperties() {
		if (configuration != null) {
			// Nothing is written before setConfiguration has been called.
			configuration.getSMConfiguration().setColorProfile(colors);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Before setConfiguration there is no copy to edit, so the button does nothing.
		if (e.getSource() == colorOptionsButton && colors != null) {
			// the dialog edits the copy; OK writes the changes into it
			SMVueColorOptionDialog dialog = new SMVueColorOptionDialog(getDialog(), colors);
			dialog.show();
		}
	}
}

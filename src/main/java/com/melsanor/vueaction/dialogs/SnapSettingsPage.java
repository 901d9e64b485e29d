package com.melsanor.vueaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.dialogs.DialogPage;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.Dimension;

/**
 * The SnapSettingsPage class contains the tab panel for the 2D Snap Settings
 * tab of jVue's Settings Panel
 */
public class SnapSettingsPage extends CompositePropertyPage {
    /**
     * Snap Radius field. Valid values are 1 to 20.
     */
    private CTextField snapRadiusField;

    /**
     * Checkbox used to make overlays match the extents.
     */
    private CCheckBox overlayMatchExtentsCheckBox;

    /**
     * Configuration object holding jVue Settings View.
     */
    private Configuration configuration;

    /**
     * Tab panel for the 2D Snap Settings tab of jVue's Settings Panel.
     */
    private Component page = null;

    /**
     * Child pages, created on first request.
     */
    private DialogPage[] children = null;

    /**
     * Constructor: Creates a new SnapSettingsPage object with the controls.
     * 
     * @param dialog
     *            VueBasicDialog The Settings Dialog in jVue where this panel
     *            belongs
     */
    public SnapSettingsPage(VueBasicDialog dialog) {
        super(dialog);
        initControls();
    }

    /**
     * Creates the snap radius field and the overlays checkbox and sets their
     * initial values.
     */
    protected void initControls() {
        snapRadiusField = GUIFactory.createTextField();
        // The initial "0" is outside the valid 1 to 20 range, so validation fails until
        // setConfiguration replaces it.
        snapRadiusField.setText("0");
        // Fixed preferred size of 160 by 21 pixels for the radius field.
        snapRadiusField.setPreferredSize(new Dimension(160, 21));
        overlayMatchExtentsCheckBox = getDialog().buildCheckBox("OVERLAYS_MATCH_EXTENTS");
    }

    /**
     * Uses the FormLayout to lay out the 2D section of jVue's Settings Panel.
     * 
     * @return Component The Panel inside the dialog
     */
    @Override
    public Component getPage() {
        if (page != null)
            return page;
        final FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
        final DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setLeadingColumnOffset(1);
        builder.setDefaultDialogBorder();
        builder.appendSeparator(getResource("ECAD_SNAP_SETTINGS"));
        builder.nextLine();
        builder.append(getDialog().getResource("ECAD_SNAP_RADIUS"), (Component) snapRadiusField);
        builder.nextLine();
        builder.appendSeparator(getResource("OVERLAYS"));
        builder.nextLine();
        builder.append((Component) overlayMatchExtentsCheckBox);
        builder.nextLine();
        page = builder.getPanel();
        return page;
    }

    /**
     * Sets the readOnly flag, disabling all controls if necessary
     * 
     * @param flag
     *            boolean Whether the readOnly flag should be set.
     */
    @Override
    public void setReadOnly(boolean flag) {
        snapRadiusField.setEnabled(!flag);
        overlayMatchExtentsCheckBox.setEnabled(!flag);
        super.setReadOnly(flag);
    }

    /**
     * Copies the Snap Radius and the overlays flag into the configuration.
     */
    private void applyProperties() {
        // A non-numeric entry throws NumberFormatException here, so validateProperties must pass
        // before this method is called.
        configuration.getEcadConfiguration().setSnapRadius(new Integer(snapRadiusField.getText()));
        configuration.setOverlayMatchExtents(overlayMatchExtentsCheckBox.isSelected());
    }

    /**
     * Sets the configuration variable for the tab
     * 
     * @param configuration
     *            Configuration Contains all of the settings for the view.
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
        EcadConfiguration ecadConfiguration = configuration.getEcadConfiguration();
        snapRadiusField.setText(Integer.toString(ecadConfiguration.getSnapRadius()));
        overlayMatchExtentsCheckBox.setSelected(this.configuration.isOverlayMatchExtents());
        super.setConfiguration(configuration);
    }

    /*
     * Returns the title of this page.
     */
    @Override
    public String getTitle() {
        return getResource("2D");
    }

    /**
     * Returns the child pages of the 2D Tab.
     * 
     * @return DialogPage[] an array of the child pages for the 2D
     *         Tab (only the Colors page).
     */
    @Override
    public DialogPage[] getChildren() {
        if (children == null) {
            // The Colors page is the only child; it is created on first request and then reused.
            children = new DialogPage[] { new ColorsPage(getDialog()) };
        }
        return children;
    }

    /**
     * Copies the values of the controls into the configuration.
     */
    @Override
    public void updateProperties() {
        applyProperties();
    }

    /**
     * Verifies that the value entered for the Snap Radius is a number between
     * 1 and 20
     * 
     * @return boolean True if the Snap Radius is between 1 and 20,
     *         False otherwise
     */
    @Override
    public boolean validateProperties() {
        boolean radiusInvalid = false;
        boolean invalidProperties = false;
        try {
            int radius = Integer.valueOf(snapRadiusField.getText()).intValue();
            // Accepted range is 1 to 20, both ends inclusive.
            if (radius < 1 || radius > 20)
                radiusInvalid = true;
        } catch (NumberFormatException ex) {
            radiusInvalid = true;
        }
        if (radiusInvalid) {
            // The "1" and "20" arguments fill the range into the warning message; keep them in
            // step with the check above.
            showWarning2("ENTERRANGEINT", new String[] { "1", "20" }, snapRadiusField);
            invalidProperties = true;
        }
        return !invalidProperties;
    }

    /**
     * Shows a warning to the user and puts the focus back on the given field,
     * selecting its text
     * 
     * @param warningKey
     *            String The key used to lookup the message
     * @param replaceStrings
     *            Object[] Arguments for the message
     * @param component
     *            CTextComponent The TextField for Entering the Radius
     */
    private void showWarning2(String warningKey, Object[] replaceStrings, CTextComponent component) {
        if (warningKey != null) {
            getDialog().showWarning(warningKey, replaceStrings);
            if (component != null) {
                component.requestFocus();
                component.selectAll();
            }
        }
    }
}

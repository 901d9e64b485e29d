package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.dialogs.ColorChooserListener;
import com.melsanor.dialogs.ColorPickerPopup;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.smaction.profiles.LightProfile;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

/**
 * This class presents a dialog to configure the properties of a light in the light editor dialog.
 */

class LightPropertiesDialog extends VueBasicDialog implements 
    ColorChooserListener, CChangeListener {
    /** The buttons in this dialog. */
    static private final String[] buttonLabels = { "OK", "CANCEL" };
    /** The owner of this dialog. */
    private SMVueLightDialog owner;
    /** The frame containing this dialog. */
    private VueFrame frame;
    /** The profile used to configure the light. */
    private LightProfile lightProfile;
    /** The index of the light selected in the owner dialog. */
    private int selectedIndex = -1;
    /** The button used to set the color of the selected light. */
    private CButton colorButton;
    /** The slider used to set the brightness of the selected light. */
    private CSlider brightnessSlider;
    /** The slider used to set the specularity of the selected light. */
    private CSlider specularitySlider;
    /** The label associated with the color button. */
    private CLabel colorLabel;
    /** The label associated with the brightness slider. */
    private CLabel brightnessLabel;
    /** The label associated with the specularity slider. */
    private CLabel specularityLabel;
    /** The popup used to choose a color. */
    private ColorPickerPopup colorPopup = null;
    /** This is the initial color of the selected light. */
    private Color color;
    /** This is the initial brightness of the selected light. */
    private double brightness;
    /** This is the initial specularity of the selected light. */
    private double specularity;

    /**
     * LightPropertiesDialog constructor
     * 
     * @param owner the parent window
     * @param lightProfile the light profile to be configured
     * @param selectedIndex the index of the light in the owner dialog that is the source for this dialog
     */
    public LightPropertiesDialog(SMVueLightDialog owner, LightProfile lightProfile, int selectedIndex) {
        // Buttons are OK at index 0 and Cancel at index 1, and buttonAction treats any index other
        // than 0 as cancel.
        super(owner, "LIGHT_PROPERTIES", buttonLabels, null, true);
        this.owner = owner;
        this.frame = owner.getFrame();
        this.lightProfile = lightProfile;
        this.selectedIndex = selectedIndex;
        
        // The dialog is disposed when its window is closed.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        createControls();
        setModal(true);
        setLocation(frame.getActiveView().getCurrentBean().getClientArea().getLocationOnScreen());
        // The starting values are kept so Cancel can restore them, because changes are written to
        // the profile as they are made.
        this.color = this.lightProfile.getLightColor(this.selectedIndex);
        this.brightness = this.lightProfile.getDiffuseIntensity(this.selectedIndex);
        this.specularity = this.lightProfile.getSpecularIntensity(this.selectedIndex);
    }

    /**
     * Create the controls for this dialog.
     */
    protected void createControls() {
        // This variant also registers this dialog as the button's action listener.
        this.colorButton = createColorButton(this.lightProfile.getLightColor(this.selectedIndex));
        this.brightnessSlider = GUIFactory.createSlider();
        this.brightnessSlider.setRealRange(0.0d, 1.0d);
        this.specularitySlider = GUIFactory.createSlider();
        this.specularitySlider.setRealRange(0.0d, 1.0d);
        this.colorLabel = buildLabel("COLOR");
        this.brightnessLabel = buildLabel("BRIGHTNESS");
        this.specularityLabel = buildLabel("SPECULARITY");
    }

    /**
     * Build the dialog
     */
    protected void buildDialog() {
        super.buildDialog();

        // Opens the color picker just below the button, at an offset equal to its height.
        this.colorButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent theEvent) {
                Component button = (Component) theEvent.getSource();
                Rectangle rec = button.getBounds();
                colorPopup = new ColorPickerPopup(LightPropertiesDialog.this, button);
                colorPopup.setListener(LightPropertiesDialog.this);
                colorPopup.showPopup(0, rec.height);
            }
        });
        CPanel colorPanel = GUIFactory.createPanel(new StackLayout(2, 16, 5, 0));
        colorPanel.add(this.colorLabel);
        colorPanel.add(this.colorButton);
        colorPanel.setBorder(null);

        // The slider values are set before the listeners are added, so setting them does not apply
        // the lighting.
        this.brightnessSlider.setRealValue(this.lightProfile.getDiffuseIntensity(this.selectedIndex));
        this.brightnessSlider.addChangeListener(this);

        this.specularitySlider.setRealValue(this.lightProfile.getSpecularIntensity(this.selectedIndex));
        this.specularitySlider.addChangeListener(this);

        CPanel brightnessPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
        brightnessPanel.setBorder(null);
        brightnessPanel.add(this.brightnessLabel);
        brightnessPanel.add(this.brightnessSlider);
        
        CPanel specularityPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
        specularityPanel.setBorder(null);
        specularityPanel.add(this.specularityLabel);
        specularityPanel.add(this.specularitySlider);
        
        CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 10));
        mainPanel.add(colorPanel);
        mainPanel.add(brightnessPanel);
        mainPanel.add(specularityPanel);
        
        addToCenter(mainPanel);
    }

    /**
     * This method processes events generated by the sliders. A changed value is stored in the light profile and
     * the lighting is applied again.
     */
    public void stateChanged(EventObject theEvent) {
        Object source = theEvent.getSource();
        if (source == this.brightnessSlider) {
            double value = this.brightnessSlider.getRealValue();
            // The profile is written only when the value moves by more than 0.0001, but the
            // lighting is reapplied on every event, dragging included.
            if (Math.abs(this.lightProfile.getDiffuseIntensity(this.selectedIndex) - value) > .0001) {
                this.lightProfile.setDiffuseIntensity(this.selectedIndex, value);
            }
            this.owner.applyLighting();
        } else if (source == this.specularitySlider) {
                double value = this.specularitySlider.getRealValue();
                if (Math.abs(this.lightProfile.getSpecularIntensity(this.selectedIndex) - value) > .0001) {
                    this.lightProfile.setSpecularIntensity(this.selectedIndex, value);
                }
                this.owner.applyLighting();
        }
    }

    /**
     * Process button actions
     */
    protected void buttonAction(int button) {
        switch (button) {
        case 0:
            setResult(true);
            break;
        // Any button other than OK, Cancel included, puts back the color, brightness and
        // specularity read in the constructor and reapplies the lighting.
        default:
            setResult(false);
            // cancel changes
            this.lightProfile.setLightColor(this.selectedIndex, this.color);
            this.lightProfile.setDiffuseIntensity(this.selectedIndex, this.brightness);
            this.lightProfile.setSpecularIntensity(this.selectedIndex, this.specularity);
            this.owner.applyLighting();
        }
        // The dialog closes after both OK and Cancel.
        close();
    }
    
    /**
     * Create a button with a solid color icon.
     * 
     * @return the button used to set the color.
     */
    protected CButton createColorButton(Color color) {
        return createColorButton(color, this);
    }
    
    /**
     * Create a button with a solid color icon.
     * 
     * @return the button used to set the color.
     */
    protected CButton createColorButton(Color color, ActionListener actionListener) {
        CButton b = GUIFactory.createButton("");
        b.setBorder(null);
        b.setPreferredSize(new Dimension(24, 24));
        b.setIcon(createColorIcon(color));
        // A null listener leaves the button with none attached.
        if (actionListener != null)
            b.addActionListener(actionListener);
        return b;
    }

    /**
     * Create a solid color icon.
     * 
     * @return the icon filled with the given color.
     */
    protected CIcon createColorIcon(Color color) {
        // The icon is 16 pixels, drawn inside the 24 by 24 button.
        return new ColorIcon(color, 16);
    }
    
    /**
     * Apply the selected color and save changes.
     * 
     * @param button the button in which the icon will be set
     * @param color the color to set.
     */
    protected void applyColor(CButton button, Color color) {
        button.setIcon(createColorIcon(color));
        button.repaint();
        // The color takes effect at once; only Cancel can undo it.
        this.lightProfile.setLightColor(this.selectedIndex, color);
        this.owner.applyLighting();
    }

    /**
     * Implementation of the ColorChooserListener interface. This is called when the user selects or applies color.
     * 
     * @param component the component that initiated the color choice.
     * @param color the chosen color.
     */
    public void onColorChosen(Component component, Color color) {
        // The source component is taken to be the color button, since it is the only component the
        // picker is opened from.
        applyColor((CButton)component, color);
    }
}

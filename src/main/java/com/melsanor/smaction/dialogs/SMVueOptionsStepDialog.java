package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

/**
 * Dialog for editing the translate, rotate and scale increments.
 */
public class SMVueOptionsStepDialog extends VueBasicDialog {
    /**
     * The width of the text fields.
     */
    private static final int TEXT_COLUMNS = 8;

    /**
     * Constants used for checking input validity.
     */
    private static final double MIN_TRANSLATE = 0.0;
    private static final double MAX_TRANSLATE = 50.0;
    private static final double MIN_ROTATE = 0.0;
    private static final double MAX_ROTATE = 180;
    private static final double MIN_SCALE = 0.0;
    private static final double MAX_SCALE = 0.999;

    /**
     * Label and text field components.
     */
    private CLabel translateLabel;
    private CLabel rotateLabel;
    private CLabel scaleLabel;
    private CTextField translateField;
    private CTextField rotateField;
    private CTextField scaleField;
    private CLabel translateUnitLabel;
    private CLabel rotateUnitLabel;

    /**
     * The default values.
     */
    private double defaultTranslate = MIN_TRANSLATE;
    private double defaultRotate = MIN_ROTATE;
    private double defaultScale = MIN_SCALE;

    /**
     * The translate unit.
     */
    private String units;

    /**
     * The constructor for the dialog. The entered values become accessible
     * to the caller once the user presses "OK".
     * 
     * @param parent
     *            the frame in which this dialog will show.
     * @param translate
     *            The initial translate increment of this scene view.
     * @param rotate
     *            The initial rotate increment of this scene view.
     * @param scale
     *            The initial scale increment of this scene view.
     * @param unit
     *            The translate unit of this scene view.
     */
    public SMVueOptionsStepDialog(Window parent, double translate,
            double rotate, double scale, String unit) {
        // The defaults are stored before buildDialog runs, since the fields are filled from them.
        super(parent, "OPTIONS");
        defaultTranslate = translate;
        defaultRotate = rotate;
        defaultScale = scale;
        units = unit;
    }

    /**
     * Builds the labels and text fields of the dialog.
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();

        CPanel p00 = GUIFactory.createPanel(new GridLayout(3, 2, 10, 10));
        p00.setBorder(null);
        
        translateLabel = buildLabel("INCREMENT_TRANSLATE");
        p00.add((Component) translateLabel);
        translateField = GUIFactory.createTextField(formatDouble(defaultTranslate));
        translateField.setColumns(TEXT_COLUMNS);
        p00.add((Component) translateField);
        
        rotateLabel = buildLabel("INCREMENT_ROTATE");
        p00.add((Component) rotateLabel);
        rotateField = GUIFactory.createTextField(formatDouble(defaultRotate));
        rotateField.setColumns(TEXT_COLUMNS);
        p00.add((Component) rotateField);
        
        scaleLabel = buildLabel("INCREMENT_SCALE");
        p00.add((Component) scaleLabel);
        scaleField = GUIFactory.createTextField(formatDouble(defaultScale));
        scaleField.setColumns(TEXT_COLUMNS);
        p00.add((Component) scaleField);
        
        CPanel p01 = GUIFactory.createPanel(new GridLayout(3, 1, 10, 10));
        p01.setBorder(null);
        // The resource key is built from the unit string, so each unit value passed in needs a
        // matching "UNIT_" entry.
        translateUnitLabel = buildLabel("UNIT_" + units);
        translateUnitLabel.setText("(" + translateUnitLabel.getText() + ")");
        translateUnitLabel.setCHorizontalAlignment(SwingConstants.CENTER);
        p01.add((Component) translateUnitLabel);
        rotateUnitLabel = buildLabel("UNIT_DEG");
        rotateUnitLabel.setText("(" + rotateUnitLabel.getText() + ")");
        rotateUnitLabel.setCHorizontalAlignment(SwingConstants.CENTER);
        p01.add((Component) rotateUnitLabel);
        
        addToCenter(p00);
        addToEast(p01);
    }

    /**
     * Respond to button presses on the dialog.
     * 
     * @param index
     *            The index of the button in the action buttons array.
     */
    @Override
    protected void buttonAction(int index) {
        switch (index) {
        // Only the first button is validated; the dialog stays open until all three steps are in
        // range.
        case 0:
            if (checkInput()) {
                setResult(true);
                close();
            }
            break;
        default:
            super.buttonAction(index);
        }
    }

    /**
     * Check if the input parameters are valid.
     * 
     * @return true | false
     */
    private boolean checkInput() {
        // A field that fails to parse reads as -1 and is reset to its default, so it lands in the
        // error branch below and the user sees the restored value.
        if (getTranslateStep() <= MIN_TRANSLATE) {
            showError("ASKPOSITIVEVALUE", "INCREMENT_TRANSLATE", null);
            return false;
        } else if (getRotateStep() <= MIN_ROTATE
                || getRotateStep() > MAX_ROTATE) {
            // The bounds are passed as message arguments, so the resource text fills them in
            // through MessageFormat placeholders.
            showError("ASKVALUE", "INCREMENT_ROTATE", new String[] {
                    String.valueOf(MIN_ROTATE), String.valueOf(MAX_ROTATE) });
            return false;
        } else if (getScaleStep() <= MIN_SCALE || getScaleStep() > MAX_SCALE) {
            showError("ASKVALUE", "INCREMENT_SCALE", new String[] {
                    String.valueOf(MIN_SCALE), String.valueOf(MAX_SCALE) });
            return false;
        }
        return true;
    }

    /**
     * This method allows access to the resulting translate value of this
     * dialog. If the text is not a number, the default is restored and -1 is
     * returned.
     * 
     * @return the resulting step of translate.
     */
    public double getTranslateStep() {
        try {
            // Any parse failure, including empty text, falls to the catch block; the -1 it returns
            // is below every minimum, so checkInput always rejects it.
            return Util.parseDouble(translateField.getText());
        } catch (Exception ex) {
            translateField.setText(formatDouble(defaultTranslate));
            return -1;
        }
    }

    /**
     * This method allows access to the resulting rotate value of this dialog.
     * If the text is not a number, the default is restored and -1 is returned.
     * 
     * @return the resulting step of rotate.
     */
    public double getRotateStep() {
        try {
            return Util.parseDouble(rotateField.getText());
        } catch (Exception e) {
            rotateField.setText(formatDouble(defaultRotate));
            return -1;
        }
    }

    /**
     * This method allows access to the resulting scale value of this dialog.
     * If the text is not a number, the default is restored and -1 is returned.
     * 
     * @return the resulting step of scale.
     */
    public double getScaleStep() {
        try {
            return Util.parseDouble(scaleField.getText());
        } catch (Exception e) {
            scaleField.setText(formatDouble(defaultScale));
            return -1;
        }
    }

    /**
     * Shows a warning message with a title built from the given key.
     * 
     * @param key
     *            the dialog resource key of the message, i.e. ASKVALUE
     * @param titleKey
     *            the dialog resource key appended to the title, i.e.
     *            INCREMENT_TRANSLATE
     * @param args
     *            optional (null for none), the arguments to be plugged into
     *            the message.
     */
    private void showError(String key, String titleKey, Object[] args) {
        // A null key shows nothing; the title combines the frame short name and the field's label.
        if (key != null) {
            String error = Resources.loadDialogString(key);
            if (args != null) {
                MessageFormat formatter = new MessageFormat(error);
                error = formatter.format(args);
            }
            String title = Resources.loadFrameString("JVUE_SHORTNAME") + " - "
                    + Resources.loadDialogString(titleKey);
            // Show the message
            GUIFactory.createOptionPane().showMessageDialog(this, error, title,
                    JOptionPane.WARNING_MESSAGE);
        }
    }
}

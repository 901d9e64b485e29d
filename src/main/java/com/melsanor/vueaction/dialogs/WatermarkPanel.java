/*
 * Builds the property page that edits a print watermark's text, orientation and font.
 * setProperties copies the watermark of a PrintProperties into the text field and orientation
 * combo and keeps its font in a field. The font button opens a FontDialog that may replace that
 * font. updateProperties writes all three values back into the same watermark object, so it does
 * nothing until setProperties has received a PrintProperties.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintWatermark;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Implements the panel shown under Watermark in the Print Properties dialog: the text printed
 * across the page, its orientation and its font.
 */
class WatermarkPanel extends PropertyPageBase implements ActionListener
{
    /** Orientation names, in the order of the PrintWatermark orientation codes. */
    private static final String[] ORIENTATION_KEYS = { "DIAGONAL", "HORIZONTAL", "VERTICAL" };

    /**
     * The watermark taken from the last PrintProperties given; updateProperties edits this object
     * in place rather than a copy.
     */
    private PrintWatermark watermark = null;
    /**
     * The font held for the watermark: it starts as the watermark's own font and changes only when
     * the font dialog is confirmed.
     */
    private CFont font = null;

    private final CTextField textField;
    private final CComboBox orientationCombo;
    private final CButton fontButton;

    /**
     * Constructor.
     *
     * @param parent the owning dialog
     */
    WatermarkPanel(VueBasicDialog parent)
    {
        super(parent);
        getPanel().setLayout(new StackLayout(1, 5, 10, 10));

        textField = GUIFactory.createTextField();
        textField.setColumns(32);

        // Combo item i stands for orientation code i, so the selected index is stored directly as
        // the code.
        orientationCombo = GUIFactory.createComboBox(getResources(ORIENTATION_KEYS));
        orientationCombo.setEditable(false);

        fontButton = getDialog().buildButton("SETFONT");
        fontButton.addActionListener(this);

        CPanel fields = GUIFactory.createPanel(new StackLayout(2, 16, 10, 10));
        fields.setBorder(GUIFactory.createTitledBorder(" " + getResource("WATERMARK") + " "));
        fields.add((Component) getDialog().buildLabel("WATERMARK_TEXT"));
        fields.add((Component) textField);
        fields.add((Component) getDialog().buildLabel("ORIENTATION"));
        fields.add((Component) orientationCombo);

        CPanel fontPanel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
        fontPanel.setBorder(null);
        fontPanel.add((Component) fontButton);

        getPanel().add((Component) fields);
        getPanel().add((Component) fontPanel);
    }

    @Override
    public String getTitle()
    {
        return getResource("WATERMARK");
    }

    /**
     * Takes the watermark of the print properties; other arguments are ignored.
     */
    @Override
    public void setProperties(Object properties)
    {
        if (properties instanceof PrintProperties)
        {
            watermark = ((PrintProperties) properties).getWatermark();
            textField.setText(watermark.getText());
            int orientation = watermark.getOrientation();
            // A code outside 0 to 2 leaves the combo's earlier selection in place;
            // updateProperties would then write that index back, replacing the out-of-range code.
            if (orientation >= 0 && orientation < ORIENTATION_KEYS.length)
            {
                orientationCombo.setSelectedIndex(orientation);
            }
            font = watermark.getFont();
        }
    }

    /** Any text is valid. */
    @Override
    public boolean validateProperties()
    {
        return true;
    }

    /** Writes the text, orientation and font into the watermark. */
    @Override
    public void updateProperties()
    {
        // Without a PrintProperties from setProperties there is nothing to write into.
        if (watermark == null)
        {
            return;
        }
        watermark.setText(textField.getText());
        watermark.setOrientation(orientationCombo.getSelectedIndex());
        watermark.setFont(font);
    }

    @Override
    public void selectNotify()
    {
    }

    /** The font button lets the user choose the font. */
    public void actionPerformed(ActionEvent ae)
    {
        if (ae.getSource() == fontButton)
        {
            FontDialog dlg = new FontDialog(getDialog());
            // The dialog opens on the current font so the user edits from it.
            dlg.applyFont(font);
            dlg.center();
            dlg.show();
            // A cancelled dialog keeps the old font; a chosen font reaches the watermark only on
            // the next updateProperties.
            if (dlg.getResult())
            {
                font = dlg.getCFont();
            }
        }
    }
}

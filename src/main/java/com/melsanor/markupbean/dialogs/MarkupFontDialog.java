/*
 * Builds a modal font picker from factory-made widgets: a face list filled from the platform font
 * list, an editable size list, three style boxes and OK and Cancel buttons, with this dialog as
 * the buttons' action listener. setSelectedFont loads a font into the controls. OK turns the
 * controls back into a font through buildFont and hides the dialog, while Cancel only hides it.
 * The result flag set by either button decides whether getSelectedFont hands out the font.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Lets the user choose the font of a markup: face, size, bold, italic and underline. The chosen
 * font is available through getSelectedFont once the user confirmed the dialog.
 */
public class MarkupFontDialog extends BaseDialog implements ActionListener {

    /**
     * Point sizes offered as strings because the combo holds text; the size combo is editable, so
     * other sizes can be typed and are parsed by buildFont.
     */
    private static final String[] SIZES = { "6", "8", "9", "10", "11", "12", "14", "16", "18",
        "20", "22", "24", "26", "28", "36", "48", "72" };

    private final CComboBox faceCombo = GUIFactory.createComboBox();

    private final CComboBox sizeCombo = GUIFactory.createComboBox();

    private final CCheckBox boldBox = GUIFactory.createCheckBox();

    private final CCheckBox italicBox = GUIFactory.createCheckBox();

    private final CCheckBox underlineBox = GUIFactory.createCheckBox();

    private final CButton okButton = GUIFactory.createButton();

    private final CButton cancelButton = GUIFactory.createButton();

    private Component componentOwner = null;

    /**
     * Last font loaded or built; it is set before any confirmation, so getSelectedFont guards it
     * with the result flag.
     */
    private CFont selectedFont = null;

    public MarkupFontDialog(Frame owner) {
        super(owner, text("FONT", "Font"));

        String[] faces = Graphics2DFactory.getFontList();
        // A null font list leaves the face combo empty.
        if (faces != null) {
            for (int i = 0; i < faces.length; i++) {
                faceCombo.addItem(faces[i]);
            }
        }
        for (int i = 0; i < SIZES.length; i++) {
            sizeCombo.addItem(SIZES[i]);
        }
        // Editable, so the selected item may be typed text rather than an entry of SIZES.
        sizeCombo.setEditable(true);
        boldBox.setText(text("BOLD", "Bold"));
        italicBox.setText(text("ITALIC", "Italic"));
        underlineBox.setText(text("UNDERLINE", "Underline"));
        okButton.setText(Resources.getText(text("OK", "OK")));
        cancelButton.setText(Resources.getText(text("CANCEL", "Cancel")));

        CPanel fieldPanel = GUIFactory.createPanel(new GridLayout(2, 2, 8, 4));
        fieldPanel.add((Component) label("FONT_NAME", "Name"));
        fieldPanel.add((Component) faceCombo);
        fieldPanel.add((Component) label("FONT_SIZE", "Size"));
        fieldPanel.add((Component) sizeCombo);

        CPanel stylePanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEFT));
        stylePanel.add((Component) boldBox);
        stylePanel.add((Component) italicBox);
        stylePanel.add((Component) underlineBox);

        CPanel buttonPanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add((Component) okButton);
        buttonPanel.add((Component) cancelButton);

        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(4, 4));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8, 8, 8)));
        mainPanel.add((Component) fieldPanel, BorderLayout.NORTH);
        mainPanel.add((Component) stylePanel, BorderLayout.CENTER);
        mainPanel.add((Component) buttonPanel, BorderLayout.SOUTH);
        getContentPane().add((Component) mainPanel, BorderLayout.CENTER);

        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        // Starts the controls on the default font; setSelectedFont ignores a null default and
        // leaves them unset.
        setSelectedFont(Graphics2DFactory.getDefaultFont());
        pack();
    }

    private static String text(String key, String defaultText) {
        // A key missing from the resources falls back to the given default text.
        String s = Resources.loadDialogString(key);
        return (s != null) ? s : defaultText;
    }

    private static CLabel label(String key, String defaultText) {
        CLabel label = GUIFactory.createLabel();
        label.setText(text(key, defaultText));
        return label;
    }

    /**
     * @param c the component the dialog is centered on by center()
     */
    public void setComponentOwner(Component c) {
        componentOwner = c;
    }

    /**
     * Places the dialog over the component owner, or over the owner frame without one.
     */
    public void center() {
        // parentFrame may be null as well; BaseDialog.center then centres the dialog on the
        // screen.
        center((componentOwner != null) ? componentOwner : parentFrame);
    }

    /**
     * Shows the given font in the dialog; null is ignored.
     */
    public void setSelectedFont(CFont font) {
        if (font == null) {
            return;
        }
        selectedFont = font;
        faceCombo.setSelectedItem(font.getName());
        // The size is shown as its decimal string, so a size of 12 selects the "12" entry of
        // SIZES.
        sizeCombo.setSelectedItem(String.valueOf(font.getSize()));
        boldBox.setSelected(font.isBold());
        italicBox.setSelected(font.isItalic());
        underlineBox.setSelected(font.isUnderline());
    }

    /**
     * @return the chosen font, or null if the user did not confirm the dialog
     */
    public CFont getSelectedFont() {
        return getResult() ? selectedFont : null;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            CFont font = buildFont();
            if (font == null) {
                // buildFont returned null: the size text did not parse or was not positive.
                return; // no valid size: keep the dialog open
            }
            selectedFont = font;
            setResult(true);
            // Hiding, not disposing, keeps the result and the font readable once setVisible
            // returns.
            setVisible(false);
        } else if (e.getSource() == cancelButton) {
            // After Cancel, getSelectedFont returns null even though selectedFont still holds the
            // font last loaded.
            setResult(false);
            setVisible(false);
        }
    }

    private CFont buildFont() {
        int size;
        try {
            // The trim lets " 13 " parse as 13, while "12.5" or empty text throws and yields null.
            size = Integer.parseInt(String.valueOf(sizeCombo.getCSelectedItem()).trim());
        } catch (NumberFormatException nfe) {
            return null;
        }
        // A size of zero or below is refused the same way.
        if (size <= 0) {
            return null;
        }
        // Style flags are OR-ed together, so bold with underline gives BOLD | UNDERLINE and no box
        // gives PLAIN.
        int style = CFont.PLAIN;
        if (boldBox.isSelected()) {
            style |= CFont.BOLD;
        }
        if (italicBox.isSelected()) {
            style |= CFont.ITALIC;
        }
        if (underlineBox.isSelected()) {
            style |= CFont.UNDERLINE;
        }
        return Graphics2DFactory.createFont(String.valueOf(faceCombo.getCSelectedItem()), style, size);
    }
}

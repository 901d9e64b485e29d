/*
 * Asks the user to pick isotropic or anisotropic scaling with two radio buttons. Both buttons sit
 * in one button group, and isotropic is the initial choice. Callers preset the choice with
 * setIsotropic, show the dialog, then read getResult and isIsotropic. Each visible string has an
 * English default that is replaced by an entry from the VueDialog resources when one is found.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ScalingDialog extends BaseDialog implements ActionListener {

    private CRadioButton isotropicButton = null;

    private CRadioButton anisotropicButton = null;

    private CButton okButton = null;

    private CButton cancelButton = null;

    public ScalingDialog(Frame owner) {
        super(owner, "Scaling");
        // The constructor's title is only a default; a loaded SCALING string replaces it.
        String s = Resources.loadString("SCALING", "VueDialog");
        if (s != null) {
            setTitle(s);
        }
        getContentPane().setLayout(new BorderLayout());
        CPanel mainPanel = GUIFactory.createPanel(new StackLayout(2, 1, 10, 10));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8, 8, 8)));
        CButtonGroup scalingButtonGroup = GUIFactory.createButtonGroup();
        isotropicButton = createRadioButton("ISOTROPIC", "Isotropic");
        anisotropicButton = createRadioButton("ANISOTROPIC", "Anisotropic");
        // Grouping makes the two buttons mutually exclusive, which is why isIsotropic alone can
        // report the choice.
        scalingButtonGroup.add(isotropicButton);
        scalingButtonGroup.add(anisotropicButton);
        isotropicButton.setSelected(true);
        CPanel scalingPanel = createTitledPanel("SCALING", "Scaling");
        scalingPanel.setLayout(new StackLayout(2, 16, 4, 4));
        scalingPanel.add((Component) isotropicButton);
        scalingPanel.add((Component) anisotropicButton);
        mainPanel.add((Component) scalingPanel, BorderLayout.CENTER);
        // buttonPanel
        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 1, 10,
                10));
        buttonPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(4, 4, 4, 4)));
        okButton = GUIFactory.createButton("OK");
        // If the lookup returns null, the button keeps the English label passed to createButton.
        String okText = Resources.getText(Resources.loadDialogString("OK"));
        if (okText != null) {
            okButton.setText(okText);
        }
        cancelButton = GUIFactory.createButton("Cancel");
        String cancelText = Resources.getText(Resources.loadDialogString("CANCEL"));
        if (cancelText != null) {
            cancelButton.setText(cancelText);
        }
        buttonPanel.add((Component) okButton);
        buttonPanel.add((Component) cancelButton);
        mainPanel.add((Component) buttonPanel, BorderLayout.PAGE_END);
        getContentPane().add((Component) mainPanel, BorderLayout.CENTER);
        this.pack();
        // The listeners are attached after pack. Centring on the owner also comes after pack, so
        // the final size is used.
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        this.setLocationRelativeTo(owner);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Both buttons record the result and then close; an event from any other source is
        // ignored.
        if (e.getSource() == cancelButton) {
            setResult(false);
            close();
        }
        if (e.getSource() == okButton) {
            setResult(true);
            close();
        }
    }

    public void setIsotropic(boolean b) {
        // Passing false selects the anisotropic button, and the group then deselects the isotropic
        // one.
        if (b == true) {
            isotropicButton.setSelected(true);
        }
        else {
            anisotropicButton.setSelected(true);
        }
    }

    public boolean isIsotropic() {
        return isotropicButton.isSelected();
    }

    private CPanel createTitledPanel(String resourceName, String name) {
        String s = null;
        // A failed lookup is swallowed and treated like a missing entry, so the given name becomes
        // the title.
        try {
            s = Resources.loadString(resourceName, "VueDialog");
        }
        catch (Exception ex) {
        }

        String title = name;
        if (s != null) {
            title = s;
        }
        CTitledBorder titledBorder = GUIFactory.createTitledBorder(title);
        CPanel panel = GUIFactory.createPanel();
        panel.setBorder(titledBorder);
        return panel;
    }

    private CRadioButton createRadioButton(String resourceName, String name) {
        CRadioButton ret = GUIFactory.createRadioButton();

        String s = null;
        try {
            s = Resources.loadString(resourceName, "VueDialog");
        }
        catch (Exception ex) {
        }

        String text = name;
        if (s != null) {
            text = s;
        }
        ret.setText(text);
        // The action command equals the displayed text, so it is the localized string whenever a
        // resource exists.
        ret.setActionCommand(text);
        return ret;
    }
}

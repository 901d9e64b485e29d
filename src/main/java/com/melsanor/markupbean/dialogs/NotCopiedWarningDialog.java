/*
 * Shows a modal warning that copying is not supported, with a "do not show again" checkbox whose
 * state is kept in a Profile under the "Markup Options" section. showDialog creates the checkbox,
 * builds the content and then makes the dialog visible only if the stored preference allows it.
 * Pressing OK saves the inverse of the checkbox and closes.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.UIManager;

public class NotCopiedWarningDialog extends BaseDialog implements
        ActionListener {
    public static final String SHOW_NOT_COPIED_PREF = "SHOW_INTELLISTAMP_NOTCOPIED_DIALOG";

    private CCheckBox doNotShowAgainBox;

    private Profile profile;

    public NotCopiedWarningDialog(Frame parent, Profile profile) {
        super(parent);
        this.profile = profile;
        setTitle(localize("WARNING"));
    }

    private String localize(String key) {
        return Resources.loadMrkDialogString(key);
    }

    public void showDialog() {
        // The checkbox must be created first because buildContent places doNotShowAgainBox, which
        // is only created here.
        initCheckBox();
        buildContent();
        this.setLocationRelativeTo(getParent());
        setModal(true);
        // When shouldShow returns false, the dialog is built but never shown, so OK is never
        // pressed and the stored preference stays unchanged.
        this.setVisible(shouldShow());
    }

    protected void buildContent() {
        CPanel content = GUIFactory.createPanel(new BorderLayout(10, 10));
        content.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10,
                10)));

        // messages.
        CPanel messagePanel = GUIFactory
                .createPanel(new StackLayout(1, 16, 10, 10));

        CLabel warnLabel = GUIFactory
                .createLabel(localize("INTELLISTAMP_COPY_NOT_SUPPORTED"));

        warnLabel.setIcon(GUIFactory.createIcon(UIManager
                .getIcon("OptionPane.warningIcon")));

        messagePanel.add((Component) warnLabel);

        // ok button.
        CButton okButton = GUIFactory.createButton(localize("OK"));

        // Position the items
        content.add((Component) messagePanel, BorderLayout.PAGE_START);
        content.add((Component) doNotShowAgainBox, BorderLayout.LINE_START);
        content.add((Component) okButton, BorderLayout.LINE_END);

        okButton.addActionListener(this);

        this.getContentPane().add((Component) content);

        this.pack();
        this.setResizable(false);
    }

    private void initCheckBox() {
        doNotShowAgainBox = GUIFactory.createCheckBox();
        doNotShowAgainBox.setText(localize("DO_NOT_SHOW_AGAIN"));
        // The box mirrors the saved setting: a stored false gives a checked box.
        doNotShowAgainBox.setSelected(!shouldShow());
    }

    private Profile getProfile() {
        return this.profile;
    }

    private boolean shouldShow() {
        // With no stored value, the default of true means the warning appears on first use.
        return getProfile().getBoolean(
                "Markup Options",
                SHOW_NOT_COPIED_PREF, true);
    }

    private void storeShowPreference(boolean show) {
        getProfile().addBoolean(
                "Markup Options", SHOW_NOT_COPIED_PREF,
                show);
    }

    public void actionPerformed(ActionEvent ev) {
        // A checked box saves false, so shouldShow returns false on the next call and the dialog
        // stays hidden.
        storeShowPreference(!doNotShowAgainBox.isSelected());
        close();
    }
}

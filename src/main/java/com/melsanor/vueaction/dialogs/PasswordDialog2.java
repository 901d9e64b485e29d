package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Crypto;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Arrays;

// Warning: Always clear the contents of the passwields after use!!!

/**
 * This is the JDialog for editing the password for a document.
 *
 * It returns the documents password as a char array to maximize security when
 * passing passwords in memory. See the Crypto class for other security
 * utilities
 */
public final class PasswordDialog2 extends VueBasicDialog {

    private CPasswordField passwordField = null;
    private CPasswordField confirmField = null;
    /**
     * Owned by the caller after getPassword; it is the field's array and is not cleared here.
     */
    private char[] password = null;

    /**
     * Constructor for PasswordDialog2.
     *
     * @param parent
     */
    public PasswordDialog2(Window parent) {
        super(parent, "SETPASSWORD", null, true);
    }

    /**
     * @see com.melsanor.dialogs.VueBasicDialog#buildDialog()
     */
    protected void buildDialog() {
        super.buildDialog();
        addToCenter(createFieldsPanel());
    }

    /**
     * Returns a panel for the pw fields
     *
     * @return CPanel
     */
    private CPanel createFieldsPanel() {
        CPanel panel = GUIFactory.createPanel();
        panel.setLayout(new StackLayout(2, 5, 10, 10, false));
        CLabel label = GUIFactory.createLabel(getResource("PASSWORD_"));

        passwordField = GUIFactory.createPasswordField("");
        passwordField.setPreferredSize(new Dimension(200, 25));
        panel.add(label);
        panel.add(passwordField);

        label = GUIFactory.createLabel(getResource("CONFIRM_PASSWORD_"));
        confirmField = GUIFactory.createPasswordField("");
        confirmField.setPreferredSize(new Dimension(200, 25));
        panel.add(label);
        panel.add(confirmField);
        return panel;
    }

    /**
     * Returns the secure password array
     *
     * @return char[]
     */
    public char[] getPassword() {
        return password;
    }

    /**
     * Validates that the password fields match and sets the password.
     *
     * @see com.melsanor.dialogs.VueBasicDialog#buttonAction(int)
     */
    protected void buttonAction(int index) {
        switch (index) {
        case 0:
            // Only a nonblank matching pair is stored; on mismatch the dialog stays open because
            // the base action is skipped.
            if (validatePasswords()) {
                // Reads the field again because validatePasswords clears its own copies.
                password = passwordField.getPassword();
            } else {
                password = null;
                return;
            }
            break;
        }
        super.buttonAction(index);
    }

    /**
     * Returns true if the password fields are not blank and contain the same
     * values
     *
     * @return boolean
     *
     * @see java.util.Arrays#equals(char[], char[])
     */
    private boolean validatePasswords() {
        char[] pwd1 = passwordField.getPassword();
        // An empty first field is rejected before the confirmation is read.
        if ((pwd1 == null) || (pwd1.length <= 0)) {
            showWarning("ERROR_NOPASSWORD");
            return false;
        }
        boolean sameflag = false;
        char[] pwd2 = confirmField.getPassword();
        if ((pwd2 != null) && (pwd2.length > 0)) {
            sameflag = Arrays.equals(pwd1, pwd2);
        }
        if (!sameflag) {
          showWarning("ERROR_PASSEORDNOTSAME");
          // Clear the rejected password in memory
          Crypto.obliterate(pwd1);
        }
        // The confirmation copy is always cleared; the first copy is cleared only on mismatch.
        Crypto.obliterate(pwd2);
        return sameflag;
    }
}

package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Authorization;
import com.melsanor.core.Property;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.HashSpec;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.text.MessageFormat;

/**
 * Provides a password entry dialog.
 **/
public final class PasswordDialog extends VueBasicDialog {
    /** Password text field. */
    private CPasswordField passwordField = null;
    /** File name string. */
    private String fileName = null;
    /** Holds the hash spec. */
    private HashSpec hashSpec = null;

    /**
     * Creates a password dialog.
     *
     * @param parent    parent window
     **/
    public PasswordDialog(Window parent) {
        super(parent, "PASSWORD", null, true);
        // A default hash spec is used unless setHashSpec replaces it before the password is
        // hashed.
        hashSpec = new HashSpec();
    }

    /**
     * Sets the file name.
     *
     * @param fileName file name
     **/
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Sets the hash specification.
     *
     * @param hashSpec hash specification
     **/
    public void setHashSpec(HashSpec hashSpec) {
        this.hashSpec = hashSpec;
    }

    /**
     * Convenience routine to get the password prompt.
     *
     * @return the prompt, naming the file if one was set
     **/
    private String getPromptMessage() {
        if (fileName != null) {
            final String format = getResource("ASKPASSWORDFORFILE");
            // The file name is inserted into the localized format, replacing its {0} placeholder.
            return new MessageFormat(format).format(new String[]{ fileName });
        }
        return getResource("ASKPASSWORD");
    }

    /**
     * Builds the dialog.
     **/
    protected void buildDialog() {
        super.buildDialog();
        addToCenter(buildPanel());
    }

    /**
     * Creates the main panel.
     *
     * @return main panel
     **/
    private CPanel buildPanel() {
        CPanel p = GUIFactory.createPanel();
        p.setLayout(new StackLayout(1,
                                    5,
                                    10,
                                    10,
                                    false));

        // build prompt label
        CLabel promptLabel = GUIFactory.createLabel(getPromptMessage());

        // build password field
        passwordField = GUIFactory.createPasswordField("");
        passwordField.setPreferredSize(new Dimension(200, 25));

        p.add((Component) promptLabel);
        p.add((Component) passwordField);

        return p;
    }

    /**
     * Returns the password char array field text.
     *
     * @return password
     **/
    public char[] getPassword() {
        return passwordField.getPassword();
    }

    /**
     * Gets the Authorization current set in the dialog.
     *
     * @return Authorization
     **/
    public Authorization getAuthorization() {
        Authorization auth = null;
        // An Authorization is returned only when the dialog closed with a positive result;
        // otherwise null.
        if (getResult()) {
            auth = new Authorization(new Property[] { new Property("password", hashPassword()) });
        }
        return auth;
    }
    
    /** 
     * Overwrites the password characters obtained from the passwordField.
     */
    public void clearPassword() {
    	// Overwrites only the array returned by this call; whether the field keeps its own copy
    	// depends on getPassword.
    	Crypto.obliterate(getPassword());
    }

    /**
     * Returns the hash of the password, or null if there were any errors
     * calculating the hash.
     *
     * @return hashed password
     **/
    private String hashPassword() {
        String hash = null;
        // The byte copy is overwritten once hashed; the character array from getPassword is not
        // cleared here.
        final byte[] bytes = Crypto.toByteArray(getPassword());
        final byte[] hashed = Crypto.hash(bytes, hashSpec);
        Crypto.obliterate(bytes);
        if (hashed != null) {
            // If the hash fails it stays null, so the password property then carries null.
            hash = Base64.encode(hashed, -1);
        }
        return hash;
    }
}

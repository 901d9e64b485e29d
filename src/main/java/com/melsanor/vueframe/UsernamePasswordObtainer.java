package com.melsanor.vueframe;

import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.Property;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueconnection.CredentialObtainer;

/**
 * Credential obtainer that asks the user for a user name and a password when the session is
 * opened. Name it with the CREDENTIALOBTAINER parameter
 * (com.melsanor.vueframe.UsernamePasswordObtainer); the frame is given to it after creation.
 * The credentials are an Object[] of the user name (String) and password (char[]), as the
 * server's JAASAuthenticator takes them.
 */
public class UsernamePasswordObtainer implements CredentialObtainer
{
    /**
     * The field IDs match the property names read back below, so an ID change must keep both
     * places in step.
     */
    private static final String USERNAME_ID = "Username";
    private static final String PASSWORD_ID = "Password";

    private VueFrame frame = null;

    public UsernamePasswordObtainer()
    {
    }

    /**
     * Sets the frame the dialog belongs to.
     */
    public void setFrame(VueFrame frame)
    {
        this.frame = frame;
    }

    /**
     * Shows the dialog.
     *
     * @return {user name, password}, or null when the user cancels
     */
    @Override
    public Object getCredentials()
    {
        // The frame is whatever setFrame last gave, or null if it was never called.
        final AuthorizationDialog dialog = new AuthorizationDialog(frame);
        dialog.setElements(new GUIElement[] {
                new GUIElementEdit(USERNAME_ID, "USERNAME", "", false),
                new GUIElementEdit(PASSWORD_ID, "PASSWORD", "", true) });
        dialog.show();
        // The result only means anything if show returns after the user has closed the dialog.
        if (!dialog.getResult())
            return null;
        final Property[] values = dialog.collectProperties();
        String name = null;
        char[] password = null;
        // With no collected properties the loop is skipped and null is returned below, as on
        // cancel.
        for (int i = 0; values != null && i < values.length; i++) {
            // A null field value counts as empty text, so an empty name or password still gives
            // credentials.
            final String value = (values[i].getValue() != null) ? values[i].getValue() : "";
            if (USERNAME_ID.equals(values[i].getName()))
                name = value;
            else if (PASSWORD_ID.equals(values[i].getName()))
                password = value.toCharArray();
        }
        // A field missing from the properties also gives null, which the caller cannot tell from a
        // cancel.
        if (name == null || password == null)
            return null;
        return new Object[] { name, password };
    }
}

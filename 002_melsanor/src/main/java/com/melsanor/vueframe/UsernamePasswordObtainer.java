package com.melsanor.vueframe;

import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.Property;
import com.melsanor.vueaction.dialogs.AuthorizationDialog;
import com.melsanor.vueconnection.CredentialObtainer;

import java.nio.charset.StandardCharsets;

/**
 * Credential obtainer that asks the user for a user name and a password when the session is
 * opened. Name it with the CREDENTIALOBTAINER parameter
 * (com.melsanor.vueframe.UsernamePasswordObtainer); the frame is given to it after creation.
 * The credentials are a byte[][] of the UTF-8 user name and password.
 */
public class UsernamePasswordObtainer implements CredentialObtainer
{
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
     * @return {user name, password} as UTF-8 bytes, or null when the user cancels
     */
    @Override
    public Object getCredentials()
    {
        final AuthorizationDialog dialog = new AuthorizationDialog(frame);
        dialog.setElements(new GUIElement[] {
                new GUIElementEdit(USERNAME_ID, "USERNAME", "", false),
                new GUIElementEdit(PASSWORD_ID, "PASSWORD", "", true) });
        dialog.show();
        if (!dialog.getResult())
            return null;
        final Property[] values = dialog.collectProperties();
        byte[] name = null;
        byte[] password = null;
        for (int i = 0; values != null && i < values.length; i++) {
            final String value = values[i].getValue();
            final byte[] bytes = (value != null) ? value.getBytes(StandardCharsets.UTF_8) : new byte[0];
            if (USERNAME_ID.equals(values[i].getName()))
                name = bytes;
            else if (PASSWORD_ID.equals(values[i].getName()))
                password = bytes;
        }
        if (name == null || password == null)
            return null;
        return new byte[][] { name, password };
    }
}

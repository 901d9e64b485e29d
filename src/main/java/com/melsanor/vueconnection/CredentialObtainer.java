package com.melsanor.vueconnection;

/**
 * Plug-in, named by the CREDENTIALOBTAINER parameter, that supplies the credentials the server's
 * authenticator checks when a session is opened. The credentials are serialized and encrypted
 * with the server's public key before they are sent.
 */
public interface CredentialObtainer
{
    /**
     * @return the credentials, or null when none are available
     */
    public Object getCredentials();
}

package com.melsanor.jvueserver;

import com.melsanor.core.VueRemoteException;

/**
 * An "Authenticator" is an object that authenticates principals to the server.
 * The type of data ("credentials") used for authentication depends on the
 * implementation.
 */
public interface Authenticator {
    
    /**
     * Perform initialization activities.
     */
    void initialize();
    
    /**
     * Authenticate the specified credentials. If authentication succeeds, the
     * method returns normally; otherwise, a VueRemoteException is thrown to
     * indicate the specific reason for the failure.
     *
     * @param credentials The credentials.
     * @exception VueRemoteException If the authentication did not succeed.
     */
    void authenticate(Object credentials) throws VueRemoteException;
    
    /**
     * Perform shutdown activities.
     */
    void shutdown();
    
} /* Authenticator */

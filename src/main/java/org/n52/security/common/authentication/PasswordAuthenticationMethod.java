/*
 * Holds the password method URN that PasswordCredential reports, and hands out a fresh
 * CredentialEditor on every call.
 */
package org.n52.security.common.authentication;

/**
 * Authentication with a user name and a password.
 */
public class PasswordAuthenticationMethod {
    public static final String URN = "urn:opengeospatial:authNMethod:OWS:1.0:password";

    /**
     * @param pFlag kept for the callers; nothing here depends on it
     */
    public PasswordAuthenticationMethod(boolean pFlag) {
    }

    public CredentialEditor getCredentialEditor() {
        return new CredentialEditor();
    }
}

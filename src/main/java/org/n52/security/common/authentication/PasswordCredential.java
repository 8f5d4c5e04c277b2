/*
 * Immutable user name and password, exposed both as getters and as username and password fields in
 * that order. SecuritySystemClient joins these fields with commas, and
 * FacadeConfiguration.getCredentialText reads the first one.
 */
package org.n52.security.common.authentication;

import org.n52.security.common.protocol.artifact.SimpleTransferAttribute;
import org.n52.security.common.protocol.artifact.TransferAttribute;

/**
 * A user name and a password.
 */
public class PasswordCredential implements Credential {
    private String mUsername;
    private String mPassword;

    public PasswordCredential(String pUsername, String pPassword) {
        mUsername = pUsername;
        mPassword = pPassword;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public TransferAttribute[] getFields() {
        return new TransferAttribute[] {new SimpleTransferAttribute("username", mUsername),
                                        new SimpleTransferAttribute("password", mPassword)};
    }

    /**
     * Always the password URN, which a WAS ticket request sends as AUTHMETHOD.
     */
    public String getAuthenticationMethodURN() {
        return PasswordAuthenticationMethod.URN;
    }
}

/*
 * Pairs a method URN with a type name; SecuritySystemClient sends the URN as AUTHMETHOD when it
 * asks the WSS for a session.
 */
package org.n52.security.client.enforcement.capabilities;

/**
 * An authentication method a WSS supports, named by its URN.
 */
public class SupportedAuthenticationMethod {
    private String mMethodURN;
    private String mType;

    public SupportedAuthenticationMethod(String pMethodURN, String pType) {
        mMethodURN = pMethodURN;
        mType = pType;
    }

    public String getMethodURN() {
        return mMethodURN;
    }
}

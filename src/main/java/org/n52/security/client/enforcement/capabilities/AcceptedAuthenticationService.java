/*
 * Immutable holder of a Web Authentication Service's name, its URL and its versions; a
 * WASAuthenticationMethod carries one, and SecuritySystemClient posts its ticket request to that
 * URL.
 */
package org.n52.security.client.enforcement.capabilities;

/**
 * A Web Authentication Service the WSS accepts tickets from.
 */
public class AcceptedAuthenticationService {
    private String mName;
    private String mAuthenticationServiceURL;
    private String[] mVersions;

    public AcceptedAuthenticationService(String pName, String pAuthenticationServiceURL, String[] pVersions) {
        mName = pName;
        mAuthenticationServiceURL = pAuthenticationServiceURL;
        mVersions = pVersions;
    }

    public String getName() {
        return mName;
    }

    public String getAuthenticationServiceURL() {
        return mAuthenticationServiceURL;
    }
}

/*
 * Record of one facade: target WSS, credential, authentication method, expiry time and IP filter.
 * Everything but the expiry is fixed at construction. updateExpiration moves the expiry, and
 * FacadeConfigurationManager's watchdog compares it with the clock.
 */
package org.n52.security.extensions.client.securitysystem.processware.connection;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;

/**
 * The configuration of one facade: the WSS it leads to, how it authenticates there,
 * when it expires and which address may use it.
 */
public class FacadeConfiguration {
    private String mFacadeName;
    private String mWssURL;
    private Credential mCredential;
    private SupportedAuthenticationMethod mSupportedMethod;
    /**
     * Absolute expiry in epoch milliseconds; the watchdog treats the facade as expired once this
     * value is below the current time.
     */
    private long mExpiration;
    private String mFilterIP;
    private boolean mIpFilterEnabled;

    /**
     * @param pExpiration the time of expiry in milliseconds since 1970
     * @param pFilterIP the only address allowed when the IP filter is enabled
     */
    public FacadeConfiguration(String pFacadeName, String pWssURL, Credential pCredential,
                               SupportedAuthenticationMethod pSupportedMethod, long pExpiration,
                               String pFilterIP, boolean pIpFilterEnabled) {
        mFacadeName = pFacadeName;
        mWssURL = pWssURL;
        mCredential = pCredential;
        mSupportedMethod = pSupportedMethod;
        mExpiration = pExpiration;
        mFilterIP = pFilterIP;
        mIpFilterEnabled = pIpFilterEnabled;
    }

    public String getWssURL() {
        return mWssURL;
    }

    public Credential getCredential() {
        return mCredential;
    }

    /**
     * Casts the credential, so it works only for facades built with a PasswordCredential and
     * throws ClassCastException otherwise.
     */
    public PasswordCredential getPasswordCredential() {
        return (PasswordCredential) mCredential;
    }

    /**
     * @return the first field of the credential, which names the user
     */
    public String getCredentialText() {
        // Needs at least one credential field; for a PasswordCredential the result is the user
        // name.
        return String.valueOf(mCredential.getFields()[0].getValue());
    }

    public SupportedAuthenticationMethod getSupportedMethod() {
        return mSupportedMethod;
    }

    public long getExpirationAsLong() {
        return mExpiration;
    }

    /**
     * Lets this facade expire <code>pTimeout</code> milliseconds from now.
     */
    public void updateExpiration(long pTimeout) {
        // Counted from now, not from the old expiry: at 1,000,000 ms with a timeout of 600,000 ms,
        // the new expiry is 1,600,000 ms.
        mExpiration = System.currentTimeMillis() + pTimeout;
    }

    public InetAddress getFilterIP() {
        try {
            // Resolved on every call; a literal IP address is parsed without a lookup, while an
            // unresolvable name becomes an IllegalArgumentException that names the facade.
            return InetAddress.getByName(mFilterIP);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Unknown IP filter address of facade '" + mFacadeName + "': " + mFilterIP);
        }
    }

    public boolean isIpFilterEnabled() {
        return mIpFilterEnabled;
    }
}

/*
 * Binds one facade URL to its configuration and builds a SecuritySystemClient for the
 * configuration's WSS, so answers rewritten by that client name the facade URL. The client, and
 * with it its cached session, lives as long as this object.
 */
package org.n52.security.extensions.client.securitysystem.facade;

import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;

/**
 * A facade: the URL under which plain clients reach the WSS of its configuration.
 */
public class Facade {
    private FacadeConfiguration mConfiguration;
    private SecuritySystemClient mSecuritySystemClient;

    public Facade(String pFacadeURL, FacadeConfiguration pConfiguration) {
        mConfiguration = pConfiguration;
        mSecuritySystemClient = new SecuritySystemClient(pConfiguration.getWssURL(), pFacadeURL);
    }

    public FacadeConfiguration getConfiguration() {
        return mConfiguration;
    }

    public SecuritySystemClient getSecuritySystemClient() {
        return mSecuritySystemClient;
    }
}

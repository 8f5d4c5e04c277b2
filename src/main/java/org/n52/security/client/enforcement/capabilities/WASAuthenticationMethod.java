/*
 * Ticket-based method with a fixed URN and type that holds the service issuing the tickets;
 * SecuritySystemClient tests for this subclass to fetch a ticket before asking for a session.
 */
package org.n52.security.client.enforcement.capabilities;

/**
 * Authentication at the WSS with a ticket from a Web Authentication Service.
 */
public class WASAuthenticationMethod extends SupportedAuthenticationMethod {
    public static final String URN = "urn:opengeospatial:authNMethod:OWS:1.0:wauthns";

    private AcceptedAuthenticationService mAccAuthNService;

    public WASAuthenticationMethod(AcceptedAuthenticationService pAccAuthNService) {
        super(URN, "authn:WASType");
        mAccAuthNService = pAccAuthNService;
    }

    public AcceptedAuthenticationService getAccAuthNService() {
        return mAccAuthNService;
    }
}

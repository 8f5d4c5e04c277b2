/*
 * Supplies the ordered field values and the method URN that SecuritySystemClient joins into a
 * credentials parameter.
 */
package org.n52.security.common.authentication;

import org.n52.security.common.protocol.artifact.TransferAttribute;

/**
 * The fields a user authenticates with, for one authentication method.
 */
public interface Credential {
    TransferAttribute[] getFields();

    String getAuthenticationMethodURN();
}

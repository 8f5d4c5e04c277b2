/*
 * Named value kept in a Transferable and looked up by name.
 */
package org.n52.security.common.protocol.artifact;

/**
 * A named value that travels with a {@link Transferable}.
 */
public interface TransferAttribute {
    String getName();

    Object getValue();
}

/*
 * Immutable name and value pair; the value may be any object and is returned exactly as it was
 * given.
 */
package org.n52.security.common.protocol.artifact;

/**
 * A {@link TransferAttribute} holding its name and value as given.
 */
public class SimpleTransferAttribute implements TransferAttribute {
    private String mName;
    private Object mValue;

    public SimpleTransferAttribute(String pName, Object pValue) {
        mName = pName;
        mValue = pValue;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }
}

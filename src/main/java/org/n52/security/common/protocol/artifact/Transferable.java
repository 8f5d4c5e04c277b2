/*
 * Payload text, its content type and its named attributes; the package-private constructor leaves
 * creation to TransferableFactory.
 */
package org.n52.security.common.protocol.artifact;

import java.util.HashMap;

/**
 * A textual payload with its content type and named attributes.
 * Instances are made by the {@link TransferableFactory}.
 */
public class Transferable {
    private String mType;
    private String mPayload;
    /**
     * Keyed by attribute name, so adding a second attribute with the same name replaces the first.
     */
    private HashMap mAttributes = new HashMap();

    Transferable(String pType, String pPayload) {
        mType = pType;
        mPayload = pPayload;
    }

    public void addAttribute(TransferAttribute pAttribute) {
        mAttributes.put(pAttribute.getName(), pAttribute);
    }

    /**
     * @return the attribute with the given name or null
     */
    public TransferAttribute getAttribute(String pName) {
        return (TransferAttribute) mAttributes.get(pName);
    }

    public Object getPayload() {
        return mPayload;
    }

    public String getType() {
        return mType;
    }
}

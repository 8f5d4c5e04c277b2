/*
 * Checked exception that carries an OGC exception code next to its message, and can turn itself
 * back into the XML report that SecuritySystemClient.post parses.
 */
package org.n52.security.common.protocol.artifact;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An exception reported by a service (the WSS, the WAS or a secured service) with an
 * OGC exception report.
 */
public class ServiceException extends Exception {
    public static final String CONTENT_TYPE = "application/vnd.ogc.se_xml";

    private String mErrorCode;

    public ServiceException(String pErrorCode, String pText) {
        super(pText);
        mErrorCode = pErrorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * @return the exception report as payload, with its <code>Content-Type</code> attribute
     */
    public Transferable getAsTransferable() {
        Transferable lTrans = TransferableFactory.getInstance().createTextualTransferable(CONTENT_TYPE,
                createReport(mErrorCode, getMessage()), "UTF-8");
        // The content type is held twice: as the transferable's type and as an attribute named
        // Content-Type.
        lTrans.addAttribute(new SimpleTransferAttribute("Content-Type", CONTENT_TYPE));
        return lTrans;
    }

    /**
     * Creates an exception report holding one exception with the given code and text.
     */
    public static String createReport(String pErrorCode, String pText) {
        // createReport("X", "bad") gives an ExceptionReport of version 1.0.0 that holds one
        // Exception with exceptionCode X and ExceptionText bad. With null text the ExceptionText
        // element is left out; dom4j escapes the text when it serialises.
        Element lReport = DocumentHelper.createElement("ExceptionReport");
        lReport.addAttribute("version", "1.0.0");
        Element lException = lReport.addElement("Exception");
        lException.addAttribute("exceptionCode", pErrorCode);
        if (pText != null) {
            lException.addElement("ExceptionText").setText(pText);
        }
        return lReport.asXML();
    }
}

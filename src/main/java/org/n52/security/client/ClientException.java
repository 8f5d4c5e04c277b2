/*
 * Servlet-level error that can render itself as an OGC exception report: write wraps the message
 * in a report with code NoApplicableCode and sends it to the stream as UTF-8 bytes.
 */
package org.n52.security.client;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;

import org.n52.security.common.protocol.artifact.ServiceException;

/**
 * An error on the client side of the security system, such as an unknown facade.
 */
public class ClientException extends ServletException {
    public ClientException(String pMessage) {
        super(pMessage);
    }

    /**
     * Writes this exception as an exception report to the given stream.
     */
    public void write(OutputStream pOut) throws IOException {
        pOut.write(ServiceException.createReport("NoApplicableCode", getMessage()).getBytes("UTF-8"));
    }
}

/*
 * Form-encoded HTTP client between a facade and its WSS. authenticate obtains a session id and
 * caches it in the instance; doRequest wraps a client request into a DoService call that carries
 * an id and copies the answer to the servlet response. Every call goes through post, which turns
 * an answer with the OGC exception content type into a ServiceException. It also goes through
 * readBody, which reads the error stream for failing statuses. authenticate is synchronized, so
 * concurrent requests share one session.
 */
package org.n52.security.client.securitysystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.TransferAttribute;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.common.protocol.artifact.TransferableFactory;

/**
 * Talks to one WSS (and, for WAS authentication, to a WAS) on behalf of a facade:
 * gets a session and forwards requests with it.
 */
public class SecuritySystemClient {
    private static Logger sLogger = Logger.getLogger(SecuritySystemClient.class);

    private String mWssURL;
    private String mFacadeURL;
    /**
     * Null before the first success and after any renewal that did not end with a new id, because
     * authenticate clears it before trying.
     */
    private String mSessionID;

    /**
     * @param pWssURL the URL of the WSS
     * @param pFacadeURL the URL that stands for the WSS URL in the answers
     */
    public SecuritySystemClient(String pWssURL, String pFacadeURL) {
        mWssURL = pWssURL;
        mFacadeURL = pFacadeURL;
    }

    /**
     * Gets a session at the WSS, first a ticket from the WAS for a {@link WASAuthenticationMethod}.
     * The session is kept and given again unless <code>pRenew</code> is true.
     *
     * @return the session id, or null if the credential was refused
     * @throws ServiceException for any other exception report
     */
    public synchronized String authenticate(SupportedAuthenticationMethod pMethod, Credential pCredential,
                                            boolean pRenew) throws ServiceException, IOException, DocumentException {
        // A cached session is returned without any network call; only pRenew or an empty cache
        // leads on to the services.
        if (mSessionID != null && !pRenew) {
            return mSessionID;
        }
        mSessionID = null;
        StringBuffer lCredentials = new StringBuffer();
        TransferAttribute[] lFields = pCredential.getFields();
        // Field values are joined by commas in field order: a PasswordCredential with user u and
        // password p yields u,p.
        for (int i = 0; i < lFields.length; i++) {
            lCredentials.append(i > 0 ? "," : "").append(lFields[i].getValue());
        }
        try {
            String lCredentialsText = lCredentials.toString();
            // For WAS authentication the joined credentials go to the WAS under the credential's
            // own method URN, and the trimmed answer body (the ticket) replaces them as the
            // credentials sent to the WSS.
            if (pMethod instanceof WASAuthenticationMethod) {
                StringBuffer lTicketRequest = new StringBuffer("SERVICE=WAS&REQUEST=GetTicket");
                addParameter(lTicketRequest, "AUTHMETHOD", pCredential.getAuthenticationMethodURN());
                addParameter(lTicketRequest, "CREDENTIALS", lCredentialsText);
                String lWasURL = ((WASAuthenticationMethod) pMethod).getAccAuthNService().getAuthenticationServiceURL();
                lCredentialsText = new String(readBody(post(lWasURL, lTicketRequest)), "UTF-8").trim();
            }
            StringBuffer lSessionRequest = new StringBuffer("SERVICE=WSS&REQUEST=GetSession");
            addParameter(lSessionRequest, "AUTHMETHOD", pMethod.getMethodURN());
            addParameter(lSessionRequest, "CREDENTIALS", lCredentialsText);
            String lSessionInfo = new String(readBody(post(mWssURL, lSessionRequest)), "UTF-8");
            // The answer is parsed as XML, and the trimmed text of the root's SessionID child
            // becomes the cached id.
            mSessionID = DocumentHelper.parseText(lSessionInfo).getRootElement().elementTextTrim("SessionID");
        } catch (ServiceException e) {
            if (!e.getErrorCode().equals("AuthenticationFailed")) {
                throw e;
            }
            sLogger.warn("Authentication refused: " + e.getMessage());
        }
        return mSessionID;
    }

    /**
     * Forwards the request to the WSS in the given session and writes the answer of the secured
     * service to the response; in a textual answer the WSS URL is replaced by the facade URL.
     *
     * @param pDcpType <code>HTTP_GET</code> or <code>HTTP_POST</code>
     * @throws ServiceException if the answer is an exception report
     */
    public void doRequest(Transferable pRequest, String pSessionID, HttpServletResponse pResponse,
                          String pDcpType) throws ServiceException, IOException, DocumentException {
        StringBuffer lParameters = new StringBuffer("SERVICE=WSS&REQUEST=DoService");
        addParameter(lParameters, "SESSIONID", pSessionID);
        addParameter(lParameters, "DCP", pDcpType);
        addParameter(lParameters, "SERVICEREQUEST", String.valueOf(pRequest.getPayload()));
        // The request must carry a request.pathinfo attribute; its value is sent as text, so a
        // null value becomes the string null.
        addParameter(lParameters, "PATHINFO", String.valueOf(pRequest.getAttribute("request.pathinfo").getValue()));
        // Only POST requests pass on their body's content type and, when present, the query string
        // of the URL.
        if (pDcpType.equals("HTTP_POST")) {
            addParameter(lParameters, "CONTENTTYPE", pRequest.getType());
            TransferAttribute lQueryString = pRequest.getAttribute("request.querystring");
            if (lQueryString != null) {
                addParameter(lParameters, "QUERYSTRING", String.valueOf(lQueryString.getValue()));
            }
        }
        // If the answer is an exception report, post throws here and nothing has been written to
        // pResponse.
        HttpURLConnection lConn = post(mWssURL, lParameters);
        byte[] lBody = readBody(lConn);
        String lContentType = lConn.getContentType();
        pResponse.setStatus(lConn.getResponseCode());
        if (lContentType != null) {
            pResponse.setContentType(lContentType);
            if (lContentType.startsWith("text/") || lContentType.indexOf("xml") >= 0) {
                // ISO-8859-1 keeps every byte, and the ASCII URL reads the same in any ASCII based charset
                lBody = new String(lBody, "ISO-8859-1").replace(mWssURL, mFacadeURL).getBytes("ISO-8859-1");
            }
        }
        pResponse.getOutputStream().write(lBody);
    }

    /**
     * Appends &name=value with the value URL-encoded as UTF-8: a&b=c becomes a%26b%3Dc and a space
     * becomes +. URLEncoder rejects null, so every value must be set.
     */
    private void addParameter(StringBuffer pParameters, String pName, String pValue)
            throws UnsupportedEncodingException {
        pParameters.append('&').append(pName).append('=').append(URLEncoder.encode(pValue, "UTF-8"));
    }

    /**
     * Posts the form encoded parameters to the URL.
     *
     * @throws ServiceException if the answer is an exception report
     */
    private HttpURLConnection post(String pURL, StringBuffer pParameters)
            throws ServiceException, IOException, DocumentException {
        sLogger.debug("POST " + pURL + ": " + pParameters);
        HttpURLConnection lConn = (HttpURLConnection) new URL(pURL).openConnection();
        lConn.setDoOutput(true);
        lConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream lOut = lConn.getOutputStream();
        lOut.write(pParameters.toString().getBytes("UTF-8"));
        lOut.close();
        // Asking for the content type sends the request and waits for the answer headers.
        String lContentType = lConn.getContentType();
        // The report is read completely and converted from its first Exception element's code and
        // text, the layout that ServiceException.createReport writes.
        if (lContentType != null && lContentType.startsWith(ServiceException.CONTENT_TYPE)) {
            String lReport = new String(readBody(lConn), "UTF-8");
            Element lException = DocumentHelper.parseText(lReport).getRootElement().element("Exception");
            throw new ServiceException(lException.attributeValue("exceptionCode"),
                                       lException.elementText("ExceptionText"));
        }
        return lConn;
    }

    private byte[] readBody(HttpURLConnection pConn) throws IOException {
        // HttpURLConnection throws from getInputStream for status 400 and above, so those bodies
        // come from the error stream; when that stream is null, the result is an empty array.
        InputStream lIn = (pConn.getResponseCode() >= 400) ? pConn.getErrorStream() : pConn.getInputStream();
        return (lIn == null) ? new byte[0] : TransferableFactory.readFully(lIn);
    }
}

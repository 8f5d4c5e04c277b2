/*
 * Routes requests whose path starts with /facadeName to a Facade built from that name's stored
 * configuration, and forwards them through the facade's SecuritySystemClient. init must run first:
 * it sets the static config paths and configures FacadeConfigurationManager. doGet and doPost both
 * strip the facade name from the path, call findFacade, which creates, caches and refreshes the
 * Facade, and apply the IP filter. GET then sends a re-encoded query string as text, while POST
 * sends the body stream plus the query string as an attribute. forwardRequest authenticates,
 * performs the request and retries once when authentication fails. mFacades is shared by all
 * request threads and is accessed only inside the synchronized findFacade.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.n52.security.client.ClientException;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.securitysystem.SecuritySystemClient;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.ServiceException;
import org.n52.security.common.protocol.artifact.SimpleTransferAttribute;
import org.n52.security.common.protocol.artifact.TransferAttribute;
import org.n52.security.common.protocol.artifact.Transferable;
import org.n52.security.common.protocol.artifact.TransferableFactory;
import org.n52.security.extensions.client.securitysystem.facade.Facade;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;

/**
 * <p>This serlvet acts as a gateway to the secured services/the Web Security Service.
 * It authenticates a user againt the WSS and then forwards
 * the request to the WSS. <br>
 * For each known facade name it creates a {@link Facade} object on-the-fly
 * and keeps it for all further accesses.
 * </p>
 * <p>This servlet requires those initialisation parameters to be set:
 * <ul>
 * <li><code>facadeConfigFile</code>: path to the Facade configuration file to search for a previous
 * configuration used to acces the WSS</li>
 * <li><code>proxyConfigFile</code>: path to the proxy configuration file to load the configuration
 * settings needed if there is a server behind a proxy that has to be used as target for the request.</li>
 * <li><code>transientFacadeTimeout</code>: The timeout in seconds to automatically delete the temporary
 * Facade (= Security System Client in a virtual proxy), if not longer used/needed</li>
 * <li><code>expirationCheckInterval</code>: Interval in seconds to check if the {@link Facade} has expired</li>
 * <li><code>reloginPageUrl</code>: The URL to relogin the Facade, if it expired or does not even excist.
 * The user is automatically redirected to this site.</li>
 * <li><code>facadeServletPath</code>: the path under which the {@link SecurityGatewayServlet} can be
 * found.</li>
 * </ul>
 * </p>
 */
public class SecurityGatewayServlet extends HttpServlet {
    /** Persistent Facade config manager */
    private FacadeConfigurationManager mFacadeConfigManager;

    /** This variable stores the Facades created by the system */
    private HashMap mFacades = new HashMap();
    /**
     * A null or empty value means no redirect, and the ClientException for an unknown facade is
     * rethrown instead.
     */
    private String mReloginPageURL = "";

    /** Logger */
    private static Logger sLogger = Logger.getLogger(SecurityGatewayServlet.class);

    /**
     * Static fields written by init, so when several servlet instances initialise, the last one's
     * values are kept.
     */
    public static String FACADE_CONFIG_FILE;
    public static String PROXY_CONFIG_FILE;

    /**
     * Initialises this Servlet with the init parameters and loads the persitent facade
     * configuraion file manager as well as the proxy configuration (if any).
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        FACADE_CONFIG_FILE = getInitParameter("facadeConfigFile");
        PROXY_CONFIG_FILE = getInitParameter("proxyConfigFile");

        // Seconds are converted to milliseconds, e.g. 1800 becomes 1800000. A missing parameter
        // makes Long.parseLong throw, and init fails.
        long lTransientFacadeTimeout = Long.parseLong(this.getInitParameter("transientFacadeTimeout")) * 1000;
        long lWatchdogInterval = Long.parseLong(this.getInitParameter("expirationCheckInterval")) * 1000;
        mReloginPageURL = this.getInitParameter("reloginPageUrl");
        sLogger.info("Relogin url: " + mReloginPageURL);

        String lFacadeServletPath = this.getInitParameter("facadeServletPath");

        
        //get the persistentFacadeManager
        mFacadeConfigManager = FacadeConfigurationManager.getInstance(new File(FACADE_CONFIG_FILE));
        mFacadeConfigManager.setTransientFacadeTimeout(lTransientFacadeTimeout);
        mFacadeConfigManager.setExpirationWatchdogInterval(lWatchdogInterval);
        mFacadeConfigManager.setFacadeServletPath(lFacadeServletPath);
        
        // load proxy settings 
        ProxySettingsHandler.loadInProxySettings();
    }

    /**
     * Receive an HTTP GET request from the client and respond by forwarding this request to the WSS.
     */
    public void doGet(HttpServletRequest request,
                      HttpServletResponse response) throws ServletException, IOException {
        // Path info after the facade name, e.g. "/ows" for "/myFacade/ows", which is sent to the
        // client as an attribute.
        String lAdditionalPathInfo = extractAdditionalPathInfo(request);
        Facade lFacade = null;
        try {
            lFacade = findFacade(request);
            if (isBlockedByIPFilter(request, lFacade)) {
              response.sendError(HttpServletResponse.SC_FORBIDDEN, "Your IP address was blocked");
              return;
            }
        } catch (ClientException e) {
            // An unknown or expired facade redirects to the relogin page when one is configured;
            // otherwise the exception propagates.
            if (mReloginPageURL != null && !(mReloginPageURL.equals(""))) {
                response.sendRedirect(mReloginPageURL);
                return;
            }
            throw e;
        }
                
        String  owsRequest =  getQueryString(request);
        Transferable lTrans = TransferableFactory.getInstance().createTextualTransferable("text/plain",
                owsRequest, "UTF-8");

        // The client receives the part of the path after the facade name under the attribute name
        // "request.pathinfo".
        lTrans.addAttribute(new SimpleTransferAttribute("request.pathinfo", lAdditionalPathInfo));
        forwardRequest(lTrans, lFacade, response, "HTTP_GET");
    }
    
    /**
     * Rebuilds the query string from the parsed parameters instead of passing the raw text. Each
     * key and value is URL-encoded in UTF-8, and the values of a repeated key are joined with
     * commas. For example, x=1 2&k=a&k=b becomes x=1+2&k=a,b, in parameter map order.
     */
    private String getQueryString(HttpServletRequest pRequest) throws IOException {
        String lQueryString = pRequest.getQueryString();
        
        
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("QuerySting (original): " + lQueryString);
        }

      // A missing query string returns "", which doPost uses to skip the query string attribute.
      if (lQueryString == null) {
        sLogger.debug("Query string is null. Setting to empty string");
        return "";
      }
        StringBuffer lBuffer = new StringBuffer(lQueryString.length());
        Map lMap = pRequest.getParameterMap();
        for (Iterator lIt = lMap.entrySet().iterator(); lIt.hasNext();) {
            Map.Entry lEntry = (Map.Entry) lIt.next();
            lBuffer.append(URLEncoder.encode((String) lEntry.getKey(), "UTF-8"));
            lBuffer.append("=");
            String[] lValues = (String[]) lEntry.getValue();
            for (int i = 0; i < lValues.length; i++) {
                String lValue = lValues[i];
                // commas stay as they are: they separate the values of a list
                lBuffer.append(URLEncoder.encode(lValue, "UTF-8").replace("%2C", ","));
                // The comma between values uses the same separator as commas inside a value, so
                // both read the same downstream.
                if(i < (lValues.length -1 ))lBuffer.append(",");
            }
            lBuffer.append("&");
        }
        // Drops the trailing '&' left after the last parameter; an empty parameter map yields "".
        if(lBuffer.length()>0)lBuffer.deleteCharAt(lBuffer.length()-1);
        
        lQueryString = lBuffer.toString();
        
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("QuerySting (new)" + lQueryString);
        }
        
        return lQueryString;
        
    }
     /**
     * Checks to see if the user's IP address is blocked from accessing the service.
     * 
     * @return true if the IP filter is enabled and the remote address is not the allowed one; otherwise false.
     */
    private boolean isBlockedByIPFilter(HttpServletRequest request, Facade facade) {

        // facade is never null here, because findFacade either returns one or throws.
        FacadeConfiguration lFacadeConfiguration = facade.getConfiguration();
        if (!lFacadeConfiguration.isIpFilterEnabled())
          return false;
        return !request.getRemoteAddr().equals(lFacadeConfiguration.getFilterIP().getHostAddress());
    }

    /**
     * Receive an HTTP POST request from the client and respond by forwarding this request to the WSS.
     */
    public void doPost(HttpServletRequest request,
                       HttpServletResponse response) throws ServletException, IOException {
        Facade lFacade = null;
        String lAdditionalPathInfo = extractAdditionalPathInfo(request);

        try {
            lFacade = findFacade(request);
            if (isBlockedByIPFilter(request, lFacade)) {
              response.sendError(HttpServletResponse.SC_FORBIDDEN, "Your IP address was blocked");
              return;
            }
        } catch (ClientException e) {
            if (mReloginPageURL != null && !(mReloginPageURL.equals(""))) {
                response.sendRedirect(mReloginPageURL);
                return;
            }
            throw e;
        }
        
        // Content type and encoding may be null and are passed to the transferable unchanged.
        String lEncoding = request.getCharacterEncoding();
        String lContentType = request.getContentType();
        // The body stream is wrapped, not read here; it is consumed later when the client forwards
        // the request.
        Transferable lTrans = TransferableFactory.getInstance().createStreamTransferable(
                                                                                         lContentType,
                                                                                         request.getInputStream(),
                                                                                         lEncoding);

        lTrans.addAttribute(new SimpleTransferAttribute("request.pathinfo", lAdditionalPathInfo));
        // The query string becomes an attribute only when it is non-empty, so a POST without one
        // carries no "request.querystring".
        String lQueryString = getQueryString(request);
        if(lQueryString.length()>0) {
            lTrans.addAttribute(new SimpleTransferAttribute("request.querystring", lQueryString));
        }
        forwardRequest(lTrans, lFacade, response, "HTTP_POST");
    }

    /**
     * Removes the first "/name" from the path info, e.g. "/myFacade/ows/wms" gives "/ows/wms".
     * Pattern.quote keeps characters in the name from acting as regex syntax. No path info gives
     * "".
     */
    private String extractAdditionalPathInfo(HttpServletRequest request) {
         String lPathInfo = request.getPathInfo();
        lPathInfo = (lPathInfo == null) ? "" : lPathInfo;
        String lFacadeName = getFacadeName(request);
        String lFacadePathPart = "/" + lFacadeName;
        String lAdditionalPathInfo = lPathInfo.replaceFirst(Pattern.quote(lFacadePathPart), "");
        return lAdditionalPathInfo;
    }

    /**
     * Excecutes the request. If the sessionID is not valid, reauthenticates first and then does
     * the request.
     */
    private void forwardRequest(Transferable request, Facade pFacade,
                                HttpServletResponse response,
                                String pDcpType) throws IOException {
        try {
        	// Fetched before authenticating, because the authentication failure message and the
        	// error payload are both written to it.
        	ServletOutputStream out = response.getOutputStream();

            SecuritySystemClient secSysClient = pFacade.getSecuritySystemClient();
            FacadeConfiguration lFacConf = pFacade.getConfiguration();

            SupportedAuthenticationMethod authNMethod = lFacConf.getSupportedMethod();
            Credential credential = lFacConf.getCredential();

            // At most two passes run: retries 0, then 1 after an AuthenticationFailed error.
            int retries = 0; //retry counter
            boolean retry = true; //flag to allow one retry to authenticate but not infinit loops

            while (retry && (retries <= 1)) {
                try {
                    // The third argument is false on the first pass and true on the retry.
                    String sessionID = secSysClient.authenticate(
                                                                 authNMethod, credential, (retries > 0));

                    // A null session ID writes an error naming the user to the response instead of
                    // forwarding, and does not trigger a retry.
                    if (sessionID != null) {
                        //continue normal!
                        secSysClient.doRequest(request, sessionID, response, pDcpType);
                    } else {
                        String lCredText = "";
                        if (credential instanceof PasswordCredential) {
                            lCredText = ((PasswordCredential) credential).getUsername();
                        } else {
                            lCredText = lFacConf.getCredentialText();
                        }
                        new ClientException("User '" + lCredText +
                                            "' could not be authenticated at the WSS.").write(out);
                    }
                    retry = false; // no error on the first try, no retry needed
                } catch (ServiceException se) {
                    // Only an "AuthenticationFailed" code on the first pass causes a retry. Any
                    // other code, or a second failure, copies the exception's Content-Type,
                    // Content-Encoding and Cookie attributes into headers and writes its payload.
                    if ((retries < 1) && se.getErrorCode().equals("AuthenticationFailed")) {
                        retries++; // retry 1 times
                    } else {
                        retry = false; // on the second pass or if not an AuthenticationFailed ex we don't retry.
                        Transferable lAsTransferable = se.getAsTransferable();
                        addHeader(response, lAsTransferable.getAttribute("Content-Type"));
                        addHeader(response, lAsTransferable.getAttribute("Content-Encoding"));
                        addHeader(response, lAsTransferable.getAttribute("Cookie"));
                        // getBytes uses the platform default charset for the payload text.
                        out.write(lAsTransferable.getPayload().toString().getBytes());
                    }
                }
            }
 	        out.flush();
            out.close();
        } catch (Exception e) {
            sLogger.error(e, e);
            // An error status can only be sent before the response is committed; otherwise the
            // failure is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The request could not be forwarded.");
            }
        }
    }

    /**
     * Absent attributes are skipped; the attribute value must be a String or the cast throws.
     */
    private void addHeader(HttpServletResponse pResp, TransferAttribute pAttribute) {
        if (pAttribute == null) return;
        pResp.addHeader( pAttribute.getName(), (String) pAttribute.getValue() );
    }
    
    /**
     * Find the Facade for the pathinfo request part <code>facadeName</code>.
     *
     * @param pRequest the Servlet request with pathdata
     * @return the Facade for the requested facade name
     * @throws ClientException if no configuration exists for the requested facade name
     */
    private synchronized Facade findFacade(HttpServletRequest pRequest) throws ClientException {
        // Synchronized on the servlet, so two concurrent first requests for one name cannot create
        // two Facades; as a result, every request's lookup runs one at a time.
        String facadeName = getFacadeName(pRequest);
        
        Facade lFacade = (Facade) this.mFacades.get(facadeName);
        FacadeConfiguration lFacConf = mFacadeConfigManager.find(facadeName);
        if (lFacConf != null) {
            // Every access pushes the expiration forward by the transient timeout, including
            // accesses to an already cached facade.
            lFacConf.updateExpiration(mFacadeConfigManager.getTransientFacadeTimeout());        
            if (lFacade == null) {
                
                String lAdditionalPathInfo = extractAdditionalPathInfo(pRequest);
                String lMereFacadeUrlString = pRequest.getRequestURL().toString().replaceAll(Pattern.quote(lAdditionalPathInfo) + "$","");
                lFacade = new Facade(lMereFacadeUrlString, lFacConf);
                mFacades.put(facadeName, lFacade);
            }
            // The cache is keyed by name only, so later requests reuse the first Facade, while the
            // stored configuration is still looked up each time.
            return lFacade;
        } else {
            sLogger.warn("Requested unknown facade URL: " + facadeName);
            throw new ClientException("Requested facade '" + facadeName +
                                      "' hasn't been created yet or has expired. Please relogin.");
        }

    }

    /**
     * Returns the first path segment after the leading '/', e.g. "/myFacade/ows" and "/myFacade"
     * both give "myFacade". Returns null for a missing path, an empty path or "/" alone.
     */
    public static String getFacadeName(HttpServletRequest pRequest) {
        // the pathInfo should begin with the name of the Facade
        String lPathinfo = pRequest.getPathInfo();
        
        if ((lPathinfo == null) || lPathinfo.equals("") || (lPathinfo.length() <= 1)) {
            return null;
        }
        
        if (!(lPathinfo.startsWith("/"))) {
            throw new IllegalArgumentException("No additional path info starting with '/' available.");
        }
        // search for  next "/" or none
        // the name is between the first and the new "/"
        int lEndIndex = lPathinfo.indexOf("/", 1);

        if (lEndIndex == -1)
            lEndIndex = lPathinfo.length();

        String name = lPathinfo.substring(1, lEndIndex);
        return name;
    }
}

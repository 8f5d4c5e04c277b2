/*
 * End-to-end tests of SecurityGatewayServlet in embedded Jetty under /gateway. It works with a
 * separately launched WSS process from stubs/WssStub.java, which also serves /was, and a secured
 * service on the JDK HTTP server that echoes each request. start writes the facade file and brings
 * up the service, the WSS and then the gateway. The tests then call facades through the gateway
 * and inspect the echoed text. Facades differ in password, method, expiry and IP filter, so each
 * test meets one outcome: success, refusal, 403, redirect or a passed-on exception report.
 */
package org.n52.security.extensions.client.securitysystem.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Hashtable;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.client.enforcement.capabilities.AcceptedAuthenticationService;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.common.authentication.PasswordAuthenticationMethod;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.common.protocol.artifact.TransferableFactory;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.tools.FacadePersistencyManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The servlet in Jetty, the WSS/WAS stand-in of stubs/, and a secured service that echoes what it gets.
 */
public class SecurityGatewayServletTest {
    /**
     * Relative to the working directory, like stubs/ below, so the tests must run from the project
     * root.
     */
    private static File sDir = new File("target/gateway-test");
    private static File sFacadeFile = new File(sDir, "facades.xml");
    private static String sWssURL;
    private static Process sWss;
    private static HttpServer sService;
    private static Server sGateway;
    private static String sGatewayURL;

    @BeforeClass
    public static void start() throws Exception {
        sService = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        sService.createContext("/", new HttpHandler() {
            public void handle(HttpExchange pExchange) throws IOException {
                String lType = "text/plain";
                // The echo holds the method, the URI with its query, the request Content-Type and
                // the body, and ends with at plus the WSS URL. A test can then see whether the
                // gateway replaced that URL with the facade URL.
                String lBody = pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " "
                        + pExchange.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(TransferableFactory.readFully(pExchange.getRequestBody()), "UTF-8") + " at " + sWssURL;
                // Requests to /error get an OGC exception report with that content type instead.
                if (pExchange.getRequestURI().getPath().equals("/error")) {
                    lType = "application/vnd.ogc.se_xml";
                    lBody = "<ExceptionReport><Exception exceptionCode=\"InvalidParameterValue\"><ExceptionText>bad"
                            + "</ExceptionText></Exception></ExceptionReport>";
                }
                pExchange.getResponseHeaders().set("Content-Type", lType);
                pExchange.sendResponseHeaders(200, lBody.getBytes("UTF-8").length);
                pExchange.getResponseBody().write(lBody.getBytes("UTF-8"));
                pExchange.close();
            }
        });
        sService.start();
        sDir.mkdirs();
        // A free port is found by binding and releasing a socket; the WSS process is then told to
        // listen on it.
        ServerSocket lFree = new ServerSocket(0);
        sWssURL = "http://localhost:" + lFree.getLocalPort() + "/wss";
        lFree.close();
        startWss();

        String lWasURL = sWssURL.replace("/wss", "/was");
        long lFarAhead = System.currentTimeMillis() + 3600000;
        Hashtable lTable = new Hashtable();
        // demo expires in 30 seconds, so the expiry test can tell that the expiry moved. blocked
        // admits only a non-local address. wrongpw and wrongwas carry refused passwords, the
        // second through the WAS.
        lTable.put("demo", facade(null, "secret", System.currentTimeMillis() + 30000, false));
        lTable.put("blocked", facade(null, "secret", lFarAhead, true));
        lTable.put("wrongpw", facade(null, "wrong", lFarAhead, false));
        lTable.put("was", facade(lWasURL, "secret", lFarAhead, false));
        lTable.put("wrongwas", facade(lWasURL, "bad", lFarAhead, false));
        FacadePersistencyManager.saveFacades(lTable, sFacadeFile);
        // A proxy file that does not exist makes ProxySettingsHandler log and set nothing, so this
        // gateway connects directly.
        sGateway = startGateway("no-such-proxy-file");
        sGatewayURL = "http://localhost:" + ((ServerConnector) sGateway.getConnectors()[0]).getLocalPort() + "/gateway/";
    }

    @AfterClass
    public static void stop() throws Exception {
        sGateway.stop();
        sWss.destroy();
        sService.stop(0);
    }

    /** A facade for alice: a password facade, or a WAS facade where a WAS URL is given. */
    private static FacadeConfiguration facade(String pWasURL, String pPassword, long pExpiration, boolean pFiltered) {
        // A non-null WAS URL selects the WAS method; pFiltered both enables the filter and sets a
        // non-loopback address, so local callers are refused.
        SupportedAuthenticationMethod lMethod = (pWasURL == null)
                ? new SupportedAuthenticationMethod(PasswordAuthenticationMethod.URN, "authn:PasswordType")
                : new WASAuthenticationMethod(new AcceptedAuthenticationService("WAS", pWasURL, new String[] {"1.1"}));
        return new FacadeConfiguration("", sWssURL, new PasswordCredential("alice", pPassword), lMethod, pExpiration,
                pFiltered ? "192.0.2.1" : "127.0.0.1", pFiltered);
    }

    /** Starts the stand-in as the README does, and waits until it listens. */
    private static void startWss() throws Exception {
        URL lURL = new URL(sWssURL);
        // Runs the single-file Java source with the port, the echo service's base URL and the
        // user:password pair that the passing facades use, logging to wss.log.
        sWss = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/WssStub.java",
                String.valueOf(lURL.getPort()), "http://localhost:" + sService.getAddress().getPort() + "/", "alice:secret")
                .redirectErrorStream(true).redirectOutput(new File(sDir, "wss.log")).start();
        // Tries to connect every 100 ms for up to 300 attempts, about 30 seconds, and returns once
        // the port accepts; after that it returns without error.
        for (int i = 0; i < 300; i++) {
            try {
                new Socket("localhost", lURL.getPort()).close();
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    private static Server startGateway(String pProxyConfigFile) throws Exception {
        Server lServer = new Server(new InetSocketAddress("localhost", 0));
        ServletContextHandler lContext = new ServletContextHandler();
        ServletHolder lHolder = lContext.addServlet(SecurityGatewayServlet.class, "/gateway/*");
        lHolder.setInitParameter("facadeConfigFile", sFacadeFile.getPath());
        lHolder.setInitParameter("proxyConfigFile", pProxyConfigFile);
        lHolder.setInitParameter("transientFacadeTimeout", "600");
        lHolder.setInitParameter("expirationCheckInterval", "60");
        lHolder.setInitParameter("reloginPageUrl", "http://localhost/relogin.html");
        lHolder.setInitParameter("facadeServletPath", "/gateway");
        lServer.setHandler(lContext);
        lServer.start();
        return lServer;
    }

    /** @return the connection, with its answer received */
    private static HttpURLConnection call(String pURL, String pXmlBody) throws IOException {
        // NO_PROXY keeps test calls to the gateway direct even while the proxy test has set
        // JVM-wide proxy properties.
        HttpURLConnection lConn = (HttpURLConnection) new URL(pURL).openConnection(Proxy.NO_PROXY);
        // Redirects are not followed, so the relogin test can read the Location header.
        lConn.setInstanceFollowRedirects(false);
        if (pXmlBody != null) {
            lConn.setDoOutput(true);
            lConn.setRequestProperty("Content-Type", "text/xml");
            lConn.getOutputStream().write(pXmlBody.getBytes("UTF-8"));
        }
        lConn.getResponseCode();
        return lConn;
    }

    private static String body(String pFacadePath) throws IOException {
        // getInputStream throws for status 400 and above, so body suits only calls expected to
        // succeed.
        return new String(TransferableFactory.readFully(call(sGatewayURL + pFacadePath, null).getInputStream()), "UTF-8");
    }

    @Test
    public void getReachesTheServiceAndMovesTheExpiry() throws Exception {
        // The encoded %26 and %3D in B must reach the service still encoded, not split into extra
        // parameters.
        HttpURLConnection lConn = call(sGatewayURL + "demo/extra/path?A=1&B=2%26C%3D3", null);
        String lBody = new String(TransferableFactory.readFully(lConn.getInputStream()), "UTF-8");
        assertEquals("text/plain", lConn.getContentType());
        assertTrue(lBody, lBody.startsWith("GET /extra/path?") && lBody.contains("A=1") && lBody.contains("B=2%26C%3D3"));
        // The service ends its text with the WSS URL, so finding the facade URL there proves the
        // answer was rewritten.
        assertTrue(lBody, lBody.endsWith(" at " + sGatewayURL + "demo"));
        long lExpiration = FacadeConfigurationManager.getInstance(sFacadeFile).find("demo").getExpirationAsLong();
        // demo was saved to expire 30 seconds after start, so an expiry more than 500 seconds
        // ahead shows the request moved it.
        assertTrue(lExpiration > System.currentTimeMillis() + 500000);
    }

    @Test
    public void postReachesTheServiceWithBodyTypePathAndQuery() throws Exception {
        HttpURLConnection lConn = call(sGatewayURL + "demo/wfs?X=1", "<GetFeature a=\"&amp;\"/>");
        String lBody = new String(TransferableFactory.readFully(lConn.getInputStream()), "UTF-8");
        // Method, path, query, the text/xml content type and the body with its entity must all
        // reach the service unchanged.
        assertTrue(lBody, lBody.startsWith("POST /wfs?X=1 text/xml <GetFeature a=\"&amp;\"/> at "));
    }

    @Test
    public void ipFilterBlocksOtherAddresses() throws Exception {
        assertEquals(403, call(sGatewayURL + "blocked/x", null).getResponseCode());
    }

    @Test
    public void unknownOrNoFacadeRedirectsToRelogin() throws Exception {
        assertEquals("http://localhost/relogin.html", call(sGatewayURL + "nosuchfacade/x", null).getHeaderField("Location"));
        // A POST to the bare gateway URL names no facade and is redirected just like an unknown
        // facade.
        assertEquals("http://localhost/relogin.html", call(sGatewayURL, "<a/>").getHeaderField("Location"));
    }

    @Test
    public void refusedPasswordIsReported() throws Exception {
        assertTrue(body("wrongpw/x").contains("User 'alice' could not be authenticated at the WSS."));
    }

    @Test
    public void restartedWssIsRetriedWithANewSession() throws Exception {
        assertTrue(body("demo/a").startsWith("GET /a "));
        // After the first call the gateway holds a session; the WSS process is then killed and
        // awaited, so the next call meets a closed port.
        sWss.destroy();
        sWss.waitFor();
        HttpURLConnection lDown = call(sGatewayURL + "demo/b", null);
        String lError = new String(TransferableFactory.readFully(lDown.getErrorStream()), "UTF-8");
        startWss();
        // The failed call must give status 500 with a body that lacks the word Exception; after
        // the WSS restarts, the same facade must work again.
        assertEquals(500, lDown.getResponseCode());
        assertFalse(lError, lError.contains("Exception"));
        assertTrue(body("demo/b").startsWith("GET /b "));
    }

    @Test
    public void wasFacadeGetsTicketThenSession() throws Exception {
        String lBody = body("was/w?Q=1");
        assertTrue(lBody, lBody.startsWith("GET /w?Q=1 ") && lBody.endsWith(" at " + sGatewayURL + "was"));
        // wrongwas fails at the WAS step and must produce the same refusal message as a wrong
        // password sent straight to the WSS.
        assertTrue(body("wrongwas/c").contains("User 'alice' could not be authenticated at the WSS."));
    }

    @Test
    public void serviceExceptionReportReachesTheCaller() throws Exception {
        // SecuritySystemClient.post turns this content type into a ServiceException, so the report
        // reaches the caller only if the gateway writes it out again with the same type and code.
        assertEquals("application/vnd.ogc.se_xml", call(sGatewayURL + "demo/error", null).getContentType());
        assertTrue(body("demo/error").contains("exceptionCode=\"InvalidParameterValue\""));
    }

    @Test
    public void proxyFromTheProxyFileIsUsed() throws Exception {
        // A plain server socket receives the proxied request and never answers; the 20-second
        // accept timeout keeps the test from hanging when nothing arrives.
        ServerSocket lProxy = new ServerSocket(0);
        lProxy.setSoTimeout(20000);
        File lProxyFile = new File(sDir, "proxy.properties");
        FileWriter lWriter = new FileWriter(lProxyFile);
        lWriter.write("http.proxyHost=localhost\nhttp.proxyPort=" + lProxy.getLocalPort() + "\nhttp.nonProxyHosts=\n");
        lWriter.close();
        final Server lGateway = startGateway(lProxyFile.getPath());
        try {
            // The call runs on its own thread because the proxy never answers, and the call would
            // otherwise block the test.
            new Thread() {
                public void run() {
                    try {
                        call(lGateway.getURI() + "gateway/demo/x", null);
                    } catch (IOException e) {
                        // the proxy answers nothing
                    }
                }
            }.start();
            Socket lRequest = lProxy.accept();
            // A proxied HTTP request names its absolute target in the first line, so this line
            // shows that the gateway posted to the WSS through the proxy.
            assertEquals("POST " + sWssURL + " HTTP/1.1",
                    new BufferedReader(new InputStreamReader(lRequest.getInputStream())).readLine());
            lRequest.close();
        } finally {
            lProxy.close();
            lGateway.stop();
            // The properties are JVM-wide; left set, they would route other gateways' WSS calls to
            // the closed socket.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.nonProxyHosts");
        }
    }
}

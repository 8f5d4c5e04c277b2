/*
 * Copies the proxy host, port and non-proxy list from a properties file into JVM-wide system
 * properties. Every later HttpURLConnection consults these, including SecuritySystemClient's posts
 * to the WSS and the WAS.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Applies the proxy settings of the proxy configuration file to the outgoing HTTP requests.
 */
public class ProxySettingsHandler {
    private static Logger sLogger = Logger.getLogger(ProxySettingsHandler.class);

    private static final String[] PROXY_PROPERTIES = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};

    /**
     * Reads the properties file named by {@link SecurityGatewayServlet#PROXY_CONFIG_FILE} and sets
     * the proxy properties it holds for this JVM, empty ones too (an empty <code>http.nonProxyHosts</code>
     * lets even localhost go through the proxy). No file or no settings: no proxy.
     */
    public static void loadInProxySettings() {
        if (SecurityGatewayServlet.PROXY_CONFIG_FILE == null) {
            sLogger.info("No proxy configuration file given; no proxy is used.");
            return;
        }
        Properties lProps = new Properties();
        // A missing or unreadable file, such as the gateway test's no-such-proxy-file, is only
        // logged, and the system properties stay as they were.
        try {
            FileInputStream lIn = new FileInputStream(SecurityGatewayServlet.PROXY_CONFIG_FILE);
            lProps.load(lIn);
            lIn.close();
        } catch (IOException e) {
            sLogger.warn("Proxy configuration file could not be read; no proxy is used: " + e);
            return;
        }
        for (int i = 0; i < PROXY_PROPERTIES.length; i++) {
            String lValue = lProps.getProperty(PROXY_PROPERTIES[i]);
            // Keys absent from the file leave any existing value untouched; present values are
            // trimmed before they are set.
            if (lValue != null) {
                System.setProperty(PROXY_PROPERTIES[i], lValue.trim());
                sLogger.info("Proxy setting " + PROXY_PROPERTIES[i] + "=" + lValue.trim());
            }
        }
        // An absent or blank proxy host is only reported; any other keys have still been applied
        // above.
        if (lProps.getProperty("http.proxyHost", "").trim().length() == 0) {
            sLogger.info("The proxy configuration file sets no proxy.");
        }
    }
}

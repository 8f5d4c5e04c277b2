/*
 * Saves a table of facade configurations, keyed by facade name, to an XML file and reads it back.
 * saveFacades rebuilds the whole file from the table on every call rather than editing it in
 * place. deleteFacade removes an entry from the caller's table and then rewrites the file from
 * that table. loadFacades parses the file into a new Hashtable of FacadeConfiguration, and both
 * getFacade overloads reload and search the full file on each call. The element paths that
 * loadFacades reads must match what saveFacades writes, so both sides share the tag constants
 * below.
 */
package org.n52.security.extensions.client.securitysystem.tools;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.n52.security.client.enforcement.capabilities.AcceptedAuthenticationService;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.common.authentication.Credential;
import org.n52.security.common.authentication.CredentialEditor;
import org.n52.security.common.authentication.PasswordAuthenticationMethod;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;

/**
 *
 * <p>
 * This utility class manages the persistence of the server configurations
 * of the user. The server configuration are stored in a xml configuration file.
 * </p>
 */
public class FacadePersistencyManager {
    /** Logger */
    private static Logger LOGGER = Logger.getLogger(FacadePersistencyManager.class);

    /**
     * Tag names shared by the writer and the reader; renaming one changes the file format, and
     * files written earlier would then fail to load.
     */
    private static final String XML_TAGNAME_ROOT = "Facades";
    private static final String XML_TAGNAME_FACADE = "Facade";
    private static final String XML_TAGNAME_AUTHENTICATIONDATA = "AuthenticationData";
    private static final String XML_TAGNAME_IPFILTER = "IPFilter";
    private static final String XML_TAGNAME_AUTHENTICATIONMETHOD = "AuthenticationMethod";
    private static final String XML_TAGNAME_WASAUTHENTICATIONMETHODMD = "WASAuthenticationMethodMD";
    private static final String XML_TAGNAME_NAME = "Name";
    private static final String XML_TAGNAME_URL = "URL";
    private static final String XML_TAGNAME_CREDENTIALS = "Credentials";
    private static final String XML_TAGNAME_WSS = "WSS";

    /** 
     * Stores the Facades to the persistent storage. If no fscFile exists, it creates it.
     * 
     * @param facadeServerConfigTable  All Facades to save. Must not be null.
     * @param storage  The persistency resource. Must not be null. 
     * 
     * @return  true if the config file has been updated successfully; otherwise false.
     */
    public static boolean saveFacades(Hashtable facadeServerConfigTable, File storage) {
        // Only an IOException turns this to false; other runtime exceptions, such as a failed cast
        // below, propagate to the caller.
        boolean res = true;

        try {
      
       // create new file, if not already existing
        	if(!storage.exists()) 
        	{
            // getParentFile returns null for a bare file name with no directory part; the file is
            // then created relative to the working directory.
            File parentFile = storage.getParentFile();
            
            if ( parentFile != null) {
              parentFile.mkdirs();
            }
            storage.createNewFile();
        	}      
            // save all Facades
            StringBuffer sb = new StringBuffer();
            // Hashtable key order is unspecified, so the order of Facade elements can differ
            // between saves.
            Enumeration servers = facadeServerConfigTable.keys();

            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

            sb.append("<" + XML_TAGNAME_ROOT + ">\n");

            while (servers.hasMoreElements()) {
                // <Server> tag
                String serverName = (String) servers.nextElement();
                
                // Keys must be Strings and values FacadeConfiguration objects, or these casts
                // throw ClassCastException.
                FacadeConfiguration lFacConf = (FacadeConfiguration) facadeServerConfigTable.get(serverName);
                StringBuffer credentialsString = new StringBuffer();
                Credential credential = lFacConf.getCredential();
                
                // Joins the credential field values with commas, e.g. fields "alice" and "secret"
                // give "alice,secret"; loadFacades passes this string back through setFieldValues
                // of a password credential editor.
                for (int i = 0; i < credential.getFields().length; i++) {
                        credentialsString.append(credential.getFields()[i].getValue());
                        
                        if (i < (credential.getFields().length - 1)) {
                            credentialsString.append(',');
                        }
                }
                
                SupportedAuthenticationMethod lSuppMethod = lFacConf.getSupportedMethod();
                
                // expires holds the expiration as a long, which loadFacades reads back with
                // Long.parseLong.
                sb.append("\t<" + XML_TAGNAME_FACADE + " name=\"" + 
                          escapeXml(serverName) + "\" expires=\"" + 
                          lFacConf.getExpirationAsLong() + "\">\n");
                
                // <WSS> tag
                sb.append("\t\t<" + XML_TAGNAME_WSS + " url=\"" + 
                          escapeXml(lFacConf.getWssURL()) + "\"/>\n");
                
                // AuthenticationData holds the method id, the optional WAS metadata block and the
                // Credentials text, in that order.
                sb.append("\t\t<" + XML_TAGNAME_AUTHENTICATIONDATA + ">\n");
                
                // <AuthenticationMethod> tag, first set
                sb.append("\t\t\t<" + XML_TAGNAME_AUTHENTICATIONMETHOD + " id=\"" + 
                          escapeXml(lSuppMethod.getMethodURN()) + "\"/>\n");
                
                
                // Only WAS methods get the nested metadata block: the service name, its URL and
                // the credential's own method URN. loadFacades uses that inner URN to decide how
                // to rebuild the credential.
                if (lSuppMethod.getMethodURN().equals(WASAuthenticationMethod.URN)) {

                    // The cast relies on a WAS URN always coming from a WASAuthenticationMethod
                    // instance.
                    WASAuthenticationMethod lWASMethod = (WASAuthenticationMethod) lSuppMethod;
                    sb.append("\t\t\t\t<" + XML_TAGNAME_WASAUTHENTICATIONMETHODMD + ">\n");
                    
                    // <Name> tag
                    sb.append("\t\t\t\t\t<" + XML_TAGNAME_NAME + ">");
                    sb.append(escapeXml(lWASMethod.getAccAuthNService().getName()));
                    sb.append("</" + XML_TAGNAME_NAME + ">\n");
                    
                    
                    // <URL> (AuthenticationServiceURL) tag
                    sb.append("\t\t\t\t\t<" + XML_TAGNAME_URL + ">");
                    sb.append(escapeXml(lWASMethod.getAccAuthNService().getAuthenticationServiceURL()));
                    sb.append("</" + XML_TAGNAME_URL + ">\n");
                    
                    // <AuthenticationMethod> tag, second set
                    sb.append("\t\t\t\t\t<" + XML_TAGNAME_AUTHENTICATIONMETHOD + " id=\"" +
                              escapeXml(credential.getAuthenticationMethodURN()) + "\"/>\n");
                    
                    sb.append("\t\t\t\t</" + XML_TAGNAME_WASAUTHENTICATIONMETHODMD + ">\n");
                }
                // <Crendentials> tag
                sb.append("\t\t\t<" + XML_TAGNAME_CREDENTIALS + ">");
                // The StringBuffer goes through String.valueOf inside escapeXml, so its current
                // text is escaped.
                sb.append(escapeXml(credentialsString));
                sb.append("</" + XML_TAGNAME_CREDENTIALS + ">\n");
                sb.append("\t\t</" + XML_TAGNAME_AUTHENTICATIONDATA + ">\n");
                
                // <IPFilter> tag
                sb.append("\t\t<" + XML_TAGNAME_IPFILTER + " allowFrom=\"" + 
                          lFacConf.getFilterIP().getHostAddress() + "\" enabled=\"" + 
                          lFacConf.isIpFilterEnabled() + "\"/>\n");
                sb.append("\t</" + XML_TAGNAME_FACADE + ">\n");
            }

            sb.append("</" + XML_TAGNAME_ROOT + ">");

            // Truncates and rewrites the file in UTF-8, matching the encoding in the declaration;
            // try-with-resources closes the stream even if write throws.
            try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(storage), "UTF-8"))) {
                out.write(sb.toString());
            }
        } catch (IOException e) {
            // A write failure is logged and reported to the caller only through the false return
            // value.
            res = false;
            LOGGER.error(e, e);
        }

        return res;
    }

    /**
     * Escapes the XML special characters in the string form of the given value.
     */
    private static String escapeXml(Object value) {
        // String.valueOf turns a null value into the text "null" instead of throwing. For example,
        // a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
        String text = String.valueOf(value);
        StringBuffer escaped = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&apos;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    /**
     * Removes the named facade from the caller's table first, then rewrites the whole file from
     * that table if the file holds a Facade element with that name. Returns true only when such an
     * element was found and the rewrite succeeded. An unknown name or a missing file returns
     * false, but the table entry has still been removed.
     */
    public static boolean deleteFacade(String facadeName, Hashtable facadeServerConfigTable, File storage) {
        boolean deletingSuccessfull = false;

        try {
            // remove server from HashList
            facadeServerConfigTable.remove(facadeName);

            if ( storage.exists() ) {
              SAXReader reader = new SAXReader();
              // Documents that contain a DOCTYPE declaration are rejected; read then throws, and
              // the catch below returns false.
              reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
              Document xmlDocument;
              try (FileInputStream in = new FileInputStream(storage)) {
                  xmlDocument = reader.read(in);
              }

              Element rootNode = xmlDocument.getRootElement();
              // Every child element of the root is treated as a facade entry.
              List servers = rootNode.elements();

              for (int i = 0; i < servers.size(); i++) {
                  Element serverNode = (Element) servers.get(i);
                  // A Facade element without a name attribute makes new String(null) throw
                  // NullPointerException, which the catch turns into false.
                  String facadeNameTmp = new String(serverNode.attributeValue("name"));

                  if (facadeNameTmp.equals(facadeName)) {
                      // The file content comes from facadeServerConfigTable through saveFacades,
                      // not from this parsed document.
                      rootNode.remove(serverNode);
                      deletingSuccessfull = saveFacades(facadeServerConfigTable, storage);
                      LOGGER.info("Deleted facade '" + facadeName + "'.");
                  }
              }
            }
        } catch (Exception e) {
            // Parse errors, missing attributes and I/O failures all end here and return false.
            deletingSuccessfull = false;
            LOGGER.error(e, e);
        }
         
        return deletingSuccessfull;
    }

    /**
     * Loads the FacadeConfigs form the persistent storage file.
     * Creates a table with name and @see FacadeConfiguration as entries.
     *
     * @param storage  The persistency resource. 
     * @return  Returns an empty <tt>Hashtable</tt>, if something went wrong.
     */
    public static Hashtable loadFacades(File storage) {
        // Returned in every case. If an exception stops the loop partway through, the facades
        // already put into the table stay in it.
        Hashtable wss_ht = new Hashtable();

        // A missing file surfaces here as FileNotFoundException. It is logged, and an empty table
        // is returned.
        try (FileInputStream in = new FileInputStream(storage)) {
            SAXReader reader = new SAXReader();
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document xmlDocument = reader.read(in);
            Element rootNode = xmlDocument.getRootElement();
            List servers = rootNode.elements();

            for (int i = 0; i < servers.size(); i++) {
                Element serverNode = (Element) servers.get(i);
                // The default for entries without WAS metadata is the password method; it is
                // replaced below for WAS entries.
                SupportedAuthenticationMethod supportedMethod = new SupportedAuthenticationMethod(PasswordAuthenticationMethod.URN, "authn:PasswordType"); //inializing variable to be set for the WSS (only Password URN)
                String facadeName = new String(serverNode.attributeValue("name"));
                // A missing or non-numeric expires value throws NumberFormatException, which stops
                // loading of this and all later facades.
                long expiration = Long.parseLong(new String(serverNode.attributeValue("expires")));
                Element ipFilterElement = serverNode.element(XML_TAGNAME_IPFILTER);
                String ipFilter = new String(ipFilterElement.attributeValue("allowFrom"));
                // Boolean.valueOf is true only for "true", ignoring case; a missing or different
                // value leaves the filter disabled.
                boolean ipFilterEnabled = Boolean.valueOf(ipFilterElement.attributeValue("enabled")).booleanValue();
                String wssUrl = new String(serverNode.element(XML_TAGNAME_WSS).attributeValue("url"));
                String authnMethodUrn = new String(serverNode.element(XML_TAGNAME_AUTHENTICATIONDATA).element(XML_TAGNAME_AUTHENTICATIONMETHOD).attributeValue("id"));
                String credentials = new String(serverNode.element(XML_TAGNAME_AUTHENTICATIONDATA).elementText(XML_TAGNAME_CREDENTIALS));

                // For WAS entries the outer URN is replaced by the inner credential URN. The check
                // below then tests the credential's method. For example, an outer WAS URN with an
                // inner password URN passes the check, with a WASAuthenticationMethod as the
                // supported method.
                if (authnMethodUrn.equals(WASAuthenticationMethod.URN)) {
                    String wasName = new String(serverNode.element(XML_TAGNAME_AUTHENTICATIONDATA).element(XML_TAGNAME_WASAUTHENTICATIONMETHODMD).elementText(XML_TAGNAME_NAME));
                    String wasUrl = new String(serverNode.element(XML_TAGNAME_AUTHENTICATIONDATA).element(XML_TAGNAME_WASAUTHENTICATIONMETHODMD).elementText(XML_TAGNAME_URL));
                    authnMethodUrn = new String(serverNode.element(XML_TAGNAME_AUTHENTICATIONDATA).element(XML_TAGNAME_WASAUTHENTICATIONMETHODMD).element(XML_TAGNAME_AUTHENTICATIONMETHOD).attributeValue("id")); // reads the WASAuthenticationMethodMD authenticationMethod
                    // Version "1.1" is always used for the accepted service, since the file stores
                    // no version.
                    AcceptedAuthenticationService lAccService = new AcceptedAuthenticationService(wasName, wasUrl, new String[] {"1.1"});
                    supportedMethod = new WASAuthenticationMethod(lAccService);
                }

                // Only password credentials are rebuilt. Any other URN throws, which ends the
                // whole loop, so later facades are not loaded.
                if (authnMethodUrn.equals(PasswordAuthenticationMethod.URN)) {
                    CredentialEditor credEditor = new PasswordAuthenticationMethod(false).getCredentialEditor();
                    credEditor.setFieldValues(credentials);

                    //create freefacade
                    FacadeConfiguration fsc = new FacadeConfiguration(facadeName, wssUrl, credEditor.getCredential(), supportedMethod, expiration, ipFilter, ipFilterEnabled);
                    // If two Facade elements share a name, the later one replaces the earlier.
                    wss_ht.put(facadeName, fsc);
                } else {
                    throw new Exception("Unknown authentication method urn: " + authnMethodUrn);
                }
            }
        } catch (FileNotFoundException e) {
            LOGGER.error("server-configuration-file does not yet exist: " + e);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }

        return wss_ht;
    }

    /**
     * Loads the Facade with the fiven facadeName from persistent storage. If the facade name / ID
     * does not exists, null is returned.
     *
     * @param facadeName  the name of the facde
     * @param storage  The persistency resource. Must not be null.
     * @return the Facade with the fivven name / ID or null
     */
    public static FacadeConfiguration getFacade(String facadeName, File storage) {
        FacadeConfiguration facade = null;
        // Rereads and parses the whole file on every call. Returns null when the name is absent or
        // loading failed. A null name throws NullPointerException from Hashtable.get.
        Hashtable facadeServerConfigTable = loadFacades(storage);
        facade = (FacadeConfiguration) facadeServerConfigTable.get(facadeName);

        return facade;
    }

    /**
     * Loads the Facade with the fiven <code>wssURL</code> from the persistent storage. If the wss URL and password does not exists, null is returned.
     *
     * @param wssURL  the wss URL of the facde
     * @param storage  The persistency resource. Must not be null.
     * @return the Facade with the fiven <code>wssURL</code> or null
     */
    public static FacadeConfiguration getFacade(String wssURL, String username, String password, File storage) {
        FacadeConfiguration facade = null;
        Hashtable persistentFacades = loadFacades(storage);
        
        Enumeration e = persistentFacades.elements();

        while (e.hasMoreElements()) {
            FacadeConfiguration facadeTMP = (FacadeConfiguration) e.nextElement();
            PasswordCredential lPassCred = facadeTMP.getPasswordCredential();

            // Linear scan over all loaded facades; the URL, password and username must all be
            // equal. If several facades match, the first one in Hashtable order wins.
            if (facadeTMP.getWssURL().equals(wssURL) && lPassCred.getPassword().equals(password) && lPassCred.getUsername().equals(username)) {
                facade = facadeTMP;

                break;
            }
        }

        return facade;
    }
}

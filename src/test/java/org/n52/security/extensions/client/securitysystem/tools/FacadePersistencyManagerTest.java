/*
 * Round-trip tests for FacadePersistencyManager and the per-file FacadeConfigurationManager, each
 * on a file in its own temporary folder. Saving and reloading must keep every field, including XML
 * special characters and the WAS details. Lookups by WSS and credentials, or by name, must find
 * exactly the right facade. The manager must pick up facades added to the file, and its watchdog
 * must remove expired ones from memory and file.
 */
package org.n52.security.extensions.client.securitysystem.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Hashtable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.n52.security.client.enforcement.capabilities.AcceptedAuthenticationService;
import org.n52.security.client.enforcement.capabilities.SupportedAuthenticationMethod;
import org.n52.security.client.enforcement.capabilities.WASAuthenticationMethod;
import org.n52.security.common.authentication.PasswordAuthenticationMethod;
import org.n52.security.common.authentication.PasswordCredential;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.web.FacadeConfigurationManager;

public class FacadePersistencyManagerTest {
    private static final String WSS = "http://localhost:8081/wss";

    /**
     * A fresh folder per test also gives each test a different file, so getInstance never hands a
     * test the manager of an earlier one.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Password facade with an empty name and the IP filter disabled; only user, password and
     * expiry vary.
     */
    private static FacadeConfiguration facade(String pUser, String pPassword, long pExpiration) {
        return new FacadeConfiguration("", WSS, new PasswordCredential(pUser, pPassword),
                new SupportedAuthenticationMethod(PasswordAuthenticationMethod.URN, "authn:PasswordType"),
                pExpiration, "127.0.0.1", false);
    }

    @Test
    public void saveAndLoadKeepPasswordAndWasFacades() throws Exception {
        // The sub directory does not exist yet, so saveFacades must create it to return true.
        File lFile = new File(mFolder.getRoot(), "sub/facades.xml");
        Hashtable lTable = new Hashtable();
        // The name and the password mix XML special characters, and the password holds a comma
        // that must not split it on reload.
        lTable.put("a<&>\"'", facade("alice", "se\"cr&t<,x", 1234L));
        WASAuthenticationMethod lWas = new WASAuthenticationMethod(
                new AcceptedAuthenticationService("my WAS", "http://localhost:8081/was?a=1&b=2", new String[] {"1.1"}));
        lTable.put("w", new FacadeConfiguration("w", WSS, new PasswordCredential("bob", "pw"), lWas, 99L, "192.0.2.1", true));
        assertTrue(FacadePersistencyManager.saveFacades(lTable, lFile));

        Hashtable lLoaded = FacadePersistencyManager.loadFacades(lFile);
        FacadeConfiguration lPassword = (FacadeConfiguration) lLoaded.get("a<&>\"'");
        assertEquals(WSS, lPassword.getWssURL());
        assertEquals("alice", lPassword.getPasswordCredential().getUsername());
        assertEquals("se\"cr&t<,x", lPassword.getPasswordCredential().getPassword());
        assertEquals(1234L, lPassword.getExpirationAsLong());
        assertEquals(PasswordAuthenticationMethod.URN, lPassword.getSupportedMethod().getMethodURN());

        FacadeConfiguration lWasFacade = (FacadeConfiguration) lLoaded.get("w");
        WASAuthenticationMethod lLoadedWas = (WASAuthenticationMethod) lWasFacade.getSupportedMethod();
        assertEquals("my WAS", lLoadedWas.getAccAuthNService().getName());
        assertEquals("http://localhost:8081/was?a=1&b=2", lLoadedWas.getAccAuthNService().getAuthenticationServiceURL());
        assertEquals("pw", lWasFacade.getPasswordCredential().getPassword());
        assertEquals("192.0.2.1", lWasFacade.getFilterIP().getHostAddress());
        assertTrue(lWasFacade.isIpFilterEnabled());
    }

    @Test
    public void deleteAndLookupsFindTheRightFacade() throws Exception {
        File lFile = mFolder.newFile("facades.xml");
        Hashtable lTable = new Hashtable();
        lTable.put("a", facade("alice", "secret", 1L));
        lTable.put("b", facade("bob", "pw", 2L));
        FacadePersistencyManager.saveFacades(lTable, lFile);

        // Lookup by WSS URL, user and password: only the matching triple finds b, while a wrong
        // password or another WSS finds nothing.
        assertEquals(2L, FacadePersistencyManager.getFacade(WSS, "bob", "pw", lFile).getExpirationAsLong());
        assertNull(FacadePersistencyManager.getFacade(WSS, "bob", "secret", lFile));
        assertNull(FacadePersistencyManager.getFacade("http://localhost:1/wss", "bob", "pw", lFile));

        // Deleting updates both the table passed in and the file, and b must still be readable by
        // name afterwards.
        assertTrue(FacadePersistencyManager.deleteFacade("a", lTable, lFile));
        assertNull(lTable.get("a"));
        assertNull(FacadePersistencyManager.getFacade("a", lFile));
        assertEquals(2L, FacadePersistencyManager.getFacade("b", lFile).getExpirationAsLong());
    }

    @Test
    public void managerReadsNewFacadesAndWatchdogRemovesExpiredOnes() throws Exception {
        File lFile = mFolder.newFile("facades.xml");
        Hashtable lTable = new Hashtable();
        // old expired a millisecond before saving and fresh lives an hour, so one watchdog round
        // separates them.
        lTable.put("old", facade("alice", "secret", System.currentTimeMillis() - 1));
        lTable.put("fresh", facade("alice", "secret", System.currentTimeMillis() + 3600000));
        FacadePersistencyManager.saveFacades(lTable, lFile);
        FacadeConfigurationManager lManager = FacadeConfigurationManager.getInstance(lFile);

        assertNull(lManager.find(null));
        // late is absent at first; after it is written to the file, the same manager must find it,
        // which proves that misses are not cached.
        assertNull(lManager.find("late"));
        lTable.put("late", facade("carol", "pw", System.currentTimeMillis() + 3600000));
        FacadePersistencyManager.saveFacades(lTable, lFile);
        assertEquals("carol", lManager.find("late").getPasswordCredential().getUsername());

        lManager.setExpirationWatchdogInterval(50);
        // Polls up to 100 times at 50 ms, about five seconds, while the watchdog runs every 50 ms.
        for (int i = 0; i < 100 && lManager.find("old") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(lManager.find("old"));
        assertNotNull(lManager.find("fresh"));
        // The file keeps fresh and late, the two facades still valid.
        assertEquals(2, FacadePersistencyManager.loadFacades(lFile).size());
    }
}

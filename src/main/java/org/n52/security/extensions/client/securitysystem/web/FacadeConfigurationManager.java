/*
 * In-memory cache of the facades stored in one file, with one shared manager per file. Lookups try
 * the cache first and the file on a miss, so facades written to the file later become visible
 * without a restart. A daemon timer started by setExpirationWatchdogInterval removes expired
 * facades from both cache and file. find and the removal lock the same manager, so they never
 * overlap.
 */
package org.n52.security.extensions.client.securitysystem.web;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.n52.security.extensions.client.securitysystem.processware.connection.FacadeConfiguration;
import org.n52.security.extensions.client.securitysystem.tools.FacadePersistencyManager;

/**
 * Holds the facades of one facade file in memory and removes expired facades from memory
 * and file.
 */
public class FacadeConfigurationManager {
    private static Logger sLogger = Logger.getLogger(FacadeConfigurationManager.class);

    /** The managers by facade file */
    private static HashMap sInstances = new HashMap();

    private File mStorage;
    private Hashtable mFacades;
    private long mTransientFacadeTimeout;
    private String mFacadeServletPath;
    private Timer mWatchdog;

    private FacadeConfigurationManager(File pStorage) {
        mStorage = pStorage;
        mFacades = FacadePersistencyManager.loadFacades(pStorage);
    }

    /**
     * @return the manager of the given facade file, which loads the file when first asked for
     */
    public static synchronized FacadeConfigurationManager getInstance(File pStorage) {
        FacadeConfigurationManager lManager = (FacadeConfigurationManager) sInstances.get(pStorage);
        if (lManager == null) {
            lManager = new FacadeConfigurationManager(pStorage);
            sInstances.put(pStorage, lManager);
        }
        return lManager;
    }

    /**
     * @return the configuration of the named facade, read again from the file if it is not
     * held yet; null for an unknown or null name
     */
    public synchronized FacadeConfiguration find(String pFacadeName) {
        if (pFacadeName == null) {
            return null;
        }
        FacadeConfiguration lFacConf = (FacadeConfiguration) mFacades.get(pFacadeName);
        // Misses are not cached, so a facade added to the file later is found on the next call, as
        // the persistence test shows with its late facade.
        if (lFacConf == null) {
            lFacConf = FacadePersistencyManager.getFacade(pFacadeName, mStorage);
            if (lFacConf != null) {
                mFacades.put(pFacadeName, lFacConf);
            }
        }
        return lFacConf;
    }

    /**
     * @param pTimeout milliseconds a facade lives after its last use
     */
    public void setTransientFacadeTimeout(long pTimeout) {
        mTransientFacadeTimeout = pTimeout;
    }

    public long getTransientFacadeTimeout() {
        return mTransientFacadeTimeout;
    }

    public void setFacadeServletPath(String pFacadeServletPath) {
        mFacadeServletPath = pFacadeServletPath;
    }

    /**
     * Starts a watchdog that removes the expired facades every <code>pInterval</code> milliseconds.
     */
    public synchronized void setExpirationWatchdogInterval(long pInterval) {
        // Any previous timer is cancelled, so repeated calls never leave two watchdogs running.
        // The new timer is a daemon that does not keep the JVM alive, and it first fires after one
        // interval; Timer rejects intervals of zero or less.
        if (mWatchdog != null) {
            mWatchdog.cancel();
        }
        mWatchdog = new Timer("facade expiration watchdog", true);
        mWatchdog.schedule(new TimerTask() {
            public void run() {
                removeExpiredFacades();
            }
        }, pInterval, pInterval);
    }

    private synchronized void removeExpiredFacades() {
        // The names are copied first because deleteFacade also removes entries from mFacades while
        // the loop runs.
        Object[] lNames = mFacades.keySet().toArray();
        for (int i = 0; i < lNames.length; i++) {
            FacadeConfiguration lFacConf = (FacadeConfiguration) mFacades.get(lNames[i]);
            // Only an expiry strictly before now counts, so a facade expiring at this very
            // millisecond survives the round.
            if (lFacConf.getExpirationAsLong() < System.currentTimeMillis()) {
                sLogger.info("Facade '" + lNames[i] + "' has expired.");
                FacadePersistencyManager.deleteFacade((String) lNames[i], mFacades, mStorage);
            }
        }
    }
}

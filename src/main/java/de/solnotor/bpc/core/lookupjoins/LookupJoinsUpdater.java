/*
 * Wraps one refreshLookupJoins call on the manager as a Callable, so it can run on an executor,
 * and turns failures into a false result instead of an exception.
 */
package de.solnotor.bpc.core.lookupjoins;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A background lookup joins refresh of one target index; true when it ran through.
 */
public class LookupJoinsUpdater implements Callable<Boolean> {

    private static final Logger LOG = Logger.getLogger(LookupJoinsUpdater.class.getName());

    private final LookupJoinsManager lookupJoinsManager;
    private final LookupJoinUpdaterData updaterData;

    public LookupJoinsUpdater(LookupJoinsManager lookupJoinsManager, LookupJoinUpdaterData updaterData) {
        this.lookupJoinsManager = lookupJoinsManager;
        this.updaterData = updaterData;
    }

    @Override
    public Boolean call() throws InterruptedException {
        try {
            lookupJoinsManager.refreshLookupJoins(updaterData);
            return true;
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Failed to refresh the lookup joins: " + updaterData, ex);
            return false;
        }
    }
}

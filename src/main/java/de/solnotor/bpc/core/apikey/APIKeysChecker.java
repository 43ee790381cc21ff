/*
 * Reads the apiKeys setting from the core module's configuration and lets APIKeys.fixApiKeyIDs add
 * missing ids to its entries in place. It then writes the setting back.
 */
package de.solnotor.bpc.core.apikey;

import de.solnotor.bpc.api.Checker;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.core.CoreModule;

import org.osgi.framework.BundleContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes sure every minute that all API keys of the _core setting apiKeys have ids.
 */
public class APIKeysChecker extends Checker {

    private static final Logger LOG = Logger.getLogger(APIKeysChecker.class.getName());

    private final CoreModule coreModule;

    public APIKeysChecker(BundleContext bundleContext, CoreModule coreModule) {
        super("bpc-api-keys-checker", 60);
        this.coreModule = coreModule;
    }

    @Override
    protected void check() {
        Setting apiKeys = coreModule.getConfiguration().getSetting("apiKeys");
        // Writes only when an id was added, so a run in which every key already has an id stores
        // nothing.
        if (APIKeys.fixApiKeyIDs(apiKeys)) {
            try {
                coreModule.getConfiguration().updateSetting(apiKeys);
            } catch (SettingException ex) {
                // A failed store is only logged; a later run derives the same ids from the keys,
                // because APIKey.generateId depends only on the key.
                LOG.log(Level.SEVERE, "Failed to store the ids of the API keys.", ex);
            }
        }
    }
}

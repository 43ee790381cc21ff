/*
 * Builds the top-level configuration answer for one user session, driven by the constructor flags.
 * getModules takes either all known or only the loaded modules from the module manager and keeps
 * those the session may load. It wraps each one in a UserSessionBasedModuleConfigImpl that carries
 * the compact, instance and default flags down to the modules and their instances. getMetadata
 * describes the source index. A getter that returns null is left out of the JSON through NON_NULL.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.opensearch.BpcIndexInfo;
import de.solnotor.bpc.api.response.GlobalConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of the modules the user may load. embedModules adds them at all;
 * embedNotLoadedModules also those known but not loaded; compact leaves settings out;
 * embedMetadata adds which index the configuration comes from; embedInstances adds the instances
 * the user may use; embedDefaultConfigurations adds the modules' default settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserSessionBasedGlobalConfigImpl implements GlobalConfig {

    private final ModuleManager moduleManager;
    private final BpcIndexInfo fromIndex;
    /**
     * May be null; then no rights are checked and every module is included.
     */
    private final UserSession userSession;
    private final boolean embedModules;
    private final boolean embedNotLoadedModules;
    private final boolean compact;
    private final boolean embedMetadata;
    private final boolean embedInstances;
    private final boolean embedDefaultConfigurations;

    public UserSessionBasedGlobalConfigImpl(ModuleManager moduleManager, BpcIndexInfo fromIndex, UserSession userSession, boolean embedModules,
                                            boolean embedNotLoadedModules, boolean compact, boolean embedMetadata, boolean embedInstances,
                                            boolean embedDefaultConfigurations) {
        this.moduleManager = moduleManager;
        this.fromIndex = fromIndex;
        this.userSession = userSession;
        this.embedModules = embedModules;
        this.embedNotLoadedModules = embedNotLoadedModules;
        this.compact = compact;
        this.embedMetadata = embedMetadata;
        this.embedInstances = embedInstances;
        this.embedDefaultConfigurations = embedDefaultConfigurations;
    }

    public Map<String, Object> getMetadata() {
        // Without the flag, or without a source index, the whole metadata object is omitted.
        if (!embedMetadata || fromIndex == null) {
            return null;
        }
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("indexAlias", fromIndex.getIndexAlias());
        metadata.put("indexName", fromIndex.getIndexName());
        // _meta is read from the index mappings; with no mappings the key is kept with a null
        // value.
        metadata.put("_meta", fromIndex.getMappings() == null ? null : fromIndex.getMappings().get("_meta"));
        return metadata;
    }

    public List<UserSessionBasedModuleConfigImpl> getModules() {
        if (!embedModules) {
            return null;
        }
        List<UserSessionBasedModuleConfigImpl> modules = new ArrayList<>();
        // embedNotLoadedModules switches the source from loaded to all modules; the load-right
        // filter below applies either way.
        Map<String, de.solnotor.bpc.api.Module> known = embedNotLoadedModules ? moduleManager.getAllModules() : moduleManager.getLoadedModules();
        for (de.solnotor.bpc.api.Module module : known.values()) {
            if (userSession == null || userSession.hasLoadModuleRight(module)) {
                // Settings are always embedded at this level (last argument true) unless compact
                // is set.
                modules.add(new UserSessionBasedModuleConfigImpl(module, userSession, compact, embedInstances, embedDefaultConfigurations, true));
            }
        }
        return modules;
    }
}

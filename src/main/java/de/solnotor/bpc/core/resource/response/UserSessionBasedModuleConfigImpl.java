/*
 * Exposes one module's configuration to JSON through getters, each honouring the flags and the
 * user session. Settings and default settings go through the instance class's readableSettings,
 * which masks passwords and drops the settings the session may not read. Instances are listed only
 * for instantiable modules, filtered by the session's use right, and each is wrapped with the same
 * compact flag.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.auth.UserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A module's configuration as the user may see it. compact leaves the settings out;
 * embedInstances adds the instances the user may use; embedDefaultConfiguration adds the module's
 * default settings; embedSettings adds its settings.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserSessionBasedModuleConfigImpl {

    private final de.solnotor.bpc.api.Module module;
    private final UserSession userSession;
    private final boolean compact;
    private final boolean embedInstances;
    private final boolean embedDefaultConfiguration;
    private final boolean embedSettings;

    public UserSessionBasedModuleConfigImpl(de.solnotor.bpc.api.Module module, UserSession userSession, boolean compact, boolean embedInstances,
                                            boolean embedDefaultConfiguration, boolean embedSettings) {
        this.module = module;
        this.userSession = userSession;
        this.compact = compact;
        this.embedInstances = embedInstances;
        this.embedDefaultConfiguration = embedDefaultConfiguration;
        this.embedSettings = embedSettings;
    }

    public String getModuleId() {
        return module.getModuleId();
    }

    public String getModuleName() {
        return module.getModuleName();
    }

    public List<Map<String, Object>> getSettings() {
        // Settings appear only when embedSettings is set and compact is not; either flag alone
        // hides them.
        return compact || !embedSettings ? null
                : UserSessionBasedModuleInstanceConfigImpl.readableSettings(module, module.getConfiguration().getSettings().values(), userSession);
    }

    public List<Map<String, Object>> getDefaultSettings() {
        // compact does not apply here: default settings are shown whenever
        // embedDefaultConfiguration is set.
        return embedDefaultConfiguration
                ? UserSessionBasedModuleInstanceConfigImpl.readableSettings(module, module.getDefaultConfiguration().getSettings().values(), userSession) : null;
    }

    public List<UserSessionBasedModuleInstanceConfigImpl> getInstances() {
        // A module that is not an InstantiableModule gets no instances key at all, rather than an
        // empty list.
        if (!embedInstances || !(module instanceof InstantiableModule)) {
            return null;
        }
        List<UserSessionBasedModuleInstanceConfigImpl> instances = new ArrayList<>();
        for (ModuleInstance instance : ((InstantiableModule) module).getModuleInstances().values()) {
            // A null session lists every instance; otherwise only those with the use right are
            // listed.
            if (userSession == null || userSession.hasUseModuleInstanceRight(instance)) {
                instances.add(new UserSessionBasedModuleInstanceConfigImpl(instance, userSession, compact));
            }
        }
        return instances;
    }
}

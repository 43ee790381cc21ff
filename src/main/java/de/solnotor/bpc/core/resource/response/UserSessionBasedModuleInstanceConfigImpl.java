/*
 * Exposes one module instance to JSON: its parent module id, its own id, type and name, and,
 * unless compact, its readable settings. The static readableSettings is shared with
 * UserSessionBasedModuleConfigImpl, so module settings and instance settings follow the same
 * masking and read-access rules.
 */
package de.solnotor.bpc.core.resource.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.resource.ConfigurationEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A module instance's configuration as the user may see it: the settings the user may read, the
 * password values masked; compact leaves the settings out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserSessionBasedModuleInstanceConfigImpl {

    private final ModuleInstance moduleInstance;
    private final UserSession userSession;
    private final boolean compact;

    public UserSessionBasedModuleInstanceConfigImpl(ModuleInstance moduleInstance, UserSession userSession, boolean compact) {
        this.moduleInstance = moduleInstance;
        this.userSession = userSession;
        this.compact = compact;
    }

    public String getModuleId() {
        return moduleInstance.getParentModule().getModuleId();
    }

    public String getInstanceId() {
        // The instance's own module id serves as the instance id; the parent's id is returned by
        // getModuleId above.
        return moduleInstance.getModuleId();
    }

    public String getInstanceType() {
        return moduleInstance.getInstanceType();
    }

    public String getInstanceName() {
        return ConfigurationEndpoint.getModuleInstanceName(moduleInstance);
    }

    public List<Map<String, Object>> getSettings() {
        // The instance itself is passed as the module for the read-access check.
        return compact ? null : readableSettings(moduleInstance, moduleInstance.getConfiguration().getSettings().values(), userSession);
    }

    /** The settings the user may read, as name and value, password values masked. */
    static List<Map<String, Object>> readableSettings(de.solnotor.bpc.api.Module module, Collection<Setting> settings, UserSession userSession) {
        List<Map<String, Object>> readable = new ArrayList<>();
        // Masks first, then checks read access for each setting; a null session keeps all of them.
        // Output order follows the given collection, and an empty collection gives an empty list,
        // not null.
        for (Setting setting : new MaskPasswords().maskPasswords(settings)) {
            if (userSession == null || userSession.hasReadAccessToSetting(module, setting)) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", setting.getName());
                entry.put("value", setting.getValue());
                readable.add(entry);
            }
        }
        return readable;
    }
}

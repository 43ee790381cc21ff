/*
 * Reads the identity provider settings of one backend connection instance through typed getters,
 * and each getter falls back to a default when its setting is absent. The constructor captures the
 * instance's module id and configuration once. Every getter then asks that same
 * ModuleConfiguration for one of the key constants below and converts the value with asString,
 * asMap or asBoolean. No value is cached, so each call reflects the configuration object's current
 * state.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;

import java.util.Map;

/**
 * The settings of a backendconnection instance of type identity_provider.
 */
public class IdentityProviderConfiguration {

    /**
     * These are the exact keys looked up in the module configuration. The additional-info keys
     * have no typed getter and are read through getSettingAsString.
     */
    public static final String SETTING_NAME = "identityProvider";
    public static final String SETTING_URL = "identityProvider.url";
    public static final String SETTING_CONFIGURATION = "identityProvider_configuration";
    public static final String SETTING_SESSION_EXPIRATION_MINUTES = "identityProvider_sessionExpirationMinutes";
    public static final String SETTING_MAPPINGS = "identityProvider_mappings";
    public static final String SETTING_ADDITIONAL_INFO_ENABLED = "identityProvider.additionalInfoEnabled";
    public static final String SETTING_ADDITIONAL_INFO_URL = "identityProvider.additionalInfoUrl";
    public static final String SETTING_ADDITIONAL_INFO_ENTRIES_PREFIX = "identityProvider.additionalInfoEntriesPrefix";
    public static final String SETTING_ADDITIONAL_INFO_USERNAME = "identityProvider.additionalInfoUrlBasicAuthUsername";
    public static final String SETTING_ADDITIONAL_INFO_PASSWORD = "identityProvider.additionalInfoUrlBasicAuthPassword";

    private final String instanceId;
    private final ModuleConfiguration moduleConfiguration;

    public IdentityProviderConfiguration(ModuleInstance identityProviderInstance) {
        this.instanceId = identityProviderInstance.getModuleId();
        this.moduleConfiguration = identityProviderInstance.getConfiguration();
    }

    public String getInstanceId() {
        return instanceId;
    }

    public ModuleConfiguration getModuleConfiguration() {
        return moduleConfiguration;
    }

    /** oidc, keycloak, local, or the name of a JAAS realm such as karaf. */
    public String getIdentityProviderName() {
        // If the setting is absent the name is "karaf", so an unconfigured instance signs users in
        // through that JAAS realm.
        return moduleConfiguration.getSettingValue(SETTING_NAME).asString("karaf");
    }

    public String getIdentityProviderUrl() {
        // Null when unset; a SingleDiscoveryUri OpenID provider rejects a null or blank URL when
        // it is constructed.
        return moduleConfiguration.getSettingValue(SETTING_URL).asString(null);
    }

    public Map<String, Object> getSpecificConfigurationAsMap() {
        return moduleConfiguration.getSettingValue(SETTING_CONFIGURATION).asMap(null);
    }

    public int getSessionExpirationInMinutes() {
        // The value is stored as a string and parsed on each call: if absent it is "480", giving
        // 480 minutes, and a non-numeric value makes parseInt throw NumberFormatException.
        return Integer.parseInt(moduleConfiguration.getSettingValue(SETTING_SESSION_EXPIRATION_MINUTES).asString("480"));
    }

    public IdentityProviderMappings getIdentityProviderMappings() {
        Map<String, Object> mappings = moduleConfiguration.getSettingValue(SETTING_MAPPINGS).asMap(null);
        // Returns null rather than empty mappings when the setting is absent, so callers must
        // check for null even though the IdentityProviderMappings constructor would accept a null
        // map.
        return mappings == null ? null : new IdentityProviderMappings(mappings);
    }

    public boolean isFetchAdditionalInfoEnabled() {
        return moduleConfiguration.getSettingValue(SETTING_ADDITIONAL_INFO_ENABLED).asBoolean(false);
    }

    public String getSettingAsString(String name) {
        // Generic reader for any key, returning null when the setting is absent.
        return moduleConfiguration.getSettingValue(name).asString(null);
    }
}

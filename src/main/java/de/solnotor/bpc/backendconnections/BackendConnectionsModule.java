/*
 * Defines the backendconnection module with two instance types and builds its default settings
 * from JSON files in the module bundle. Type-specific instance defaults combine the common
 * instance file with a file named after the type. createMissingInternalInstances builds on those
 * defaults to create the idp_karaf identity provider instance when it is missing.
 */
package de.solnotor.bpc.backendconnections;

import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.SettingException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleModuleInstance;
import de.solnotor.bpc.module.simple.SimpleSettingImpl;

import java.util.List;

/**
 * The connections to the systems behind the back end: data sources (JDBC) and identity providers.
 */
public class BackendConnectionsModule extends AbstractInstantiableModule {

    /**
     * The id under which the module manager finds this module, used by BackendConnections for its
     * lookups.
     */
    public static final String MODULE_ID = "backendconnection";
    public static final String INSTANCE_TYPE_DATA_SOURCE = "data_source";
    public static final String INSTANCE_TYPE_IDENTITY_PROVIDER = "identity_provider";
    /** The local sign-in through the JAAS realm karaf, always there. */
    public static final String LOCAL_IDENTITY_PROVIDER_INSTANCE_ID = "idp_karaf";

    public BackendConnectionsModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Backend connections";
    }

    @Override
    public String[] getSupportedInstanceTypes() {
        // A new array is built on each call, so a caller cannot change the module's list.
        return new String[]{INSTANCE_TYPE_DATA_SOURCE, INSTANCE_TYPE_IDENTITY_PROVIDER};
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // The module-wide defaults are read from the bundle file on each call.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/backendconnection/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/backendconnection/default_instance_settings.json")
                .build();
    }

    /**
     * The common instance settings and those of the type.
     */
    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration(String instanceType) {
        // Any other type, null included, gets only the common instance settings; "data_source", by
        // contrast, adds default_instance_settings_data_source.json to them.
        if (!INSTANCE_TYPE_DATA_SOURCE.equals(instanceType) && !INSTANCE_TYPE_IDENTITY_PROVIDER.equals(instanceType)) {
            return getDefaultInstanceConfiguration();
        }
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .withInstanceType(instanceType)
                .addSettings(getDefaultInstanceConfiguration().getSettings().values())
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/backendconnection/default_instance_settings_" + instanceType + ".json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        return SimpleModuleInstance.class;
    }

    /**
     * Creates the internal instances the back end needs when they are missing: the local identity
     * provider idp_karaf.
     */
    public void createMissingInternalInstances() throws ModuleInstanceCreateException, LicenseException, SettingException {
        // The instance is created only when it is absent, so calling this on every start leaves an
        // existing idp_karaf and its changed settings alone.
        if (getModuleInstance(LOCAL_IDENTITY_PROVIDER_INSTANCE_ID) == null) {
            ModuleConfiguration configuration = getDefaultInstanceConfiguration(INSTANCE_TYPE_IDENTITY_PROVIDER);
            // The identity provider defaults are added first, then the display name, the internal
            // flag and the "karaf" provider as further settings.
            createModuleInstance(LOCAL_IDENTITY_PROVIDER_INSTANCE_ID, INSTANCE_TYPE_IDENTITY_PROVIDER, ModuleConfigurationBuilder.newInstance()
                    .addSettings(configuration.getSettings().values())
                    .addSettings(List.of(
                            new SimpleSettingImpl("module_name", "Local users"),
                            new SimpleSettingImpl("internalInstance", true),
                            new SimpleSettingImpl("identityProvider", "karaf")))
                    .build());
        }
    }
}

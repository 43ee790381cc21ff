/*
 * Builds the data source configuration maps for DatabaseManagerImpl from the backend connections
 * module, one map per data_source instance. Each map gets the instance's nested configuration
 * first, then fixed keys for name, driver, url, user and password. When the module is absent, the
 * result is an empty list.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.backendconnections.BackendConnectionsModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns the backendconnection instances of type data_source into pax-jdbc style data source
 * configurations; a data source is named by its instance id.
 */
public final class DataSourceSettings {

    /**
     * DatabaseManagerImpl finds the data source name under this key.
     */
    public static final String DATA_SOURCE_NAME = "dataSourceName";
    /**
     * DatabaseManagerImpl reads this key as the pool's driverClassName.
     */
    public static final String DRIVER_CLASS = "osgi.jdbc.driver.class";

    private DataSourceSettings() {
    }

    public static List<Map<String, Object>> getAllPaxJdbcDataSourceConfigurations(ModuleManager moduleManager) {
        List<Map<String, Object>> configurations = new ArrayList<>();
        InstantiableModule module = (InstantiableModule) moduleManager.getModule(BackendConnectionsModule.MODULE_ID);
        // When getModule gives null, no configurations are added.
        if (module != null) {
            for (ModuleInstance instance : module.getModuleInstancesByInstanceType(BackendConnectionsModule.INSTANCE_TYPE_DATA_SOURCE)) {
                ModuleConfiguration settings = instance.getConfiguration();
                Map<String, Object> configuration = new LinkedHashMap<>();
                // The nested configuration is copied first, so the fixed keys written below
                // override any entries of the same name in it.
                Map<String, Object> poolSettings = settings.getSettingValue("configuration").asMap(null);
                if (poolSettings != null) {
                    configuration.putAll(poolSettings);
                }
                // The instance's getModuleId value names the data source and keys its pool in
                // DatabaseManagerImpl.
                configuration.put(DATA_SOURCE_NAME, instance.getModuleId());
                // Absent settings are stored as null values rather than left out.
                configuration.put(DRIVER_CLASS, settings.getSettingValue("driverName").asString(null));
                configuration.put("url", settings.getSettingValue("url").asString(null));
                configuration.put("user", settings.getSettingValue("user").asString(null));
                configuration.put("password", settings.getSettingValue("password").asString(null));
                configurations.add(configuration);
            }
        }
        return configurations;
    }
}

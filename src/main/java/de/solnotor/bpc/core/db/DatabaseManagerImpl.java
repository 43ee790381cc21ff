/*
 * Holds live DBCP2 pools keyed by data source name, together with the configuration each pool was
 * built from; every public method is synchronized on the manager.
 * createOrUpdateDataSourcesByUsingPaxJdbcConfigurations compares each incoming configuration with
 * the stored one, rebuilds pools whose configuration changed and closes those no longer listed. It
 * reports each name as created, updated, unchanged or removed. getDataSource serves only pools
 * that were built successfully, and closeAll drops them all.
 */
package de.solnotor.bpc.core.db;

import de.solnotor.bpc.api.db.DatabaseManager;
import de.solnotor.bpc.api.db.PaxJdbcConfigurationUpdatedInfo;
import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.commons.dbcp2.BasicDataSourceFactory;

import javax.sql.DataSource;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps one connection pool per data source configuration. Keys "pool.x" of a configuration set
 * the pool property x (e.g. pool.maxTotal, pool.testOnBorrow).
 */
public class DatabaseManagerImpl implements DatabaseManager {

    private static final Logger LOG = Logger.getLogger(DatabaseManagerImpl.class.getName());

    /**
     * The two maps are kept in step: a name is in configurations only while a pool built from that
     * configuration is in dataSources.
     */
    private final Map<String, BasicDataSource> dataSources = new HashMap<>();
    private final Map<String, Map<String, Object>> configurations = new HashMap<>();

    @Override
    public synchronized DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException {
        DataSource dataSource = dataSources.get(dataSourceName);
        if (dataSource == null) {
            throw new DataSourceNotFoundException(dataSourceName);
        }
        return dataSource;
    }

    @Override
    public synchronized PaxJdbcConfigurationUpdatedInfo createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> newConfigurations) {
        PaxJdbcConfigurationUpdatedInfo info = new PaxJdbcConfigurationUpdatedInfo();
        Set<String> names = new HashSet<>();
        for (Map<String, Object> configuration : newConfigurations) {
            String name = (String) configuration.get(DataSourceSettings.DATA_SOURCE_NAME);
            names.add(name);
            // Map equality covers every key, pool.* included, so any changed value closes and
            // rebuilds the pool. An identical map keeps the running pool and its connections.
            if (configuration.equals(configurations.get(name))) {
                info.getUnchanged().add(name);
                continue;
            }
            (configurations.containsKey(name) ? info.getUpdated() : info.getCreated()).add(name);
            // The old pool is closed before the new one is made, so a failed rebuild leaves the
            // name with no pool, and getDataSource then throws DataSourceNotFoundException for it.
            close(name);
            try {
                dataSources.put(name, createDataSource(configuration));
                configurations.put(name, configuration);
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Failed to create the data source " + name, ex);
                // Dropping the stored configuration makes the next call with the same map retry
                // the build instead of marking it unchanged.
                configurations.remove(name);
            }
        }
        // The loop walks a copy because close and remove change the maps. Names whose build failed
        // are not stored, so they are not reported as removed.
        for (String name : new HashSet<>(configurations.keySet())) {
            if (!names.contains(name)) {
                close(name);
                configurations.remove(name);
                info.getRemoved().add(name);
            }
        }
        return info;
    }

    private static BasicDataSource createDataSource(Map<String, Object> configuration) throws Exception {
        Properties properties = new Properties();
        configuration.forEach((key, value) -> {
            // Example: pool.maxTotal=20 becomes maxTotal="20". Null values are skipped; other
            // values pass through String.valueOf.
            if (key.startsWith("pool.") && value != null) {
                properties.setProperty(key.substring("pool.".length()), String.valueOf(value));
            }
        });
        // These four are set after the pool keys, so they win over a pool.url, pool.username or
        // similar key. A missing value is passed as the text "null".
        properties.setProperty("driverClassName", String.valueOf(configuration.get(DataSourceSettings.DRIVER_CLASS)));
        properties.setProperty("url", String.valueOf(configuration.get("url")));
        properties.setProperty("username", String.valueOf(configuration.get("user")));
        properties.setProperty("password", String.valueOf(configuration.get("password")));
        return BasicDataSourceFactory.createDataSource(properties);
    }

    private void close(String name) {
        // The pool is removed before it is closed, so a pool whose close fails is still dropped
        // from the map; the failure is only logged.
        BasicDataSource old = dataSources.remove(name);
        if (old != null) {
            try {
                old.close();
            } catch (SQLException ex) {
                LOG.log(Level.WARNING, "Failed to close the data source " + name, ex);
            }
        }
    }

    public synchronized void closeAll() {
        // A copy of the keys is used, because close removes entries during the loop.
        for (String name : new HashSet<>(dataSources.keySet())) {
            close(name);
        }
        configurations.clear();
    }
}

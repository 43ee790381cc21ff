package de.solnotor.bpc.api.db;

import de.solnotor.bpc.api.db.exception.DataSourceNotFoundException;

import javax.sql.DataSource;
import java.util.List;
import java.util.Map;

/**
 * The data sources of the back end, built from pax-jdbc style configurations (dataSourceName,
 * osgi.jdbc.driver.class, url, user, password and pool settings).
 */
public interface DatabaseManager {

    DataSource getDataSource(String dataSourceName) throws DataSourceNotFoundException;

    /**
     * Makes the data sources those of the configurations: new ones are created, changed ones
     * rebuilt, missing ones closed.
     */
    PaxJdbcConfigurationUpdatedInfo createOrUpdateDataSourcesByUsingPaxJdbcConfigurations(List<Map<String, Object>> configurations);
}

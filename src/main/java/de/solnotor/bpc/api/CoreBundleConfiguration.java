package de.solnotor.bpc.api;

/**
 * The core bundle's own configuration: system properties de.solnotor.bpc.core.* with defaults,
 * and the values changed at run time, which are kept through ConfigurationAdmin.
 */
public interface CoreBundleConfiguration {

    String getSystemPropertyValueAsString(String key, String defaultValue);

    int getSystemPropertyValueAsInt(String key, int defaultValue);

    String getServerUUID();

    String getBpcName();

    boolean isMaintenanceModeEnabled();

    void setMaintenanceModeEnabled(boolean enabled);

    String getMaintenanceModeMessage();

    long getMaintenanceModeFileSystemLimitInMB();

    boolean isForceLocalIdentityProviderEnabled();

    boolean isAvailableForReplication();

    int getSystemCheckerIntervalInSeconds();
}

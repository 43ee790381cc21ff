package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.FrontendWarningException;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Loads the modules and keeps their and their instances' settings in OpenSearch.
 */
public interface ModuleManager {

    Module getModuleById(String moduleId) throws ModuleNotFoundException;

    /** The loaded module of that id, or null. */
    Module getModule(String moduleId);

    Map<String, Module> getLoadedModules();

    Map<String, Module> getAllModules();

    <T extends Module> T getModuleByClass(Class<T> moduleClass) throws ModuleNotFoundException;

    List<FrontendWarningException> validateModuleSettings(String moduleId, Collection<Setting> existingSettings, List<Setting> newSettings);

    List<FrontendWarningException> validateModuleInstanceSettings(String moduleId, String moduleInstanceId, String instanceType, Collection<Setting> existingSettings, List<Setting> newSettings);

    void performConnectionTest(ModuleInstance moduleInstance, Map<String, Object> testData) throws Exception;

    /** The stored configurations of the module's instances, by instance id. */
    Map<String, ModuleConfiguration> getModuleInstanceConfiguration(InstantiableModule module) throws SettingException, ServiceNotFoundException, OpenSearchRelatedException;

    /**
     * Completes the instance's configuration with the defaults of its type, stores it and returns
     * the configuration the instance keeps from now on.
     */
    ModuleConfiguration manageConfigurationPersistence(ModuleInstance moduleInstance, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException;

    void deleteModuleInstance(String moduleId, String moduleInstanceId) throws SettingException;

    void reloadAllModules() throws SettingException;
}

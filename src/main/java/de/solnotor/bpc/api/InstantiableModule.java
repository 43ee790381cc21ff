/*
 * Declares how a module that holds many instances is asked for them: by id, by id or name, by
 * name, by type, or by what a user session may use. It also declares how instances are created
 * with or without a given id and configuration, how changes to them are reported, and how one is
 * deleted by id.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleInstanceCreateException;
import de.solnotor.bpc.api.exception.ModuleInstanceNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * A module that holds instances, each with a configuration of its own.
 */
public interface InstantiableModule extends Module {

    ModuleInstance getModuleInstance(String moduleInstanceId);

    /**
     * Unlike getModuleInstance, this declares ModuleInstanceNotFoundException, so callers must
     * handle an id the module does not hold.
     */
    ModuleInstance getModuleInstanceById(String moduleInstanceId) throws ModuleInstanceNotFoundException;

    ModuleInstance getModuleInstanceByIdOrName(String moduleInstanceIdOrName) throws ModuleInstanceNotFoundException;

    Map<String, ModuleInstance> getModuleInstances();

    /**
     * This returns a list because several instances may share one name, while ids key the map of
     * getModuleInstances.
     */
    List<ModuleInstance> getModuleInstancesByName(String instanceName);

    List<ModuleInstance> getModuleInstancesByInstanceType(String instanceType);

    /**
     * Which instances are returned depends on the given session.
     */
    List<ModuleInstance> getUseableModuleInstances(UserSession userSession);

    ModuleConfiguration getInstanceConfiguration(String moduleInstanceId);

    ModuleConfiguration getDefaultInstanceConfiguration();

    ModuleConfiguration getDefaultInstanceConfiguration(String instanceType);

    String[] getSupportedInstanceTypes();

    boolean usesInstanceTypes();

    /**
     * The four overloads differ only in whether an instance id and a configuration are passed.
     * Every one of them may fail on creation, on the licence or on a setting.
     */
    ModuleInstance createModuleInstance(String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException;

    ModuleInstance createModuleInstance(String instanceId, String instanceType) throws ModuleInstanceCreateException, LicenseException, SettingException;

    ModuleInstance createModuleInstance(String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException;

    ModuleInstance createModuleInstance(String instanceId, String instanceType, ModuleConfiguration moduleConfiguration) throws ModuleInstanceCreateException, LicenseException, SettingException;

    /**
     * These three methods take notice of an instance change, while deleteModuleInstance is the
     * request to remove one.
     */
    void moduleInstanceCreated(ModuleInstance moduleInstance);

    void moduleInstanceUpdated(ModuleInstance moduleInstance);

    void moduleInstanceDeleted(ModuleInstance moduleInstance);

    void deleteModuleInstance(String instanceId);
}

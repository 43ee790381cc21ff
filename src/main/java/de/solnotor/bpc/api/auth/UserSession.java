/*
 * Declares what the back end may ask of a signed-in user's session: its id, login and expiry, its
 * custom and sensitive data, its principals, and the roles, rights and organisations it holds. For
 * each of these there are checks against one name, any name or all names of a set. Further checks
 * decide whether the user may load modules, use, create or delete module instances, and read or
 * write settings. A session can also report an impersonator, and destroy ends it.
 */
package de.solnotor.bpc.api.auth;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.Setting;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The session of a signed-in user: who it is, what it may do, and the data its identity provider
 * keeps with it.
 */
public interface UserSession {

    String getSessionId();

    String getLoginName();

    Date getExpirationDate();

    Map<String, Object> getCustomData();

    /** Data that never leaves the back end, such as tokens. */
    Map<String, Object> getSensitiveCustomData();

    Map<String, List<String>> getPrincipals();

    List<Role> getRoles();

    List<Right> getRights();

    List<Organisation> getOrganisations();

    /**
     * Inactive organisations are listed apart from getOrganisations; an InactiveOrganisation
     * equals an organisation of the same name.
     */
    List<InactiveOrganisation> getInactiveOrganisations();

    /**
     * The has* checks compare names as strings, not Role, Right or Organisation objects.
     */
    boolean hasRight(String rightName);

    boolean hasAnyRight(Set<String> rightNames);

    boolean hasAllRights(Set<String> rightNames);

    boolean hasRole(String roleName);

    boolean hasAnyRole(Set<String> roleNames);

    boolean hasAllRoles(Set<String> roleNames);

    boolean hasOrganisation(String organisationName);

    boolean hasAnyOrganisation(Set<String> organisationNames);

    boolean hasAllOrganisations(Set<String> organisationNames);

    boolean hasLoadModuleRight(Module module);

    boolean hasLoadModuleRight(String moduleId);

    boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance);

    /**
     * The id form checks an instance within its parent module without needing the instance object.
     */
    boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceId);

    boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance);

    boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceId);

    boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule);

    /**
     * The list forms ask about several settings in one call against the target module.
     */
    boolean hasReadAccessToSettings(Module targetModule, List<? extends Setting> settings);

    boolean hasReadAccessToSetting(Module targetModule, Setting setting);

    boolean hasWriteAccessToSettings(Module targetModule, List<? extends Setting> settings);

    boolean hasWriteAccessToSetting(Module targetModule, Setting setting);

    /**
     * getImpersonatorUsername is paired with this check.
     */
    boolean hasImpersonator();

    String getImpersonatorUsername();

    void destroy();
}

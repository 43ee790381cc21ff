/*
 * Provides the shared role, right and organisation logic of a user session. The constructor seeds
 * a random CSRF token principal and the bpcuser role. A lazy init step, called at the start of
 * most query methods, normalises the bpcadmin and bpcuser roles. When an identity provider
 * configuration is reachable through the OSGi bundle, init then applies its additional info and
 * mappings to the session's mutable sets. Permission checks compare against instances from
 * RightFactory, RolesFactory and OrganisationFactory. The instance use, delete and create checks
 * first require the load-module right and then grant everything to bpcadmin. Setting access
 * follows the module's default setting.
 */
package de.solnotor.bpc.core.auth;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.RestrictedSetting;
import de.solnotor.bpc.api.Setting;
import de.solnotor.bpc.api.auth.BpcAdminRole;
import de.solnotor.bpc.api.auth.BpcUserRole;
import de.solnotor.bpc.api.auth.InactiveOrganisation;
import de.solnotor.bpc.api.auth.Organisation;
import de.solnotor.bpc.api.auth.Right;
import de.solnotor.bpc.api.auth.Role;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.ModuleNotFoundException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.core.CoreModule;
import de.solnotor.bpc.core.opensearch.ModuleConfigurationImpl;
import de.solnotor.bpc.util.StringUtil;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Abstract: getLoginName, which init and the module checks call, is left to subclasses, which may
 * also fill the protected collections.
 */
public abstract class AbstractUserSession implements UserSession {

    private static final Logger LOG = Logger.getLogger(AbstractUserSession.class.getName());
    /**
     * Becomes true when init gets past its try block, including after an unexpected exception. If
     * the bundle, module manager or core module is missing, init returns early and this stays
     * false, so every later call retries initialisation.
     */
    private boolean isInitialised = false;

    /**
     * Passed by reference to both identity provider applyers in init, so anything they add lands
     * directly in this set.
     */
    protected Set<Organisation> organisations = new HashSet<>();

    /**
     * Only the additional-info applyer receives this set. The mappings applyer does not.
     */
    protected Set<InactiveOrganisation> inactiveOrganisations = new HashSet<>();

    /**
     * Holds the bpcuser role from construction on. init may swap bpcadmin and bpcuser entries for
     * factory instances.
     */
    protected Set<Role> roles = new HashSet<>();

    protected Set<Right> rights = new HashSet<>();

    /**
     * Maps a principal name to its values. getPrincipals returns this map itself, so callers can
     * change it.
     */
    protected Map<String, List<String>> principals = new HashMap<>();

    /**
     * Returned as-is by getCustomData, so changes by callers are seen by getImpersonatorUsername.
     */
    protected Map<String, Object> customData = new HashMap<>();

    protected Map<String, Object> sensitiveCustomData = new HashMap<>();

    public AbstractUserSession() {
        List<String> tokenList = new ArrayList<>();
        // 128 random bytes become 171 URL-safe characters without padding: 42 full 3-byte groups
        // give 168 characters, and the 2 leftover bytes give 3 more.
        tokenList.add(generateRandomBase64Token(128));
        principals.put("X-Csrf-Token", tokenList);
        // Added before init runs. init finds it by name, sees it is already a BpcUserRole and
        // keeps it.
        roles.add(RolesFactory.getBpcUserRole());

    }

    /**
     * Builds a new SecureRandom on each call and fills byteLength bytes from it.
     */
    private String generateRandomBase64Token(int byteLength) {
        SecureRandom secureRandom = new SecureRandom();
        byte[] token = new byte[byteLength];
        secureRandom.nextBytes(token);
        // The URL encoder uses '-' and '_' instead of '+' and '/' and drops trailing '=', so the
        // token can go into headers or URLs without escaping.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
    }

    /**
     * Idempotent once isInitialised is set. Normalising roles comes before the identity provider
     * step so that both steps work on the same role set.
     */
    private void init() {
        if (isInitialised) {
            return;
        }

        LOG.log(Level.FINEST, "init");

        // if the bpcadmin role exists but is not a BpcAdminRole -> replace it with the factory instance
        Role existingBpcAdminRole = null;
        // The name match ignores case, so "BpcAdmin" also matches, and only the first match is
        // examined.
        for (Role role : roles) {
            if(role.getName().equalsIgnoreCase("bpcadmin")) {
                existingBpcAdminRole = role;
                break;
            }
        }
        // The swap matters because hasRight and hasRole use contains with factory instances, and a
        // bpcadmin role of another type may not equal RolesFactory.getBpcAdminRole().
        if(existingBpcAdminRole != null && !(existingBpcAdminRole instanceof BpcAdminRole)) {
            roles.remove(existingBpcAdminRole);
            roles.add(RolesFactory.getBpcAdminRole());
        }

        // if the bpcuser role is missing -> add it; if it is not a BpcUserRole -> replace it with the factory instance
        Role existingBpcUserRole = null;
        for (Role role : roles) {
            if(role.getName().equalsIgnoreCase("bpcuser")) {
                existingBpcUserRole = role;
                break;
            }
        }
        // A missing bpcuser is re-added, so after init the set always holds the factory bpcuser
        // role even if a subclass removed it.
        if(existingBpcUserRole == null) {
            roles.add(RolesFactory.getBpcUserRole());
        } else if(!(existingBpcUserRole instanceof BpcUserRole)) {
            roles.remove(existingBpcUserRole);
            roles.add(RolesFactory.getBpcUserRole());
        }

        try {
            Bundle bundle = FrameworkUtil.getBundle(this.getClass());
            // FrameworkUtil.getBundle gives null for a class not loaded by an OSGi bundle.
            // Returning here keeps isInitialised false, so the check repeats on the next call.
            if (bundle == null) {
                LOG.log(Level.WARNING, "Bundle missing. Maybe a test");
                return;
            }
            BundleContext bundleContext = bundle.getBundleContext();
            IdentityProviderConfiguration idpConfiguration = CoreModule.getCurrentIdentityProviderConfiguration(bundleContext);
            if (idpConfiguration != null) {
                if(idpConfiguration.isFetchAdditionalInfoEnabled()) {
                    // Fetches extra organisations, inactive organisations, roles and rights for
                    // this login name and writes them into the session's own sets.
                    IdentityProviderAdditionalInfoApplyer identityProviderAdditionalInfoApplyer = new IdentityProviderAdditionalInfoApplyer(organisations, inactiveOrganisations, roles, rights);
                    identityProviderAdditionalInfoApplyer.apply(idpConfiguration, getLoginName());
                }

                // Runs after the additional-info step, so the mappings see whatever that step
                // already added.
                IdentityProviderMappings identityProviderMappings = idpConfiguration.getIdentityProviderMappings();
                if (identityProviderMappings != null) {
                    IdentityProviderMappingsApplyer identityProviderMappingsApplyer = new IdentityProviderMappingsApplyer(organisations, roles, rights);
                    identityProviderMappingsApplyer.applyIdentityProviderMappings(identityProviderMappings);
                }
            }
        } catch (ServiceNotFoundException ex) {
            // These two early returns skip setting isInitialised, unlike the general catch below.
            LOG.log(Level.WARNING, "ModuleManager missing. Maybe a test");
            return;
        } catch(ModuleNotFoundException ex) {
            LOG.log(Level.WARNING, "Core module missing. Maybe a test");
            return;
        } catch (Exception e) {
            // After this log, execution falls through and marks the session initialised, so a
            // partly applied configuration is not retried.
            LOG.log(Level.SEVERE, "Failed to initialize user session", e);
        }

        isInitialised = true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public Map<String, Object> getCustomData() {
        // Returns the live map, not a copy.
        return this.customData;
    }

    @Override
    public Map<String, Object> getSensitiveCustomData() {
        return this.sensitiveCustomData;
    }

    @Override
    public boolean hasRight(String rightName) {
        LOG.fine("hasRight rightName:" + rightName);
        init();
        // A bpcadmin role grants every right name. Otherwise the right must equal the factory
        // instance for that name.
        return this.rights.contains(RightFactory.getRight(rightName)) || roles.contains(RolesFactory.getBpcAdminRole());
    }

    @Override
    public boolean hasAnyRight(Set<String> rightNames) {
        LOG.fine("hasAnyRight rightNames:" + rightNames);
        init();
        // A null or empty set yields false. hasRight calls init again, which returns at once once
        // initialised.
        if (rightNames != null) {
            for (String rightName : rightNames) {
                if (hasRight(rightName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAllRights(Set<String> rightNames) {
        LOG.fine("hasAllRights rightNames:" + rightNames);
        init();
        // A null or empty set yields true, the opposite of hasAnyRight.
        if (rightNames != null) {
            for (String rightName : rightNames) {
                if (!hasRight(rightName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasRole(String roleName) {
        LOG.fine("hasRole roleName:" + roleName);
        init();
        // Unlike hasRight, this has no bpcadmin shortcut, so an admin session does not hold other
        // roles by default.
        return this.roles.contains(RolesFactory.getRole(roleName));
    }

    @Override
    public boolean hasAnyRole(Set<String> roleNames) {
        LOG.fine("hasAnyRole roleNames:" + roleNames);
        init();
        // A null or empty set yields false, as in hasAnyRight.
        if (roleNames != null) {
            for (String roleName : roleNames) {
                if (hasRole(roleName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAllRoles(Set<String> roleNames) {
        LOG.fine("hasAllRoles roleNames:" + roleNames);
        init();
        // A null or empty set yields true.
        if (roleNames != null) {
            for (String roleName : roleNames) {
                if (!hasRole(roleName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasOrganisation(String orgName) {
        LOG.fine("hasOrganisation orgName:" + orgName);
        init();
        // Matches only active organisations. Inactive ones are not consulted.
        return this.organisations.contains(OrganisationFactory.getOrganisation(orgName));
    }

    @Override
    public boolean hasAnyOrganisation(Set<String> orgNames) {
        LOG.fine("hasAnyOrganisation orgNames:" + orgNames);
        init();
        // A null or empty set yields false.
        if (orgNames != null) {
            for (String orgName : orgNames) {
                if (hasOrganisation(orgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean hasAllOrganisations(Set<String> orgNames) {
        LOG.fine("hasAllOrganisations orgNames:" + orgNames);
        init();
        // A null or empty set yields true.
        if (orgNames != null) {
            for (String orgName : orgNames) {
                if (!hasOrganisation(orgName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public final List<Role> getRoles() {
        LOG.finest("getRoles");
        init();
        return new ArrayList<>(this.roles);
    }

    @Override
    public final List<Right> getRights() {
        LOG.finest("getRights");
        init();
        return new ArrayList<>(this.rights);
    }

    @Override
    public List<Organisation> getOrganisations() {
        // The size is logged before init, so it may be the count from before identity provider
        // data was applied.
        LOG.finest("getOrganisations " + organisations.size());
        init();
        return new ArrayList<>(this.organisations);
    }

    @Override
    public List<InactiveOrganisation> getInactiveOrganisations() {
        LOG.finest("getInactiveOrganisations " + inactiveOrganisations.size());
        init();
        return new ArrayList<>(this.inactiveOrganisations);
    }

    @Override
    public Map<String, List<String>> getPrincipals() {
        LOG.finest("getPrincipals " + principals.size());
        init();
        // Unlike the role and right getters, this returns the live map rather than a copy.
        return this.principals;
    }

    @Override
    public boolean hasLoadModuleRight(de.solnotor.bpc.api.Module module) {
        LOG.finest("hasLoadModuleRight module=" + module);
        init();
        if (module == null) {
            return false;
        }
        // A null module yields false. Otherwise the check delegates by the module id.
        return hasLoadModuleRight(module.getModuleId());
    }

    @Override
    public boolean hasLoadModuleRight(String moduleId) {
        LOG.finest("hasLoadModuleRight moduleId=" + moduleId);
        init();
        // Checks run in this order: an empty id is refused, then bpcadmin, then the _core module,
        // then the right "loadModule_" + id. For id "reports" that right is "loadModule_reports".
        if (StringUtil.isNullOrEmpty(moduleId)) {
            return false;
        }
        if (hasRole("bpcadmin")) {
            return true;
        }
        // for _core module no 'load' right is needed. _core should always be loadable
        if ("_core".equals(moduleId)) {
            return true;
        }

        if (hasRight("loadModule_" + moduleId)) {
            LOG.finest("User '" + getLoginName() + "' is allowed to use module '" + moduleId + "'");
            return true;
        }

        LOG.finest("User '" + getLoginName() + "' is NOT allowed to use module '" + moduleId + "'");
        return false;
    }

    /**
     * See {@link #hasUseModuleInstanceRight(InstantiableModule, String)}
     */
    @Override
    public boolean hasUseModuleInstanceRight(ModuleInstance moduleInstance) {
        LOG.finest("hasUseModuleInstanceRight moduleInstance=" + moduleInstance);
        init();
        if (moduleInstance == null) {
            return false;
        }
        // Resolves the instance to its parent module and its own id, then applies the two-argument
        // check.
        return hasUseModuleInstanceRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    /**
     * Checks if the current User has the necessary Rights to access the module instance specified with moduleInstanceId inside the instantiableModule.
     *
     * @param instantiableModule Specifies the module in which the module instance with the id moduleInstanceId resides
     * @param moduleInstanceId   Specifies the id of the module instance inside the instantiableModule
     * @return true if the current User has the necessary Rights to access the module instance specified with moduleInstanceId inside the instantiableModule. Otherwise false
     */
    @Override
    public boolean hasUseModuleInstanceRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOG.finest("hasUseModuleInstanceRight instantiableModule=" + instantiableModule + ", moduleInstanceId=" + moduleInstanceId);
        init();
        if (instantiableModule == null || moduleInstanceId == null) {
            return false;
        }
        // If there is no load module right -> no access
        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }
        //Admin has access to everything
        if (hasRole("bpcadmin")) {
            return true;
        }
        // Check if the module can be accessed by everyone who has access to it
        boolean moduleWithRestrictedAccess = (Boolean) instantiableModule.getConfiguration().getSetting("module_restrictInstanceAccess").getValue();
        if (moduleWithRestrictedAccess) {
            // Instance specific rights are possible
            // -> Check if the right for the instance is there
            for (Right right : getRights()) {
                // Matches any right named "useModuleInstance_" + id, ignoring case. For example,
                // the right "useModuleInstance_Inv01" grants instance id "inv01".
                if (right.getName().startsWith("useModuleInstance_")) {
                    String moduleInstanceIdFromRight = right.getName().substring("useModuleInstance_".length());
                    if (moduleInstanceId.equalsIgnoreCase(moduleInstanceIdFromRight)) {
                        return true;
                    }
                }
            }
            // We didn't find the right for the instance -> no access
            return false;
        }
        // For an unrestricted module, the load-module right alone grants use of every instance.
        return true;
    }


    /**
     * See {@link #hasDeleteModuleInstancesRight(InstantiableModule, String)}
     */
    @Override
    public boolean hasDeleteModuleInstancesRight(ModuleInstance moduleInstance) {
        LOG.finest("hasDeleteModuleInstanceRight moduleInstance=" + moduleInstance);
        init();
        if (moduleInstance == null) {
            return false;
        }
        // Uses the parent module, so deletion is decided for the whole module, not for this single
        // instance.
        return hasDeleteModuleInstancesRight(moduleInstance.getParentModule(), moduleInstance.getModuleId());
    }

    /**
     * Checks if the current User has the necessary Rights to delete the module instance specified with moduleInstanceId inside the instantiableModule.
     *
     * @param instantiableModule Specifies the module in which the module instance with the id moduleInstanceId resides
     * @param moduleInstanceId   Specifies the id of the module instance inside the instantiableModule
     * @return true if the current User has the necessary Rights to delete the module instance specified with moduleInstanceId inside the instantiableModule. Otherwise false
     */
    @Override
    public boolean hasDeleteModuleInstancesRight(InstantiableModule instantiableModule, String moduleInstanceId) {
        LOG.finest("hasDeleteModuleInstanceRight instantiableModule=" + instantiableModule + ", moduleInstanceId=" + moduleInstanceId);
        init();
        if (instantiableModule == null || moduleInstanceId == null) {
            return false;
        }
        // If there is no load module right -> no access
        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }
        //Admin has access to everything
        if (hasRole("bpcadmin")) {
            return true;
        }
        String moduleId = instantiableModule.getModuleId();
        // -> Check if the delete right for the module is there
        for (Right right : getRights()) {
            if (right.getName().startsWith("deleteModuleInstances_")) {
                String moduleIdFromRight = right.getName().substring("deleteModuleInstances_".length());
                if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }
        // We didn't find the right for the module -> no access
        return false;
    }

    /**
     * Checks if the current User has the necessary Rights to create instances of the specified module.
     *
     * @param instantiableModule Specifies the module whose instances are to be created
     * @return true if the user is allowed to create instances of the specified module
     */
    @Override
    public boolean hasCreateModuleInstancesRight(InstantiableModule instantiableModule) {
        LOG.finest("hasCreateModuleInstancesRight instantiableModule=" + instantiableModule);
        init();
        if (instantiableModule == null) {
            return false;
        }
        // If there is no load module right -> no access
        if (!hasLoadModuleRight(instantiableModule)) {
            return false;
        }
        //Admin has access to everything
        if (hasRole("bpcadmin")) {
            return true;
        }
        String moduleId = instantiableModule.getModuleId();
        // -> Check if the create right for the module is there
        for (Right right : getRights()) {
            if (right.getName().startsWith("createModuleInstances_")) {
                String moduleIdFromRight = right.getName().substring("createModuleInstances_".length());
                if (moduleId.equalsIgnoreCase(moduleIdFromRight)) {
                    return true;
                }
            }
        }
        // We didn't find the right for the module -> no access
        return false;
    }

    @Override
    public boolean hasReadAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOG.finest("hasReadAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();
        // Each passed setting is looked up by name among the module's default settings, and that
        // default decides, not the passed object. A default that is not restricted, or none at
        // all, allows access. An empty list yields true.
        for(Setting setting : settings) {
            Setting targetSetting = getModuleDefaultSetting(targetModule, setting);
            if(targetSetting instanceof RestrictedSetting) {
                RestrictedSetting restrictedTargetSetting = (RestrictedSetting) targetSetting;
                // getRoles builds a new list on every iteration of the loop.
                if (!restrictedTargetSetting.isReadableByRoles(this.getRoles())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasReadAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {
        LOG.finest("hasReadAccessToSetting targetModule=" + targetModule + ", setting=...");
        init();
        // Wraps the single setting so the list check decides it.
        return hasReadAccessToSettings(targetModule, Collections.singletonList(setting));
    }

    @Override
    public boolean hasWriteAccessToSettings(de.solnotor.bpc.api.Module targetModule, List<? extends Setting> settings) {
        LOG.finest("hasWriteAccessToSettings targetModule=" + targetModule + ", settings=...");
        init();
        // Mirrors the read check but asks isWriteableByRoles. An empty list yields true.
        for(Setting setting : settings) {
            Setting targetSetting = getModuleDefaultSetting(targetModule, setting);
            if(targetSetting instanceof RestrictedSetting) {
                RestrictedSetting restrictedTargetSetting = (RestrictedSetting) targetSetting;
                if (!restrictedTargetSetting.isWriteableByRoles(this.getRoles())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean hasWriteAccessToSetting(de.solnotor.bpc.api.Module targetModule, Setting setting) {
        LOG.finest("hasWriteAccessToSetting targetModule=" + targetModule + ", setting=...");
        init();
        return hasWriteAccessToSettings(targetModule, Collections.singletonList(setting));
    }

    @Override
    public boolean hasImpersonator() {
        // Does not call init. It depends only on custom data.
        return !StringUtil.isNullOrEmpty(getImpersonatorUsername());
    }

    @Override
    public String getImpersonatorUsername() {
        // Expects custom data shaped like {"impersonator": {"username": "jdoe"}}, which yields
        // "jdoe". Non-string usernames go through String.valueOf, and any other shape yields null.
        Map<String, Object> customData = getCustomData();
        if (customData != null && customData.containsKey("impersonator")) {
            Object impersonatorObject = customData.get("impersonator");
            if (impersonatorObject instanceof Map) {
                //noinspection unchecked
                Map<String, Object> impersonator = (Map<String, Object>) impersonatorObject;
                if (impersonator.containsKey("username")) {
                    Object usernameObject = impersonator.get("username");
                    if (usernameObject != null) {
                        return String.valueOf(usernameObject);
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        LOG.finest("toString");
        // Calls init so the printed roles and rights include those applied from the identity
        // provider.
        init();
        return "AbstractUserSession{" +
                "roles=" + roles +
                ", rightList=" + rights +
                '}';
    }

    public Setting getModuleDefaultSetting(de.solnotor.bpc.api.Module module, Setting setting) {
        LOG.log(Level.FINEST, "getModuleDefaultSetting");
        // Default settings are read only from a ModuleConfigurationImpl. For any other or a null
        // configuration, this logs at SEVERE and returns null, which the access checks treat as
        // unrestricted.
        ModuleConfiguration mc = module.getConfiguration();
        if (mc instanceof ModuleConfigurationImpl) {
            // Returns null when no default exists under the setting's name.
            return ((ModuleConfigurationImpl) mc).getDefaultSettings().get(setting.getName());
        } else {
            LOG.severe("Hi BPC devs, I have found a bug in your module model. " +
                    "The module '" + module + "' uses an unexpected ModuleConfiguration implementation: '" + (mc == null ? null : mc.getClass().getName()) + "'. " +
                    "This must be fixed!");
        }
        return null;
    }
}

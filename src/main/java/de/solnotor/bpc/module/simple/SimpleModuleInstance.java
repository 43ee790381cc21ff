/*
 * Represents one instance of an instantiable module: it keeps its own id, type and configuration
 * and asks the parent module for name, bundle, module manager and default configuration. Deleting
 * goes back to the parent by instance id, while destroy only passes on to the current
 * configuration.
 */
package de.solnotor.bpc.module.simple;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.Module;
import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;

import org.osgi.framework.Bundle;

/**
 * An instance that is nothing but its configuration; getModuleId() answers the instance id.
 */
public class SimpleModuleInstance implements ModuleInstance {

    private final InstantiableModule parentModule;
    private final String instanceId;
    private final String instanceType;
    private ModuleConfiguration configuration;

    public SimpleModuleInstance(Module parentModule, ModuleConfiguration configuration, String instanceId, String instanceType) {
        // The parent passed in must be an InstantiableModule; any other Module fails here with a
        // ClassCastException.
        this.parentModule = (InstantiableModule) parentModule;
        this.configuration = configuration;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
    }

    @Override
    public String getModuleId() {
        return instanceId;
    }

    @Override
    public String getModuleName() {
        return parentModule.getModuleName();
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public InstantiableModule getParentModule() {
        return parentModule;
    }

    @Override
    public Bundle getModuleBundle() {
        return parentModule.getModuleBundle();
    }

    @Override
    public void setModuleBundle(Bundle moduleBundle) {
        // the parent module's bundle is this instance's
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // The default is looked up on the parent by instance type, so instances of the same type
        // ask with the same key.
        return parentModule.getDefaultInstanceConfiguration(instanceType);
    }

    @Override
    public ModuleConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setConfiguration(ModuleConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public ModuleManager getModuleManager() {
        return parentModule.getModuleManager();
    }

    @Override
    public void deleteInstance() {
        // Removal is left to the parent, which is given only this instance's id.
        parentModule.deleteModuleInstance(instanceId);
    }

    @Override
    public void destroy() {
        // The configuration must be set by then; a null one makes this throw.
        configuration.destroy();
    }

    @Override
    public String toString() {
        // Parent module id and instance id joined by a slash: parent m1 with instance i1 prints as
        // m1/i1.
        return parentModule.getModuleId() + "/" + instanceId;
    }
}

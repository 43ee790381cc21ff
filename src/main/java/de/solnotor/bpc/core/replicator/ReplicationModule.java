/*
 * Declares the instantiable replication module to the module manager, so that each of its
 * instances configures one replication job. Default settings for the module and for every new
 * instance are built from two separate JSON files in the module's bundle, and instances use the
 * generic SimpleModuleInstance class.
 */
package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.api.ModuleConfiguration;
import de.solnotor.bpc.api.ModuleInstance;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.module.AbstractInstantiableModule;
import de.solnotor.bpc.module.ModuleConfigurationBuilder;
import de.solnotor.bpc.module.simple.SimpleModuleInstance;

/**
 * The replication module; each instance configures one replication job, which ReplicationManager
 * runs.
 */
public class ReplicationModule extends AbstractInstantiableModule {

    /**
     * The id ReplicationManagerImpl registers for this module's events with and looks up its
     * instances by.
     */
    public static final String MODULE_ID = "replication";

    public ReplicationModule(ModuleManager moduleManager) {
        super(moduleManager);
    }

    @Override
    public String getModuleId() {
        return MODULE_ID;
    }

    @Override
    public String getModuleName() {
        return "Replication";
    }

    @Override
    public ModuleConfiguration getDefaultConfiguration() {
        // Module-level defaults, read from a file apart from the per-instance defaults below.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_module_settings.json")
                .build();
    }

    @Override
    public ModuleConfiguration getDefaultInstanceConfiguration() {
        // The defaults each new instance starts from.
        return ModuleConfigurationBuilder.newInstance()
                .withModuleId(MODULE_ID)
                .addSortableGroupedSettingsFromFile(getModuleBundle(), "defaults/replication/default_instance_settings.json")
                .build();
    }

    @Override
    public Class<? extends ModuleInstance> getModuleInstanceClass() {
        // Instances need no class of their own; ReplicationManagerImpl passes each instance's
        // configuration to a new ReplicationJob.
        return SimpleModuleInstance.class;
    }
}

package de.solnotor.bpc.api;

/**
 * One instance of an InstantiableModule; getModuleId() answers the instance id.
 */
public interface ModuleInstance extends Module {

    String getInstanceType();

    InstantiableModule getParentModule();

    /**
     * Deletes this instance from its parent module.
     */
    void deleteInstance();
}

package de.solnotor.bpc.api;

import org.osgi.framework.Bundle;

/**
 * A module of the back end with its configuration, loaded by the ModuleManager.
 */
public interface Module {

    String getModuleId();

    String getModuleName();

    Bundle getModuleBundle();

    void setModuleBundle(Bundle moduleBundle);

    ModuleConfiguration getDefaultConfiguration();

    ModuleConfiguration getConfiguration();

    void setConfiguration(ModuleConfiguration moduleConfiguration);

    ModuleManager getModuleManager();

    void destroy();
}

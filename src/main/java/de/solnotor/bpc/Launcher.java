package de.solnotor.bpc;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts Apache Felix with Atomos, which installs every entry of the class path as a bundle and
 * starts them. bpc-be-core starts last, at start level 2, so that the services it uses
 * (EventAdmin, ConfigurationAdmin) are there.
 */
public final class Launcher {

    public static final String CORE_BUNDLE = "bpc-be-core";

    private Launcher() {
    }

    public static Framework launch(Map<String, String> configuration) throws BundleException {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-framework");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "2");
        // Handlers may wait, as the maintenance mode does for the modules' acknowledgements; the
        // EventAdmin must not deny them events for that.
        config.put("org.apache.felix.eventadmin.Timeout", "0");
        config.putAll(configuration);
        Framework framework = Atomos.newAtomos().newFramework(config);
        framework.init();
        for (Bundle bundle : framework.getBundleContext().getBundles()) {
            if (CORE_BUNDLE.equals(bundle.getSymbolicName())) {
                bundle.adapt(BundleStartLevel.class).setStartLevel(2);
            }
        }
        framework.start();
        return framework;
    }

    public static void main(String[] args) throws Exception {
        Framework framework = launch(Map.of());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                framework.stop();
                framework.waitForStop(30_000);
            } catch (BundleException | InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        framework.waitForStop(0);
    }
}

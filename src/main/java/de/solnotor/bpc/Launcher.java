package de.solnotor.bpc;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts Apache Felix with Atomos, which installs every entry of the class path as a bundle and
 * starts them, among them bpc-be-core.
 */
public final class Launcher {

    private Launcher() {
    }

    public static Framework launch(Map<String, String> configuration) throws BundleException {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/osgi-framework");
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.putAll(configuration);
        Framework framework = Atomos.newAtomos().newFramework(config);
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

package de.solnotor.bpc;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import java.util.Arrays;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StartTest {

    @Test
    void launcherStartsTheCoreBundleAndStopsIt() throws Exception {
        Framework framework = Launcher.launch(Map.of("org.osgi.framework.storage", "target/osgi-start-test"));
        try {
            Bundle core = Arrays.stream(framework.getBundleContext().getBundles())
                    .filter(bundle -> "bpc-be-core".equals(bundle.getSymbolicName()))
                    .findFirst().orElseThrow();
            assertEquals(Bundle.ACTIVE, core.getState());
            assertEquals("de.solnotor.bpc.core.Activator", core.getHeaders().get("Bundle-Activator"));
            core.stop();
            assertEquals(Bundle.RESOLVED, core.getState());
        } finally {
            framework.stop();
            framework.waitForStop(30_000);
        }
    }
}

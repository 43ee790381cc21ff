package de.solnotor.bpc;

import de.solnotor.bpc.stubs.OpenSearchNode;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts an OpenSearch node and the back end against it, as the start command does, and hands out
 * the services the back end registers. Each test class runs in a JVM of its own.
 */
public final class BackendTestSupport {

    private static OpenSearchNode node;
    private static Framework framework;
    private static Map<String, String> extraProperties = Map.of();
    private static int httpPort;

    private BackendTestSupport() {
    }

    public static synchronized void start() throws Exception {
        start(Map.of());
    }

    /** Starts with these framework properties besides the OpenSearch address. */
    public static synchronized void start(Map<String, String> properties) throws Exception {
        if (framework != null) {
            return;
        }
        extraProperties = properties;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        node = OpenSearchNode.start(Path.of("target", "opensearch-" + port), port);
        try (ServerSocket socket = new ServerSocket(0)) {
            httpPort = socket.getLocalPort();
        }
        launchFramework();
    }

    private static void launchFramework() throws Exception {
        Map<String, String> properties = new java.util.HashMap<>(extraProperties);
        properties.put("org.osgi.framework.storage", "target/osgi-" + node.getHttpPort());
        properties.put("de.solnotor.bpc.core.opensearch.host", "127.0.0.1");
        properties.put("de.solnotor.bpc.core.opensearch.port", String.valueOf(node.getHttpPort()));
        properties.put("org.osgi.service.http.port", String.valueOf(httpPort));
        framework = Launcher.launch(properties);
    }

    /** Stops the back end and starts it again against the same OpenSearch node. */
    public static synchronized void restartFramework() throws Exception {
        framework.stop();
        framework.waitForStop(60_000);
        launchFramework();
    }

    public static synchronized void stop() throws Exception {
        if (framework != null) {
            framework.stop();
            framework.waitForStop(60_000);
            framework = null;
        }
        if (node != null) {
            node.close();
            node = null;
        }
    }

    /** The root of the REST API, such as http://127.0.0.1:1234/bpc. */
    public static String restUrl() {
        return "http://127.0.0.1:" + httpPort + "/bpc";
    }

    public static Framework framework() {
        return framework;
    }

    public static <T> T service(Class<T> type) {
        ServiceReference<T> reference = framework.getBundleContext().getServiceReference(type);
        assertNotNull(reference, "no service " + type.getName());
        return framework.getBundleContext().getService(reference);
    }

    /** Waits up to ten seconds for what an event handler does after an event. */
    public static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}

package de.solnotor.bpc;

import de.solnotor.bpc.stubs.OpenSearchNode;
import de.solnotor.bpc.util.JsonUtil;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    /** Loggers are held here, so their handlers stay even before the classes that log are loaded. */
    private static final List<Logger> watchedLoggers = new CopyOnWriteArrayList<>();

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
        Map<String, String> properties = new HashMap<>(extraProperties);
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

    /** A signed-in user of the REST API: its session cookie and CSRF token go with every request. */
    public record RestClient(String cookie, String csrfToken) {

        public HttpResponse<String> send(String method, String path, Object body) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(restUrl() + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(JsonUtil.getInstance().convertPojoToJsonString(body)))
                    .header("Content-Type", "application/json");
            if (cookie != null) {
                request.header("Cookie", cookie).header("X-Csrf-Token", csrfToken);
            }
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        /** The JSON answer of a GET that must succeed. */
        public Object get(String path) throws Exception {
            HttpResponse<String> response = send("GET", path, null);
            assertEquals(200, response.statusCode(), response.body());
            return JsonUtil.getInstance().convertJsonStringToPojo(response.body(), Object.class);
        }
    }

    public static HttpResponse<String> login(String username, String password) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(restUrl() + "/auth/login"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=" + password)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in a user of etc/users.properties, whose password is its name. */
    public static RestClient signIn(String username) throws Exception {
        HttpResponse<String> response = login(username, username);
        Map<?, ?> session = JsonUtil.getInstance().convertJsonStringToPojo(response.body(), Map.class);
        return new RestClient(response.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0], (String) session.get("X-Csrf-Token"));
    }

    /** The messages the named logger logs from now on. */
    public static List<String> loggedMessages(String loggerName) {
        List<String> messages = new CopyOnWriteArrayList<>();
        Logger logger = Logger.getLogger(loggerName);
        watchedLoggers.add(logger);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }

    /** Waits up to ten seconds for what an event handler does after an event. */
    public static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}

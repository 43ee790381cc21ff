/*
 * Runs the REST API and the websocket in an embedded Jetty server. The constructor settles the
 * port at once through ConfigurationAdmin. start then builds the Jersey application from the given
 * endpoint instances plus the session and authorization filters, binds UserSession per request,
 * and mounts it beside the websocket servlet. stop shuts Jetty down and closes the session filter;
 * before start it does nothing.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auth.UserSession;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * The HTTP server of the REST API: Jersey on Jetty under /bpc, with the clients' websocket at
 * /bpc/websocket. The port is the property
 * org.osgi.service.http.port of the ConfigurationAdmin PID org.ops4j.pax.web; when that is not set,
 * the framework property of the same name or 8181, which is then stored there.
 */
public class BpcRestServer {

    public static final String PAX_WEB_PID = "org.ops4j.pax.web";
    public static final String HTTP_PORT = "org.osgi.service.http.port";
    public static final String CONTEXT_PATH = "/bpc";

    private final BundleContext bundleContext;
    private final int port;
    /**
     * Set by start and null until then, which stop checks.
     */
    private Server server;
    private UserSessionFilter userSessionFilter;

    /** Stores the port in the configuration at once, for those who read it before the server starts. */
    public BpcRestServer(BundleContext bundleContext) throws Exception {
        this.bundleContext = bundleContext;
        this.port = port();
    }

    private int port() throws Exception {
        // The tracker lives only for this lookup and is closed by try-with-resources.
        try (BpcServicesTracker<ConfigurationAdmin> configurationAdminTracker = new BpcServicesTracker<>(bundleContext, ConfigurationAdmin.class)) {
            Configuration configuration = configurationAdminTracker.getService().getConfiguration(PAX_WEB_PID, null);
            // A configuration that was never written has null properties, so an empty table is
            // used instead.
            Dictionary<String, Object> properties = configuration.getProperties() == null ? new Hashtable<>() : configuration.getProperties();
            if (properties.get(HTTP_PORT) == null) {
                String port = bundleContext.getProperty(HTTP_PORT);
                // The port is stored as a string. For example, with no stored value and no
                // framework property, 8181 is written back to the PID and used.
                properties.put(HTTP_PORT, port == null ? "8181" : port);
                configuration.update(properties);
            }
            // A stored value that is not a whole number makes construction fail with
            // NumberFormatException.
            return Integer.parseInt(properties.get(HTTP_PORT).toString());
        }
    }

    public void start(Object... endpoints) throws Exception {
        userSessionFilter = new UserSessionFilter(bundleContext);
        ResourceConfig config = new ResourceConfig()
                .registerInstances(endpoints)
                .registerInstances(userSessionFilter, new UserSessionRequiredFilter(), new RoleOrRightRequiredFilter())
                .register(JacksonJsonProvider.class)
                .register(new AbstractBinder() {
                    @Override
                    protected void configure() {
                        // Each request gets its own UserSession from UserSessionSupplier, which
                        // endpoints can have injected.
                        bindFactory(UserSessionSupplier.class).to(UserSession.class).in(RequestScoped.class);
                    }
                });
        ServletContextHandler handler = new ServletContextHandler();
        handler.setContextPath(CONTEXT_PATH);
        handler.addServlet(new ServletHolder(new ServletContainer(config)), "/*");
        handler.addServlet(new ServletHolder(new BpcWebsocketServlet(bundleContext)), "/websocket");
        server = new Server(port);
        server.setHandler(handler);
        server.start();
    }

    public void stop() throws Exception {
        if (server != null) {
            server.stop();
            userSessionFilter.close();
        }
    }
}

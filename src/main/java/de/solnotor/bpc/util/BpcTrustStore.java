package de.solnotor.bpc.util;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Dictionary;

/**
 * The trust store of the web server's SSL configuration (ConfigurationAdmin PID org.ops4j.pax.web),
 * which the back end also trusts for its own outgoing connections.
 */
public final class BpcTrustStore {

    public static final String PAX_WEB_PID = "org.ops4j.pax.web";

    private static final BpcTrustStore INSTANCE = new BpcTrustStore();

    private BpcTrustStore() {
    }

    public static BpcTrustStore getInstance() {
        return INSTANCE;
    }

    /**
     * The configured trust store, or null when none is configured (then the JVM's default applies).
     */
    public KeyStore getTrustStore(BundleContext bundleContext) throws Exception {
        ServiceReference<ConfigurationAdmin> reference = bundleContext.getServiceReference(ConfigurationAdmin.class);
        if (reference == null) {
            return null;
        }
        ConfigurationAdmin configurationAdmin = bundleContext.getService(reference);
        try {
            Configuration configuration = configurationAdmin.getConfiguration(PAX_WEB_PID, null);
            Dictionary<String, Object> properties = configuration.getProperties();
            Object path = properties == null ? null : properties.get("org.ops4j.pax.web.ssl.truststore");
            if (path == null) {
                return null;
            }
            Object type = properties.get("org.ops4j.pax.web.ssl.truststore.type");
            Object password = properties.get("org.ops4j.pax.web.ssl.truststore.password");
            KeyStore trustStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type.toString());
            try (InputStream in = Files.newInputStream(Path.of(path.toString()))) {
                trustStore.load(in, password == null ? null : password.toString().toCharArray());
            }
            return trustStore;
        } finally {
            bundleContext.ungetService(reference);
        }
    }
}

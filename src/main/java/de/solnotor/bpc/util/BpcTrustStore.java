/*
 * Loads the trust store named in the web server's ConfigurationAdmin properties and installs it on
 * outgoing Nimbus HTTP requests through a TLS socket factory. The single instance holds no state;
 * each call of setTo reads the configuration and the store file again, so changes apply on the
 * next request.
 */
package de.solnotor.bpc.util;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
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
     * Makes the request trust the configured trust store; without one, the JVM's default applies.
     */
    public void setTo(HTTPRequest httpRequest) throws Exception {
        Bundle bundle = FrameworkUtil.getBundle(BpcTrustStore.class);
        // No bundle, when the class was not loaded by OSGi, or no bundle context, when the bundle
        // is not active, is treated like no configured store.
        KeyStore trustStore = bundle == null || bundle.getBundleContext() == null ? null : getTrustStore(bundle.getBundleContext());
        if (trustStore != null) {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Only trust managers are set: null key managers send no client certificate, and a
            // null random source leaves the default one.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            httpRequest.setSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    /**
     * The configured trust store, or null when none is configured (then the JVM's default applies).
     */
    public KeyStore getTrustStore(BundleContext bundleContext) throws Exception {
        ServiceReference<ConfigurationAdmin> reference = bundleContext.getServiceReference(ConfigurationAdmin.class);
        // Without a registered ConfigurationAdmin there is nothing to read, so the default trust
        // applies.
        if (reference == null) {
            return null;
        }
        ConfigurationAdmin configurationAdmin = bundleContext.getService(reference);
        try {
            Configuration configuration = configurationAdmin.getConfiguration(PAX_WEB_PID, null);
            Dictionary<String, Object> properties = configuration.getProperties();
            // A configuration with no properties yet, or without a truststore path, counts as no
            // store.
            Object path = properties == null ? null : properties.get("org.ops4j.pax.web.ssl.truststore");
            if (path == null) {
                return null;
            }
            Object type = properties.get("org.ops4j.pax.web.ssl.truststore.type");
            Object password = properties.get("org.ops4j.pax.web.ssl.truststore.password");
            KeyStore trustStore = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type.toString());
            try (InputStream in = Files.newInputStream(Path.of(path.toString()))) {
                // Without a password the store still loads, but its integrity is not checked.
                trustStore.load(in, password == null ? null : password.toString().toCharArray());
            }
            return trustStore;
        } finally {
            // Released in finally so the service use count drops also when reading or loading the
            // file throws.
            bundleContext.ungetService(reference);
        }
    }
}

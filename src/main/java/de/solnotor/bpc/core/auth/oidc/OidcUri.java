package de.solnotor.bpc.core.auth.oidc;

import java.net.URI;
import java.util.Map;

/**
 * A configured URI: either one URI, absolute or relative to the request URL, or a map from the
 * request's host (or host:port) to such a URI, with "*" for any other host.
 */
public class OidcUri {

    private final Object configuration;

    public OidcUri(Object configuration) {
        this.configuration = configuration;
    }

    public URI getURIforRequestUrl(String requestUrl) {
        URI request = URI.create(requestUrl);
        Object configured = configuration;
        if (configured instanceof Map) {
            Map<?, ?> byHost = (Map<?, ?>) configured;
            String hostAndPort = request.getHost() + (request.getPort() < 0 ? "" : ":" + request.getPort());
            configured = byHost.containsKey(hostAndPort) ? byHost.get(hostAndPort)
                    : byHost.containsKey(request.getHost()) ? byHost.get(request.getHost()) : byHost.get("*");
        }
        if (configured == null) {
            throw new IllegalArgumentException("No URI is configured for the request URL " + requestUrl);
        }
        return request.resolve(configured.toString().trim());
    }
}

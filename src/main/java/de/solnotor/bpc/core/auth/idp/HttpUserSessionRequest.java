package de.solnotor.bpc.core.auth.idp;

import de.solnotor.bpc.api.auth.idp.UserSessionRequest;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * The URL the identity provider redirected the browser back to, with code and state.
 */
public class HttpUserSessionRequest implements UserSessionRequest {

    private final String url;

    public HttpUserSessionRequest(String url) {
        this.url = url;
    }

    public URI getUri() throws URISyntaxException {
        return new URI(url);
    }
}

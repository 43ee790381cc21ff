/*
 * Resolves, for each request URL, the discovery URI that applies to it and returns that provider's
 * parsed metadata. Results are cached by the resolved URI, so each discovery URI is fetched over
 * HTTP once per instance. A failed fetch throws and is not cached, so the next request retries it.
 * The lookup and the insertion are separate steps, so two threads that both miss the cache may
 * both fetch, and the later put wins.
 */
package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.api.exception.IdentityProviderException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.BpcTrustStore;

import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The OpenID provider's discovery document, fetched on first use and kept per discovery URI. A
 * discovery URI that does not end in /.well-known/openid-configuration gets it appended.
 */
public class OidcProviderMetadata {

    private static final String WELL_KNOWN = "/.well-known/openid-configuration";

    /**
     * In SingleDiscoveryUri mode this holds one absolute URI for every request. Otherwise it holds
     * the raw configuration value, a string or a map by host, and that value is checked only when
     * a request is resolved.
     */
    private final OidcUri discoveryUri;
    private final Map<URI, OIDCProviderMetadata> metadataByDiscoveryUri = new ConcurrentHashMap<>();

    public OidcProviderMetadata(String discoveryUrl, Object metadataDiscoveryUriConfiguration, OidcProviderMetadataMode mode) throws URISyntaxException, IdentityProviderException {
        if (mode == OidcProviderMetadataMode.SingleDiscoveryUri) {
            // A missing or blank URL fails at construction with a configuration error. new URI
            // checks the syntax and throws URISyntaxException.
            if (discoveryUrl == null || discoveryUrl.isBlank()) {
                throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "No identity provider URL is configured.");
            }
            discoveryUri = new OidcUri(new URI(discoveryUrl.trim()).toString());
        } else {
            discoveryUri = new OidcUri(metadataDiscoveryUriConfiguration);
        }
    }

    public OIDCProviderMetadata getOIDCProviderMetadataForRequestUrl(String requestUrl) throws IdentityProviderException {
        URI uri;
        try {
            // IllegalArgumentException comes either from OidcUri finding no URI for the host or
            // from URI.create rejecting a malformed request URL; both become configuration errors.
            uri = discoveryUri.getURIforRequestUrl(requestUrl);
        } catch (IllegalArgumentException ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_CONFIG, "No discovery URI for the request URL " + requestUrl, ex);
        }
        OIDCProviderMetadata metadata = metadataByDiscoveryUri.get(uri);
        if (metadata == null) {
            // Trailing slashes are stripped before the suffix is added, so ".../realms/x/" is
            // fetched as ".../realms/x/.well-known/openid-configuration". The cache key stays the
            // resolved URI without the suffix.
            metadata = fetch(uri.getPath().endsWith(WELL_KNOWN) ? uri : URI.create(uri.toString().replaceAll("/+$", "") + WELL_KNOWN));
            metadataByDiscoveryUri.put(uri, metadata);
        }
        return metadata;
    }

    private static OIDCProviderMetadata fetch(URI wellKnownUri) throws IdentityProviderException {
        try {
            HTTPRequest request = new HTTPRequest(HTTPRequest.Method.GET, wellKnownUri);
            // The shared trust store is applied to the request before it is sent, so an HTTPS
            // fetch uses its certificates.
            BpcTrustStore.getInstance().setTo(request);
            return OIDCProviderMetadata.parse(request.send().getBodyAsJSONObject());
        } catch (Exception ex) {
            throw new IdentityProviderException(CoreErrorCode.IDENTITY_PROVIDER_NETWORK_ERROR, "Failed to read the OpenID provider metadata of " + wellKnownUri, ex);
        }
    }
}

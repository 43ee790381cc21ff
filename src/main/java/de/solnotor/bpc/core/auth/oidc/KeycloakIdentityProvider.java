package de.solnotor.bpc.core.auth.oidc;

import de.solnotor.bpc.api.exception.IdentityProviderException;

import org.osgi.framework.BundleContext;

import java.net.URISyntaxException;
import java.util.Map;

/**
 * The OpenID Connect provider for a Keycloak realm; its URL is the realm's, whose discovery
 * document lies under /.well-known/openid-configuration.
 */
public class KeycloakIdentityProvider extends OidcIdentityProvider {

    public KeycloakIdentityProvider(BundleContext bundleContext, String keycloakRealmUrl, Map<String, Object> configuration, int sessionExpirationMinutes)
            throws URISyntaxException, IdentityProviderException {
        super(bundleContext, keycloakRealmUrl, configuration, sessionExpirationMinutes);
    }
}

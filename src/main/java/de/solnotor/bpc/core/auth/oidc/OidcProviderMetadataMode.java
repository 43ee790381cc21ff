package de.solnotor.bpc.core.auth.oidc;

/**
 * Where the discovery document of the OpenID provider is found: at the identity provider URL of the
 * backend connection, or at the metadata_discovery_uri of its configuration (one or per host).
 */
public enum OidcProviderMetadataMode {
    SingleDiscoveryUri, MetadataDiscoveryUriConfig
}

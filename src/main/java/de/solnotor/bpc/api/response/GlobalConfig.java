package de.solnotor.bpc.api.response;

/**
 * The configuration of all modules as the REST API answers it, written as JSON.
 */
public interface GlobalConfig {
}

package de.solnotor.bpc.api;

/**
 * A verified licence, as the LicenseService hands it out.
 */
public interface License {
}

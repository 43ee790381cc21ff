package de.solnotor.bpc.api.service;

import java.util.List;

/**
 * What the core bundle tells the user interface about the installed bundles.
 */
public interface CoreBundleService {

    /** The symbolic names of the bundles that provide a user interface theme (manifest header Bpc-Theme). */
    List<String> getThemeBundles();
}

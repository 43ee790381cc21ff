/*
 * Finds the installed OSGi bundles that mark themselves as themes with a manifest header and
 * reports their symbolic names.
 */
package de.solnotor.bpc.core.service;

import de.solnotor.bpc.api.service.CoreBundleService;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import java.util.ArrayList;
import java.util.List;

public class CoreBundleServiceImpl implements CoreBundleService {

    public static final String THEME_HEADER = "Bpc-Theme";

    private final BundleContext bundleContext;

    public CoreBundleServiceImpl(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    @Override
    public List<String> getThemeBundles() {
        List<String> themes = new ArrayList<>();
        for (Bundle bundle : bundleContext.getBundles()) {
            // Any value of the header counts, even an empty one; only its absence excludes a
            // bundle. The order follows the framework's bundle list.
            if (bundle.getHeaders().get(THEME_HEADER) != null) {
                themes.add(bundle.getSymbolicName());
            }
        }
        return themes;
    }
}

package de.solnotor.bpc.core.utils;

import org.osgi.framework.Bundle;

import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

public final class BpcBundleUtil {

    /** The symbolic names of the back end's own bundles start with this. */
    public static final String BPC_BACKEND_BUNDLE_PREFIX = "bpc-be-";

    private BpcBundleUtil() {
    }

    public static boolean isBpcBackendBundle(Bundle bundle) {
        String symbolicName = bundle.getSymbolicName();
        return symbolicName != null && symbolicName.startsWith(BPC_BACKEND_BUNDLE_PREFIX);
    }

    /**
     * The entries of that file name anywhere in the bundle; empty when there are none.
     */
    public static Set<URL> getFilesInBundle(Bundle bundle, String fileName) {
        Set<URL> result = new LinkedHashSet<>();
        Enumeration<URL> entries = bundle.findEntries("/", fileName, true);
        while (entries != null && entries.hasMoreElements()) {
            result.add(entries.nextElement());
        }
        return result;
    }
}

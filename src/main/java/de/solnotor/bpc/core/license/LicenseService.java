package de.solnotor.bpc.core.license;

import de.solnotor.bpc.api.InstantiableModule;
import de.solnotor.bpc.api.License;
import de.solnotor.bpc.api.LicenseException;
import de.solnotor.bpc.core.exception.CoreErrorCode;
import de.solnotor.bpc.util.MapUtil;

import org.osgi.framework.BundleContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers what the licence allows. The licence file is named by the property
 * de.solnotor.bpc.core.license.file (default etc/bpc.license); none ships with the back end, and
 * no licence is accepted that this service cannot verify, so every check fails.
 */
public class LicenseService {

    public static final String LICENSE_FILE_PROPERTY = "de.solnotor.bpc.core.license.file";

    private final BundleContext bundleContext;

    public LicenseService(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }

    /**
     * The number of instances the licence allows for the module; null means no limit.
     */
    public Integer getInstanceLimit(InstantiableModule module) throws LicenseException {
        throw licenseCheckFailed();
    }

    /**
     * The verified licence; null, as none can be verified.
     */
    public License getLicense() {
        return null;
    }

    /**
     * What the licence grants, as the _core setting licencedModules shows it.
     */
    public Map<String, Object> getLicenseDetails(License license) {
        Map<String, Object> details = new HashMap<>();
        details.put("valid", license != null);
        if (license == null) {
            details.put("message", licenseCheckFailed().getMessage());
        }
        return details;
    }

    private LicenseException licenseCheckFailed() {
        String property = bundleContext.getProperty(LICENSE_FILE_PROPERTY);
        Path licenseFile = Path.of(property == null ? "etc/bpc.license" : property);
        if (!Files.isRegularFile(licenseFile)) {
            return new LicenseException(CoreErrorCode.LICENSE_CHECK_FAILED, "There is no license file '${file}'.", MapUtil.mapOf("file", licenseFile));
        }
        return new LicenseException(CoreErrorCode.LICENSE_CHECK_FAILED, "The license file '${file}' could not be verified.", MapUtil.mapOf("file", licenseFile));
    }
}

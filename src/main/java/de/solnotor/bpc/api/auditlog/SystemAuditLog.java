package de.solnotor.bpc.api.auditlog;

import java.util.logging.Logger;

/**
 * The audit trail of what the back end did by itself, written to the logger
 * de.solnotor.bpc.audit.system.
 */
public final class SystemAuditLog {

    private static final Logger AUDIT = Logger.getLogger("de.solnotor.bpc.audit.system");

    private SystemAuditLog() {
    }

    public static void info(String action, String message) {
        AUDIT.info("action=" + action + " message=" + message);
    }
}

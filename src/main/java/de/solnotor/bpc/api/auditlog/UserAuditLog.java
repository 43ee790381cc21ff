/*
 * Writes one audit line per user action to its own java.util.logging logger. Every public method
 * funnels into log, which formats the user, action, message and, when given, the old and new
 * values.
 */
package de.solnotor.bpc.api.auditlog;

import de.solnotor.bpc.api.auth.UserSession;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audit trail of what users did, written to the logger de.solnotor.bpc.audit.user.
 */
public final class UserAuditLog {

    private static final Logger AUDIT = Logger.getLogger("de.solnotor.bpc.audit.user");

    /**
     * Static methods only, so no instances are made.
     */
    private UserAuditLog() {
    }

    public static void info(UserSession userSession, String action, String message) {
        log(Level.INFO, userSession, action, message, null, null);
    }

    public static void info(UserSession userSession, String action, String message, String oldValue, String newValue) {
        log(Level.INFO, userSession, action, message, oldValue, newValue);
    }

    /**
     * The warning form has no old/new variant.
     */
    public static void warning(UserSession userSession, String action, String message) {
        log(Level.WARNING, userSession, action, message, null, null);
    }

    private static void log(Level level, UserSession userSession, String action, String message, String oldValue, String newValue) {
        // A null session is logged with "-" as the user.
        String user = userSession == null ? "-" : userSession.getLoginName();
        // The old and new values are appended only if at least one of them is non-null. For
        // example, info(s, "update", "x", "a", null) logs "... message=x old=a new=null".
        AUDIT.log(level, "user=" + user + " action=" + action + " message=" + message
                + (oldValue == null && newValue == null ? "" : " old=" + oldValue + " new=" + newValue));
    }
}

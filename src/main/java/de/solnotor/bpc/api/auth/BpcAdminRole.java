package de.solnotor.bpc.api.auth;

/**
 * The administrator role: it holds every right.
 */
public class BpcAdminRole extends SimpleRole {

    public static final String NAME = "bpcadmin";

    public BpcAdminRole() {
        super(NAME);
    }
}

package de.solnotor.bpc.core.replicator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

/**
 * The database products whose SQL the replicator writes differently, detected from a connection's
 * metadata. Only PostgreSQL needs its own quoting of names so far.
 */
public class DatabaseProduct {

    public enum Identifier {
        POSTGRESQL, OTHER
    }

    private DatabaseProduct() {
    }

    /**
     * Reads the product name from the connection's metadata. A connection whose metadata cannot be
     * read, or any other product, gives OTHER.
     */
    public static Identifier getIdentifierFromConnection(Connection connection) {
        String productName;
        try {
            productName = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            return Identifier.OTHER;
        }
        if (productName != null && productName.toLowerCase(Locale.ROOT).contains("postgres")) {
            return Identifier.POSTGRESQL;
        }
        return Identifier.OTHER;
    }
}

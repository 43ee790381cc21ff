/*
 * Checks how DbQueryBuilder fills SQL templates. A number under $?[] becomes that many
 * comma-separated question marks, a column list becomes comma-separated names, and a pattern with
 * a bracketed separator is repeated for each column and joined by that separator. Any other
 * placeholder is replaced by its value as text. On PostgreSQL, names containing uppercase letters
 * are double-quoted and lowercase names stay bare, while other products leave names as given. One
 * test runs the built statements against a live PostgreSQL database; the others compare strings
 * only.
 */
package de.solnotor.bpc.core.replicator;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import static de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier.OTHER;
import static de.solnotor.bpc.core.replicator.DatabaseProduct.Identifier.POSTGRESQL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbQueryBuilderTest {

    /** The test database that .ci/run sets up, as the README says. */
    static Connection openTestDatabase() throws Exception {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/bpc", "bpc", "bpc");
    }

    /**
     * Arguments come in key and value pairs and are collected into an insertion-ordered map.
     */
    private static String build(DatabaseProduct.Identifier product, String query, Object... keysAndValues) {
        Map<String, Object> placeHolders = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            placeHolders.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new DbQueryBuilder(product).withQuery(query).withPlaceHolders(placeHolders).build();
    }

    @Test
    void builtQueriesRunOnPostgreSQLWithMixedCaseNames() throws Exception {
        try (Connection connection = openTestDatabase(); Statement statement = connection.createStatement()) {
            // Dropping first lets the create succeed even if the table already exists.
            statement.execute("DROP TABLE IF EXISTS \"DbQueryBuilderTest\"");
            // The mixed-case table and Name column are created quoted, so only quoted references
            // match them, while the lowercase id matches bare.
            statement.execute("CREATE TABLE \"DbQueryBuilderTest\" (id INTEGER, \"Name\" VARCHAR(20))");
            // Built from the connection, the builder takes PostgreSQL quoting from it, which
            // yields the quoted names asserted below.
            String insert = new DbQueryBuilder(connection)
                    .withQuery("INSERT INTO $TABLE ($COLUMNS[]) VALUES ($?[])")
                    .withPlaceHolders(new LinkedHashMap<>(Map.of("$TABLE", "DbQueryBuilderTest",
                            "$COLUMNS[]", List.of("id", "Name"), "$?[]", 2)))
                    .build();
            assertEquals("INSERT INTO \"DbQueryBuilderTest\" (id, \"Name\") VALUES (?, ?)", insert);
            try (PreparedStatement prepared = connection.prepareStatement(insert)) {
                prepared.setInt(1, 7);
                prepared.setString(2, "seven");
                prepared.executeUpdate();
            }
            // Each listed column becomes column = ? joined by AND, so the two parameters are bound
            // in list order.
            String select = new DbQueryBuilder(connection)
                    .withQuery("SELECT count(*) FROM $TABLE WHERE $COLUMN = ?[ AND ]")
                    .withPlaceHolders(new LinkedHashMap<>(Map.of("$TABLE", "DbQueryBuilderTest",
                            "$COLUMN = ?[ AND ]", List.of("id", "Name"))))
                    .build();
            try (PreparedStatement prepared = connection.prepareStatement(select)) {
                prepared.setInt(1, 7);
                prepared.setString(2, "seven");
                try (ResultSet resultSet = prepared.executeQuery()) {
                    assertTrue(resultSet.next());
                    assertEquals(1, resultSet.getInt(1));
                }
            }
            statement.execute("DROP TABLE \"DbQueryBuilderTest\"");
        }
    }

    @Test
    void questionMarksFollowTheNumberAndOtherValuesStandAsText() {
        assertEquals("VALUES (?, ?, ?)", build(OTHER, "VALUES ($?[])", "$?[]", 3));
        // 1.9 gives one question mark, so a fractional count is cut to its integer part.
        assertEquals("VALUES (?)", build(OTHER, "VALUES ($?[])", "$?[]", 1.9));
        // A non-numeric value is inserted unchanged.
        assertEquals("VALUES (:a)", build(OTHER, "VALUES ($?[])", "$?[]", ":a"));
    }

    @Test
    void columnListsAreQuotedOnlyOnPostgreSQL() {
        assertEquals("SELECT id, \"Name\", x FROM t",
                build(POSTGRESQL, "SELECT $COLUMNS_SELECTED[] FROM t", "$COLUMNS_SELECTED[]", List.of("id", "Name", "x")));
        assertEquals("SELECT id, Name FROM t",
                build(OTHER, "SELECT $COLUMNS[] FROM t", "$COLUMNS[]", List.of("id", "Name")));
        // A plain string in place of a list is inserted unchanged, so * stays unquoted.
        assertEquals("SELECT * FROM t", build(POSTGRESQL, "SELECT $COLUMNS[] FROM t", "$COLUMNS[]", "*"));
    }

    @Test
    void joinedColumnsTakeListsSetsAndArrays() {
        String query = "WHERE $COLUMN = ?[ AND ]";
        String expected = "WHERE a = ? AND \"B\" = ?";
        assertEquals(expected, build(POSTGRESQL, query, "$COLUMN = ?[ AND ]", List.of("a", "B")));
        assertEquals(expected, build(POSTGRESQL, query, "$COLUMN = ?[ AND ]", new LinkedHashSet<>(List.of("a", "B"))));
        assertEquals(expected, build(POSTGRESQL, query, "$COLUMN = ?[ AND ]", new String[]{"a", "B"}));
        // A string instead of a column collection replaces the whole pattern as it is.
        assertEquals("WHERE 1 = 1", build(POSTGRESQL, query, "$COLUMN = ?[ AND ]", "1 = 1"));
    }

    @Test
    void otherPlaceholdersBecomeTextQuotedOnPostgreSQLWhenMixedCase() {
        // Orders is quoted on PostgreSQL, while the number 5 is inserted as plain text.
        assertEquals("SELECT * FROM \"Orders\" WHERE x = 5",
                build(POSTGRESQL, "SELECT * FROM $TABLE WHERE x = $N", "$TABLE", "Orders", "$N", 5));
        assertEquals("SELECT * FROM Orders", build(OTHER, "SELECT * FROM $TABLE", "$TABLE", "Orders"));
        // Without placeholder values, the template is returned unchanged.
        assertEquals("SELECT $TABLE", new DbQueryBuilder(POSTGRESQL).withQuery("SELECT $TABLE").build());
    }
}

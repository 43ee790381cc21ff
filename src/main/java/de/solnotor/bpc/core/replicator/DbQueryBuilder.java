package de.solnotor.bpc.core.replicator;

import de.solnotor.bpc.util.StringUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class to assist in building Queries.
 * Placeholders in the query template are replaced by the built-in replacers, using the values
 * provided via withPlaceHolders().
 * <p>
 * Example:
 * <ul>
 *     <li>
 *         Build an INSERT query utilizing prepared statements:<br>
 *         String qq = new DbQueryBuilder(conn)<br>
 *            .withQuery("INSERT INTO tablename ($COLUMNS[]) VALUES ($?[])")<br>
 *            .withPlaceHolders(placeholders) // placeholders is a Map&lt;String, Object&gt; with values<br>
 *            .build();<br>
 *     </li>
 * </ul>
 */
public class DbQueryBuilder {


    private DatabaseProduct.Identifier dbIdentifier;
    private String query;
    private Map<String, Object> placeHolderValues;

    private DbQueryBuilder() {};
    public DbQueryBuilder(Connection dbConnection) {
        this.dbIdentifier = DatabaseProduct.getIdentifierFromConnection(dbConnection);
    }
    public DbQueryBuilder(DatabaseProduct.Identifier dbIdentifier) {
        this.dbIdentifier = dbIdentifier;
    }

    public DbQueryBuilder withQuery(String query) {
        this.query = query; return this;
    }
    public DbQueryBuilder withPlaceHolders(Map<String, Object> placeHolders) {
        this.placeHolderValues = placeHolders; return this;
    }

    /**
     * Applies every placeholder to the template and returns the query text. The query must be set
     * before this is called. Without placeholders, the template is returned unchanged.
     */
    public String build() {
        String result = new String(query);
        if (placeHolderValues != null) {
            List<Replacer> replacers = new ArrayList<>();
            replacers.add(new PreparedStatementQuestionMarksReplacer());
            // The matcher for "$COLUMNS[]" is checked before the one for
            // "$COLUMN<condition>[<link>]" because both keys start with "$COLUMN".
            replacers.add(new CommaSeparatedColumnsReplacer(this.dbIdentifier));
            replacers.add(new ColumnsToJoinReplacer(this.dbIdentifier));
            // This replacer matches every key, so it must stay last, or the replacers after it
            // would never be reached.
            replacers.add(new DefaultPlaceHolderReplacer(this.dbIdentifier));
            for (String key : placeHolderValues.keySet()) {
                // The first matching replacer wins, and every later one is skipped for that key.
                for (Replacer replacer : replacers) {
                    if (replacer.matches(key)) {
                        Object value = placeHolderValues.get(key);
                        String replacementValue = replacer.replacementValue(value);
                        // This is a literal replace of every occurrence of the key. Keys handled
                        // later also act on text inserted earlier, so the result can depend on the
                        // map's iteration order.
                        result = result.replace(key, replacementValue);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prepare all values to be used in queries.
     */
    private static List<String> prepareValuesForQuery(DatabaseProduct.Identifier dbIdentifier, List<String> values) {
        List<String> result = new ArrayList<>();
        for (String value : values) {
            result.add(prepareValueForQuery(dbIdentifier, value));
        }
        return result;
    }

    /**
     * Prepare value to be used in queries.
     */
    private static String prepareValueForQuery(DatabaseProduct.Identifier dbIdentifier, String value) {
        // Only PostgreSQL names are changed. Other products get the name exactly as given.
        if (dbIdentifier == DatabaseProduct.Identifier.POSTGRESQL && mustBeQuotedForPostgreSQL(value)) {
            return "\"" + value + "\"";
        } else {
            return value;
        }
    }

    /**
     * Table and columns names in PostgreSQL must be "quoted" when used in queries
     * when they contain any upper case characters that should not be converted.
     */
    private static boolean mustBeQuotedForPostgreSQL(String tableOrColumnName) {
        // A null or empty name is never quoted.
        if (tableOrColumnName == null || tableOrColumnName.isEmpty()) return false;
        for (int i = 0; i < tableOrColumnName.length(); i++) {
            if (Character.isUpperCase(tableOrColumnName.charAt(i))) {
                return true;
            }
        }
        return false;
    }


    /**
     * Implementations of this interface assist the DbQueryBuilder in converting placeholder queries into actual queries.
     */
    interface Replacer {
        /**
         * Return true if this replacer understands how to deal with the specified placeholder.
         */
        boolean matches(String key);

        /**
         * Return what this replacer replaces the given placeholder (key) with.
         * Only called when matches() also returned 'true'.
         */
        String replacementValue(Object forValue);
    }

    /**
     * Replacer that adds support for the placeholder '$?[]'.
     * '$?[]' is replaced by as many '?' signs as given by the numeric "forValue",
     * transforming query templates suitable for creating a PreparedStatement on the fly.<br>
     * Values that are not numbers are inserted as their String representation.
     */
    static class PreparedStatementQuestionMarksReplacer implements Replacer {
        @Override
        public boolean matches(String key) {
            return "$?[]".equalsIgnoreCase(key);
        }

        @Override
        public String replacementValue(Object forValue) {
            // The count must be at least 1, since a count of 0 gives repeat(-1), which throws.
            // Decimals are truncated by intValue(), so 2.9 counts as 2.
            if (forValue instanceof Number) {
                Number numberOfPreparedStatementPlaceHolders = (Number)forValue;
                // For example, 3 gives "?, ?, ?".
                return "?, ".repeat(numberOfPreparedStatementPlaceHolders.intValue() - 1) + "?";
            } else {
                return String.valueOf(forValue);
            }
        }
    }

    /**
     * Replacer that adds support for placeholders '$COLUMNS[]'.
     * '$COLUMNS[]' is replaced by a comma separated list ("a, b, c") of all values provided (="a", "b", "c"),
     * transforming query templates suitable for creating a PreparedStatement on the fly.<br>
     * This is much easier than creating prepared statements when having to deal with changing number of parameters.
     * <p>
     * Lists are imploded by comma, any other value is inserted as its String representation.
     */
    static class CommaSeparatedColumnsReplacer implements Replacer {
        private final DatabaseProduct.Identifier dbIdentifier;
        private final Pattern commaSeparatedColumnsPattern = Pattern.compile("^\\$COLUMNS(.*)\\[\\]");
        /**
         * This holds state between matches() and replacementValue(), so an instance must not be
         * shared across threads.
         */
        private Matcher commaSeparatedColumnsMatcher = null;
        public CommaSeparatedColumnsReplacer(DatabaseProduct.Identifier dbIdentifier) {
            this.dbIdentifier = dbIdentifier;
        }
        @Override
        public boolean matches(String key) {
            commaSeparatedColumnsMatcher = commaSeparatedColumnsPattern.matcher(key);
            return commaSeparatedColumnsMatcher.matches();
        }
        @Override
        public String replacementValue(Object forValue) {
            if (forValue instanceof List<?>) {
                // The list elements are used as Strings. For example, ["id", "Name"] on PostgreSQL
                // gives: id, "Name".
                return StringUtil.implode(", ", DbQueryBuilder.prepareValuesForQuery(this.dbIdentifier, (List<String>)forValue));
            } else {
                return String.valueOf(forValue);
            }
        }
    }

    /**
     * Replacer for placeholders '$COLUMN&lt;condition&gt;[&lt;link&gt;]'.
     * Each provided column name is followed by the condition and the results are joined with the link.
     * Useful when you have to use multiple columns of a table in a where statement
     */
    static class ColumnsToJoinReplacer implements Replacer {
        private final DatabaseProduct.Identifier dbIdentifier;
        private final Pattern columnsToJoinPattern = Pattern.compile("^\\$COLUMN(.*)\\[(.+)\\]$");
        /**
         * replacementValue() reads its groups from this matcher, so it relies on the matches()
         * call made just before it for the same key.
         */
        private Matcher columnsToJoinMatcher = null;
        public ColumnsToJoinReplacer(DatabaseProduct.Identifier dbIdentifier) {
            this.dbIdentifier = dbIdentifier;
        }
        @Override
        public boolean matches(String key) {
            columnsToJoinMatcher = columnsToJoinPattern.matcher(key);
            return columnsToJoinMatcher.matches();
        }
        @Override
        public String replacementValue(Object forValue) {
            // For the key "$COLUMN = ?[ AND ]" with ["id", "Name"] on PostgreSQL, the result is:
            // id = ? AND "Name" = ?
            String condition = columnsToJoinMatcher.group(1);
            String link = columnsToJoinMatcher.group(2);

            // Lists and Sets become arrays so all three go through the same loop below. A Set
            // joins its columns in its own iteration order.
            if (forValue instanceof List) {
                List<String> valueAsList = (List<String>) forValue;
                forValue = valueAsList.toArray(new String[valueAsList.size()]);
            }

            if (forValue instanceof Set) {
                Set<String> valueAsSet = (Set<String>) forValue;
                forValue = valueAsSet.toArray(new String[valueAsSet.size()]);
            }

            if (forValue instanceof String[]) {
                String[] dbIdColumnNames = (String[]) forValue;
                ArrayList<String> idColumnConditions = new ArrayList<>();

                for (String dbIdColumnName : dbIdColumnNames) {
                    dbIdColumnName = DbQueryBuilder.prepareValueForQuery(this.dbIdentifier, dbIdColumnName);
                    idColumnConditions.add(dbIdColumnName + condition);
                }
                return StringUtil.implode(link, idColumnConditions);
            } else {
                return String.valueOf(forValue);
            }
        }
    }

    /**
     * DefaultPlaceHolderReplacer takes any passed value and converts it to String.
     */
    static class DefaultPlaceHolderReplacer implements Replacer {
        private final DatabaseProduct.Identifier dbIdentifier;
        public DefaultPlaceHolderReplacer(DatabaseProduct.Identifier dbIdentifier) {
            this.dbIdentifier = dbIdentifier;
        }
        @Override
        public boolean matches(String key) {
            return true;
        }
        @Override
        public String replacementValue(Object forValue) {
            // A null value becomes the text "null". On PostgreSQL, any value containing an
            // uppercase letter is wrapped in double quotes.
            return DbQueryBuilder.prepareValueForQuery(this.dbIdentifier, String.valueOf(forValue));
        }
    }

}

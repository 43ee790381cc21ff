/*
 * Collects OpenSearch queries for one index in two lists and joins them into one bool query: the
 * add methods fill the filters, which must all match, and the percolator skip fills the
 * exclusions, which must not match. Data filters are turned into term, terms, wildcard or range
 * queries, and the index mapping picks a raw sub-field and a time zone for date ranges. The add
 * methods return this for chaining.
 */
package de.solnotor.bpc.api.opensearch.querybuilder;

import de.solnotor.bpc.util.JsonUtil;
import org.opensearch.index.query.BoolQueryBuilder;
import org.opensearch.index.query.QueryBuilder;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.index.query.RangeQueryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Combines a query string, field filters and further queries into one bool filter query on an
 * index.
 */
public class BpcQueryBuilder {

    /** Stored percolator queries live in the same index in this field. */
    public static final String PERCOLATOR_QUERY_FIELD = "_percolator_query";

    /**
     * toString is the only method that uses the index name; the built query does not carry it.
     */
    private final String index;
    private final List<QueryBuilder> filters = new ArrayList<>();
    private final List<QueryBuilder> exclusions = new ArrayList<>();

    public BpcQueryBuilder(String index) {
        this.index = index;
    }

    public BpcQueryBuilder addSkipPercolatorDocumentsQuery() {
        // A mustNot exists query hides every document that has the percolator field, so stored
        // queries are not returned as data.
        exclusions.add(QueryBuilders.existsQuery(PERCOLATOR_QUERY_FIELD));
        return this;
    }

    /** A query in the query string syntax; none for null or blank. */
    public BpcQueryBuilder addStringBasedQuery(String query) {
        if (query != null && !query.isBlank()) {
            filters.add(QueryBuilders.queryStringQuery(query));
        }
        return this;
    }

    /** Filters as a JSON array of {field, operator, value}; null or empty adds none. */
    public BpcQueryBuilder addQueriesForFilters(String dataFilters, BpcIndexMapping mapping, String timeZoneId) throws IOException {
        if (dataFilters == null || dataFilters.isBlank()) {
            return this;
        }
        // The whole array is parsed before anything is added, so when parsing fails no filter from
        // this string is added.
        return addQueriesForFilters(Arrays.asList(JsonUtil.getInstance().convertJsonStringToPojo(dataFilters, BpcDataFilter[].class)), mapping, timeZoneId);
    }

    public BpcQueryBuilder addQueriesForFilters(List<BpcDataFilter> dataFilters, BpcIndexMapping mapping, String timeZoneId) {
        if (dataFilters != null) {
            for (BpcDataFilter filter : dataFilters) {
                filters.add(queryFor(filter, mapping, timeZoneId));
            }
        }
        return this;
    }

    private static QueryBuilder queryFor(BpcDataFilter filter, BpcIndexMapping mapping, String timeZoneId) {
        // The field may switch to its .raw sub-field. For example, a text field status with a raw
        // sub-field becomes status.raw, so term matches compare the exact value.
        String field = mapping.getPreferredQueryFieldForIDs(filter.getField());
        Object value = filter.getValue();
        // A null operator counts as eq and case is ignored, so "GTE" and "gte" both give a range
        // with an inclusive lower bound.
        switch (filter.getOperator() == null ? "eq" : filter.getOperator().toLowerCase()) {
            case "eq":
                return QueryBuilders.termQuery(field, value);
            case "ne":
                return QueryBuilders.boolQuery().mustNot(QueryBuilders.termQuery(field, value));
            case "like":
                return QueryBuilders.wildcardQuery(field, String.valueOf(value));
            case "in":
                // A single value becomes a one-element list, so in with the value 5 matches the
                // same documents as eq 5.
                return QueryBuilders.termsQuery(field, value instanceof Collection ? (Collection<?>) value : List.of(value));
            case "gt":
                return range(field, mapping, timeZoneId).gt(value);
            case "gte":
                return range(field, mapping, timeZoneId).gte(value);
            case "lt":
                return range(field, mapping, timeZoneId).lt(value);
            case "lte":
                return range(field, mapping, timeZoneId).lte(value);
            default:
                throw new IllegalArgumentException("Unknown filter operator: " + filter.getOperator());
        }
    }

    /** A range; on a date field the values are read in the time zone. */
    private static RangeQueryBuilder range(String field, BpcIndexMapping mapping, String timeZoneId) {
        RangeQueryBuilder range = QueryBuilders.rangeQuery(field);
        // Without a time zone, or on a field that is not a date, the range compares the values as
        // sent.
        if ("date".equals(mapping.getFieldType(field)) && timeZoneId != null) {
            range.timeZone(timeZoneId);
        }
        return range;
    }

    public BpcQueryBuilder addQueryBuilder(QueryBuilder queryBuilder) {
        if (queryBuilder != null) {
            filters.add(queryBuilder);
        }
        return this;
    }

    public QueryBuilder buildAsBoolFilterQuery() {
        // Each call builds a new bool query, so building twice gives separate objects; filter
        // clauses match without scoring.
        BoolQueryBuilder query = QueryBuilders.boolQuery();
        filters.forEach(query::filter);
        exclusions.forEach(query::mustNot);
        return query;
    }

    @Override
    public String toString() {
        return index + ": " + buildAsBoolFilterQuery();
    }
}

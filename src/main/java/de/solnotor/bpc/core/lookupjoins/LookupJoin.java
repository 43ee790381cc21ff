/*
 * Performs a single lookup join. For a key value it runs a term query on the lookup index, keeps
 * the selected fields of the hit under prefixed names and caches that map per key value.
 * LookupJoins builds these joins from setting definitions and clears their caches by key field.
 * Callers pass the OpenSearchService on each lookup, so the join holds no client.
 */
package de.solnotor.bpc.core.lookupjoins;

import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.service.OpenSearchService;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.opensearch.action.search.SearchRequest;
import org.opensearch.client.RequestOptions;
import org.opensearch.index.query.QueryBuilders;
import org.opensearch.search.SearchHit;
import org.opensearch.search.builder.SearchSourceBuilder;

/**
 * One join: the value of keyField is looked up in lookupField of lookupIndex; the result fields of
 * the document found (all when none are named) are added with resultFieldsPrefix before their
 * names. Results are cached per key value.
 */
public class LookupJoin {

    private final String keyField;
    private final String lookupIndex;
    private final String lookupField;
    private final List<String> resultFields;
    private final String resultFieldsPrefix;
    private final Map<Object, Map<String, Object>> cache = new ConcurrentHashMap<>();

    public LookupJoin(Map<String, Object> definition) {
        this.keyField = (String) definition.get("keyField");
        this.lookupIndex = (String) definition.get("lookupIndex");
        this.lookupField = (String) definition.get("lookupField");
        // Unchecked casts: keyField, lookupIndex and lookupField are null when absent. A missing
        // resultFields keeps every field, and a missing resultFieldsPrefix adds no prefix.
        this.resultFields = (List<String>) definition.getOrDefault("resultFields", Collections.emptyList());
        this.resultFieldsPrefix = (String) definition.getOrDefault("resultFieldsPrefix", "");
    }

    public String getKeyField() {
        return keyField;
    }

    public String getLookupIndex() {
        return lookupIndex;
    }

    public String getResultFieldsPrefix() {
        return resultFieldsPrefix;
    }

    public void clearCache() {
        cache.clear();
    }

    public Map<String, Object> getAlreadyPrefixedLookupData(OpenSearchService oss, Object keyValue) throws OpenSearchRelatedException {
        // A cache hit returns the same map instance that was stored, so all callers share it.
        Map<String, Object> cached = cache.get(keyValue);
        if (cached != null) {
            return cached;
        }
        Map<String, Object> result = new HashMap<>();
        try {
            // The query is an exact term match that fetches at most one document.
            SearchSourceBuilder source = new SearchSourceBuilder().size(1).query(QueryBuilders.termQuery(lookupField, keyValue));
            for (SearchHit hit : oss.getClient().search(new SearchRequest(lookupIndex).source(source), RequestOptions.DEFAULT).getHits()) {
                for (Map.Entry<String, Object> field : hit.getSourceAsMap().entrySet()) {
                    // Example: with resultFields [name] and prefix cust_, the source {name: A,
                    // city: B} yields {cust_name: A}; an empty resultFields keeps city as well.
                    if (resultFields.isEmpty() || resultFields.contains(field.getKey())) {
                        result.put(resultFieldsPrefix + field.getKey(), field.getValue());
                    }
                }
            }
        } catch (IOException | RuntimeException ex) {
            throw new OpenSearchRelatedException(ex);
        }
        // A search without a hit still caches an empty map, so that key is not searched again
        // until clearCache runs. A failed search caches nothing.
        cache.put(keyValue, result);
        return result;
    }
}

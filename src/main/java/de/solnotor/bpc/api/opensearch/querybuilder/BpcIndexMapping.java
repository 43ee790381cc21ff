package de.solnotor.bpc.api.opensearch.querybuilder;

import org.opensearch.cluster.metadata.MappingMetadata;

import java.util.HashMap;
import java.util.Map;

/**
 * The field types of an index mapping, by field path (objects flattened with dots), and which
 * fields have a keyword sub-field "raw" for exact matches and sorting.
 */
public class BpcIndexMapping {

    private final Map<String, String> fieldTypes = new HashMap<>();
    private final Map<String, Boolean> rawSubfields = new HashMap<>();

    public BpcIndexMapping(MappingMetadata mappingMetadata) {
        Object properties = mappingMetadata.sourceAsMap().get("properties");
        if (properties instanceof Map) {
            collect("", (Map<?, ?>) properties);
        }
    }

    private void collect(String prefix, Map<?, ?> properties) {
        properties.forEach((name, definition) -> {
            Map<?, ?> field = (Map<?, ?>) definition;
            String path = prefix + name;
            if (field.get("properties") instanceof Map) {
                collect(path + ".", (Map<?, ?>) field.get("properties"));
            } else {
                fieldTypes.put(path, String.valueOf(field.get("type")));
                rawSubfields.put(path, field.get("fields") instanceof Map && ((Map<?, ?>) field.get("fields")).containsKey("raw"));
            }
        });
    }

    /** The type of the field, or null when the mapping does not have it. */
    public String getFieldType(String field) {
        return fieldTypes.get(field);
    }

    /** For a text field with a raw keyword sub-field that one, else the field itself. */
    public String getPreferredQueryFieldForIDs(String field) {
        return "text".equals(fieldTypes.get(field)) && Boolean.TRUE.equals(rawSubfields.get(field)) ? field + ".raw" : field;
    }
}

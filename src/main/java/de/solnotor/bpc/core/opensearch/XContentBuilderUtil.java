package de.solnotor.bpc.core.opensearch;

import org.opensearch.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Writes mapping parts into an open object of an XContentBuilder.
 */
public final class XContentBuilderUtil {

    private XContentBuilderUtil() {
    }

    /** Every top-level entry of the mapping, such as properties and _meta. */
    public static void addExistingMapping(XContentBuilder builder, Map<String, Object> mapping) throws IOException {
        if (mapping != null) {
            for (Map.Entry<String, Object> entry : mapping.entrySet()) {
                builder.field(entry.getKey(), entry.getValue());
            }
        }
    }

    public static void addDynamicTemplatesMapping(XContentBuilder builder, List dynamicTemplates) throws IOException {
        builder.field("dynamic_templates", dynamicTemplates == null ? List.of() : dynamicTemplates);
    }
}

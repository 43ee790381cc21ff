package de.solnotor.bpc.stubs;

import org.opensearch.ingest.AbstractProcessor;
import org.opensearch.ingest.ConfigurationUtils;
import org.opensearch.ingest.IngestDocument;
import org.opensearch.ingest.Processor;
import org.opensearch.plugins.IngestPlugin;
import org.opensearch.plugins.Plugin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the ingest processor "attachment" of the OpenSearch plugin ingest-attachment, which
 * the OpenSearch node here does not have. Like it, it reads the base64 content of a field and
 * writes what it finds into the target field (default "attachment"): content, content_type and
 * content_length. It takes the bytes as UTF-8 text instead of parsing document formats.
 */
public class AttachmentProcessorStandIn extends Plugin implements IngestPlugin {

    public static final String TYPE = "attachment";

    @Override
    public Map<String, Processor.Factory> getProcessors(Processor.Parameters parameters) {
        return Map.of(TYPE, (factories, tag, description, config) -> new AttachmentProcessor(tag, description,
                ConfigurationUtils.readStringProperty(TYPE, tag, config, "field"),
                ConfigurationUtils.readStringProperty(TYPE, tag, config, "target_field", "attachment"),
                ConfigurationUtils.readBooleanProperty(TYPE, tag, config, "ignore_missing", false)));
    }

    static class AttachmentProcessor extends AbstractProcessor {

        private final String field;
        private final String targetField;
        private final boolean ignoreMissing;

        AttachmentProcessor(String tag, String description, String field, String targetField, boolean ignoreMissing) {
            super(tag, description);
            this.field = field;
            this.targetField = targetField;
            this.ignoreMissing = ignoreMissing;
        }

        @Override
        public IngestDocument execute(IngestDocument document) {
            String base64 = document.getFieldValue(field, String.class, ignoreMissing);
            if (base64 == null) {
                if (ignoreMissing) {
                    return document;
                }
                throw new IllegalArgumentException("field [" + field + "] is null, cannot parse.");
            }
            byte[] bytes = Base64.getDecoder().decode(base64);
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("content", new String(bytes, StandardCharsets.UTF_8).trim());
            attachment.put("content_type", "text/plain; charset=UTF-8");
            attachment.put("content_length", (long) bytes.length);
            document.setFieldValue(targetField, attachment);
            return document;
        }

        @Override
        public String getType() {
            return TYPE;
        }
    }
}

package de.solnotor.bpc.logservice.resource;

import java.util.List;
import java.util.Map;

/**
 * Log entries as they are written and read: each entry is a parent record with its child records.
 */
public class LogData {

    public List<LogDataEntry> entries;

    public static class LogDataEntry {

        public Map<String, Object> parent;

        public List<Map<String, Object>> childs;

        /**
         * Only the given parent and child fields are changed in OpenSearch.
         */
        public boolean partialUpdate;
    }
}

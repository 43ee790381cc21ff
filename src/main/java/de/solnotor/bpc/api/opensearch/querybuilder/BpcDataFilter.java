package de.solnotor.bpc.api.opensearch.querybuilder;

/**
 * A filter on one field: {"field": ..., "operator": ..., "value": ...}. Operators: eq, ne, like
 * (with * and ? wildcards), gt, gte, lt, lte, in (a list value).
 */
public class BpcDataFilter {

    private String field;
    private String operator = "eq";
    private Object value;

    public BpcDataFilter() {
    }

    public BpcDataFilter(String field, String operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + operator + " " + value;
    }
}

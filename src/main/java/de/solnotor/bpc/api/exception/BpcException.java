package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.WebErrorCode;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the back end's checked exceptions: an error code and a message template whose
 * ${key} placeholders are filled from the parameters.
 */
public class BpcException extends Exception {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)}");

    private final WebErrorCode errorCode;
    private final String messageTemplate;
    private final Map<String, Object> parameters;

    public BpcException(WebErrorCode errorCode, String messageTemplate, Map<String, Object> parameters, Throwable cause) {
        super(fillTemplate(messageTemplate, parameters), cause);
        this.errorCode = errorCode;
        this.messageTemplate = messageTemplate;
        this.parameters = parameters == null ? Collections.emptyMap() : parameters;
    }

    public WebErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessageTemplate() {
        return messageTemplate;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    /**
     * Replaces each ${key} with the parameter of that key; a key without a parameter stays as it is.
     */
    public static String fillTemplate(String template, Map<String, Object> parameters) {
        if (template == null || parameters == null) {
            return template;
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = parameters.containsKey(key) ? String.valueOf(parameters.get(key)) : matcher.group();
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

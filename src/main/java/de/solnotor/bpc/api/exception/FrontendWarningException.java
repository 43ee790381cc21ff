package de.solnotor.bpc.api.exception;

import de.solnotor.bpc.api.ErrorResponse;

import javax.ws.rs.core.HttpHeaders;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A warning about settings that the user interface shows; the settings are stored anyway.
 */
public class FrontendWarningException extends BpcException {

    public FrontendWarningException(String messageTemplate, Map<String, Object> parameters) {
        super(BpcErrorCode.VALIDATION_WARNING, messageTemplate, parameters, null);
    }

    /**
     * The answer body that carries warnings: {"warnings": [error bodies]}.
     */
    public static Map<String, Object> asWarningsResponseMap(List<FrontendWarningException> warnings, HttpHeaders headers) {
        List<Object> bodies = new ArrayList<>();
        for (FrontendWarningException warning : warnings) {
            bodies.add(ErrorResponse.forException(warning).languageFrom(headers).build().getEntity());
        }
        return Map.of("warnings", bodies);
    }
}

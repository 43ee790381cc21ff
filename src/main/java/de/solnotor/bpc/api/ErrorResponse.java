/*
 * Builds a JAX-RS Response for an exception through a fluent chain: forException, then optionally
 * languageFrom and usingTracker, then build. Language and tracker only matter for a BpcException:
 * its message template is translated and filled again with its parameters. If the language or
 * tracker is missing, or translation fails, the exception's own message is kept.
 */
package de.solnotor.bpc.api;

import de.solnotor.bpc.api.exception.BpcException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.ErrorResponseService;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The answer to a failed request: the status of the error code (500 for other exceptions) and a
 * JSON body with the code's number and name and the message, translated when a translation
 * exists.
 */
public final class ErrorResponse {

    private final Exception exception;
    private String language;
    private BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker;

    private ErrorResponse(Exception exception) {
        this.exception = exception;
    }

    public static ErrorResponse forException(Exception exception) {
        return new ErrorResponse(exception);
    }

    /** The language of X-BPC-Language, else the first of Accept-Language. */
    public ErrorResponse languageFrom(HttpHeaders headers) {
        if (headers != null) {
            String bpcLanguage = headers.getHeaderString("X-BPC-Language");
            // An empty X-BPC-Language counts as absent and falls through to Accept-Language.
            if (bpcLanguage != null && !bpcLanguage.isEmpty()) {
                language = bpcLanguage;
            } else if (!headers.getAcceptableLanguages().isEmpty()) {
                Locale locale = headers.getAcceptableLanguages().get(0);
                // For "de-DE" the language becomes "de". A wildcard "*" leaves the language null,
                // so no translation is attempted.
                language = "*".equals(locale.getLanguage()) ? null : locale.getLanguage();
            }
        }
        return this;
    }

    public ErrorResponse usingTracker(BpcServicesTracker<ErrorResponseService> errorResponseServiceTracker) {
        this.errorResponseServiceTracker = errorResponseServiceTracker;
        return this;
    }

    public Response build() {
        Map<String, Object> body = new LinkedHashMap<>();
        // Exceptions other than BpcException stay at 500 and get only a message field, with no
        // code or error field.
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        String message = exception.getMessage();
        if (exception instanceof BpcException) {
            BpcException bpcException = (BpcException) exception;
            WebErrorCode errorCode = bpcException.getErrorCode();
            status = errorCode.getResponseStatus();
            body.put("code", errorCode.getNumber());
            body.put("error", errorCode.toString());
            String translated = translate(bpcException.getMessageTemplate());
            if (translated != null) {
                message = BpcException.fillTemplate(translated, bpcException.getParameters());
            }
        }
        // Put last, so the LinkedHashMap serialises code, error and message in that order. The
        // message is null when the exception carries none.
        body.put("message", message);
        return Response.status(status).type(MediaType.APPLICATION_JSON).entity(body).build();
    }

    private String translate(String template) {
        if (errorResponseServiceTracker == null || language == null || template == null) {
            return null;
        }
        try {
            // A missing service or any runtime failure in translate yields null, so build falls
            // back to the untranslated message instead of failing itself.
            return errorResponseServiceTracker.getService().translate(template, language);
        } catch (ServiceNotFoundException | RuntimeException noTranslation) {
            return null;
        }
    }
}

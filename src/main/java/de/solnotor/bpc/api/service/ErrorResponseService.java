package de.solnotor.bpc.api.service;

/**
 * Translates the message templates of error responses.
 */
public interface ErrorResponseService {

    /** The template in that language, or null when there is no translation. */
    String translate(String messageTemplate, String language);
}

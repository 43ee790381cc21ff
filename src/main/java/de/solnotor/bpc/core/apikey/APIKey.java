package de.solnotor.bpc.core.apikey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class APIKey {

    private APIKey() {
    }

    /**
     * The id of an API key: the first 16 hex digits of its SHA-256, so the key itself need not be
     * shown to name it.
     */
    public static String generateId(String apiKey) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(String.valueOf(apiKey).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0, 16);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

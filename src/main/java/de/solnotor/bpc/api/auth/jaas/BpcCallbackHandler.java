/*
 * Answers the name and password callbacks of a JAAS login module from values fixed at
 * construction. IdentityProvider.login accepts such a handler.
 */
package de.solnotor.bpc.api.auth.jaas;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a JAAS login module's questions for user name and password.
 */
public class BpcCallbackHandler implements CallbackHandler {

    private final String username;
    /**
     * A null password is handed on as null rather than as an empty array. Otherwise every handle
     * call builds a fresh char array from the string.
     */
    private final String password;

    public BpcCallbackHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        // Callbacks are answered in order, so callbacks before an unsupported one are already
        // filled when the exception is thrown.
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(username);
            } else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
            } else {
                // Any callback other than a name or password callback stops the login with this
                // exception.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}

/*
 * Accepts websocket upgrades only for clients whose session cookie names a session the
 * ClientSessionManager knows. Each accepted socket registers a sender with that manager when it
 * connects and removes it when it closes. Messages for the session are written to the socket while
 * it is open.
 */
package de.solnotor.bpc.jaxrs;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.ClientSessionManager;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.osgi.framework.BundleContext;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The websocket the clients of signed-in users open (cookie BPC_SESSION) to receive the messages
 * sent to their roles.
 */
public class BpcWebsocketServlet extends WebSocketServlet {

    private static final Logger LOG = Logger.getLogger(BpcWebsocketServlet.class.getName());

    private final BpcServicesTracker<ClientSessionManager> clientSessionManagerTracker;

    public BpcWebsocketServlet(BundleContext bundleContext) {
        clientSessionManagerTracker = new BpcServicesTracker<>(bundleContext, ClientSessionManager.class);
    }

    @Override
    public void destroy() {
        super.destroy();
        BpcServicesTracker.stopAll(this);
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        // Returning null from the creator makes Jetty refuse the upgrade. That happens after the
        // 403 is sent, and also, with only a log entry, when the manager is missing or the
        // response cannot be written.
        factory.setCreator((request, response) -> {
            try {
                ClientSessionManager clientSessionManager = clientSessionManagerTracker.getService();
                for (HttpCookie cookie : request.getCookies()) {
                    // The first cookie with the session name and a known session wins; a stale
                    // session id falls through to the refusal.
                    if (UserSessionFilter.SESSION_COOKIE.equals(cookie.getName()) && clientSessionManager.getSession(cookie.getValue()) != null) {
                        return new SessionSocket(clientSessionManager, cookie.getValue());
                    }
                }
                response.sendForbidden("Please sign in first.");
            } catch (ServiceNotFoundException | IOException ex) {
                LOG.log(Level.WARNING, "Refused a websocket", ex);
            }
            return null;
        });
    }

    private static class SessionSocket extends WebSocketAdapter {

        private final ClientSessionManager clientSessionManager;
        private final String sessionId;
        /**
         * There is one Consumer per socket, so the instance removed on close is the same one added
         * on connect. sendStringByFuture does not wait for the write to finish.
         */
        private final Consumer<String> sender = message -> getRemote().sendStringByFuture(message);

        SessionSocket(ClientSessionManager clientSessionManager, String sessionId) {
            this.clientSessionManager = clientSessionManager;
            this.sessionId = sessionId;
        }

        @Override
        public void onWebSocketConnect(Session session) {
            // super runs first so that getRemote(), which the sender uses, is available before the
            // manager can call it.
            super.onWebSocketConnect(session);
            clientSessionManager.addWebsocketSender(sessionId, sender);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            // Removal comes before super, so the manager stops sending before the adapter drops
            // its session.
            clientSessionManager.removeWebsocketSender(sessionId, sender);
            super.onWebSocketClose(statusCode, reason);
        }
    }
}

/*
 * Gets the OpenSearchService from a tracker on each call and hands every operation to a fresh
 * NotificationPersistenceHandler, whose index is created first if it is missing. saveNotification
 * assigns an id when none is set; loadNotifications narrows the result by the session's login
 * name, roles and organisations.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.api.BpcServicesTracker;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.api.exception.OpenSearchRelatedException;
import de.solnotor.bpc.api.exception.ServiceNotFoundException;
import de.solnotor.bpc.api.service.OpenSearchService;
import de.solnotor.bpc.util.UUIDGenerator;

import org.osgi.framework.BundleContext;

/**
 * The notifications to users, roles and organisations, kept in the index behind
 * bpc-notification, which is prepared before each use.
 */
public class NotificationService {

    private final BpcServicesTracker<OpenSearchService> openSearchServiceTracker;

    public NotificationService(BundleContext bundleContext) {
        openSearchServiceTracker = new BpcServicesTracker<>(bundleContext, OpenSearchService.class);
    }

    public void close() {
        BpcServicesTracker.stopAll(this);
    }

    /**
     * Every public method goes through here, so each operation first makes sure the index exists;
     * a ServiceNotFoundException from the tracker stops the operation before any index access.
     */
    private NotificationPersistenceHandler handler() throws ServiceNotFoundException, NotificationException {
        NotificationPersistenceHandler handler = new NotificationPersistenceHandler(openSearchServiceTracker.getService());
        handler.createBpcNotificationIndexIfMissing();
        return handler;
    }

    /** A notification without an id gets a new one, which its document keeps. */
    public Notification saveNotification(Notification notification) throws ServiceNotFoundException, NotificationException, OpenSearchRelatedException {
        // A notification built without an id goes through a copying builder that adds a random
        // UUID and keeps the date and all other fields; one that already has an id is passed on
        // unchanged.
        Notification withId = notification.getId() == null ? new Notification.Builder(notification).id(UUIDGenerator.randomUUID()).build() : notification;
        return handler().saveNotification(withId);
    }

    public Notification loadNotification(String notificationId) throws ServiceNotFoundException, NotificationException, NotificationNotFoundException, OpenSearchRelatedException {
        return handler().loadNotification(notificationId);
    }

    /** The notifications to the user, one of the user's roles or organisations, newest first. */
    public Notifications loadNotifications(Integer start, Integer limit, UserSession userSession) throws ServiceNotFoundException, NotificationException, OpenSearchRelatedException {
        // Only the session's login name, roles and organisations reach the handler; start and
        // limit are passed through even when null.
        return handler().loadNotifications(start, limit, userSession.getLoginName(), userSession.getRoles(), userSession.getOrganisations());
    }

    public void deleteNotification(String notificationId) throws ServiceNotFoundException, NotificationException, NotificationNotFoundException, OpenSearchRelatedException {
        handler().deleteNotification(notificationId);
    }
}

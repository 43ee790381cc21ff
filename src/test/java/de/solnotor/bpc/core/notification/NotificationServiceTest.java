/*
 * Saves notifications addressed to users, roles and organisations, then checks which ones a
 * logged-in user receives, in what order and page, and how loading and deleting by id behave. The
 * to helper builds a notification with one recipient of the given type and reuses the title as the
 * message.
 */
package de.solnotor.bpc.core.notification;

import de.solnotor.bpc.BackendTestSupport;
import de.solnotor.bpc.api.ModuleManager;
import de.solnotor.bpc.api.auth.UserSession;
import de.solnotor.bpc.core.CoreModule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class NotificationServiceTest {

    private static NotificationService notifications;

    @BeforeAll
    static void start() throws Exception {
        BackendTestSupport.start();
        notifications = BackendTestSupport.service(NotificationService.class);
    }

    @AfterAll
    static void stop() throws Exception {
        BackendTestSupport.stop();
    }

    private static Notification to(String type, String recipient, String title, long date) {
        return new Notification.Builder().recipients(type, List.of(recipient)).title(title).message(title).date(date).build();
    }

    @Test
    void notificationsReachTheirUsersRolesAndOrganisationsNewestFirst() throws Exception {
        // Only this notification is kept, because its id drives the load and delete checks.
        Notification saved = notifications.saveNotification(to("user", "bpcuser", "to the user", 1000));
        notifications.saveNotification(to("role", "bpcuser", "to the role", 3000));
        notifications.saveNotification(to("organisation", "default", "to the organisation", 2000));
        notifications.saveNotification(to("user", "bpcadmin", "to someone else", 4000));
        notifications.saveNotification(to("role", "auditor", "to another role", 5000));

        assertEquals("to the user", notifications.loadNotification(saved.getId()).getTitle());
        // A newly saved notification reports version 1.
        assertEquals(1L, saved.getVersion());

        UserSession user = ((CoreModule) BackendTestSupport.service(ModuleManager.class).getModuleById(CoreModule.MODULE_ID))
                .getIdentityProvider().login("", "bpcuser", "bpcuser");
        Notifications forUser = notifications.loadNotifications(0, 10, user);
        // Three of the five reach the user: those for its user name, its role and its
        // organisation; the other user and the auditor role are left out.
        assertEquals(3, forUser.getTotalCount());
        // Newest first by date: 3000, 2000, then 1000.
        assertEquals(List.of("to the role", "to the organisation", "to the user"),
                forUser.getData().stream().map(Notification::getTitle).collect(Collectors.toList()));
        assertEquals(1, notifications.loadNotifications(1, 1, user).getData().size());

        notifications.deleteNotification(saved.getId());
        assertThrows(NotificationNotFoundException.class, () -> notifications.loadNotification(saved.getId()));
        // A second delete throws the same not-found exception as the load.
        assertThrows(NotificationNotFoundException.class, () -> notifications.deleteNotification(saved.getId()));
    }
}

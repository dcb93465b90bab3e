/*
 * Robolectric test of the message poll: it opens the home screen, takes the MessageService start
 * intent that the screen issued, and drives that service by hand through two starts and a destroy.
 * Each poll is judged finished by a new badge broadcast. After each poll the test checks the
 * posted notifications and the static MessagesFragment.COUNT. It reads the service's private timer
 * field by reflection to prove that each restart, and the destroy, cancel the Timer of the earlier
 * polling.
 */
package bg.dtp.ott.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import bg.dtp.ott.Host;
import bg.dtp.ott.fragments.MessagesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message poll against the backend stand-in's two messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {

    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    private final Application app = RuntimeEnvironment.getApplication();

    /** The badge counts the launcher was sent. */
    private List<Integer> badges() {
        // Collects every broadcast with the badge action in send order; a broadcast without a
        // badge_count extra shows up as -1.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> BADGE.equals(i.getAction()))
                .map(i -> i.getIntExtra("badge_count", -1)).collect(Collectors.toList());
    }

    @Test
    public void notifiesEachNewMessageOnceAndPutsTheCountOnTheBadge() throws ReflectiveOperationException {
        // a launcher that shows badges
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        // Registers a receiver with a filter for the badge action, so that a package-manager query
        // for that action resolves to a receiver.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter(BADGE));
        // COUNT is static and can keep a value set by an earlier test, so it is reset for the
        // assertions of 2 below to hold.
        MessagesFragment.COUNT = 0;

        Host.home();
        // Host.home() must run first: the service intent is taken from the one the home screen
        // started, not built here.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MessageService.class.getName(), start.getComponent().getClassName());
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class, start).create().startCommand(0, 1);
        assertTrue(Host.idleUntil(() -> badges().size() == 1));
        assertEquals(2, MessagesFragment.COUNT);
        assertEquals(2, (int) badges().get(0));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals("Добре дошли", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Нови канали", notifications.getNotification(2).extras.getString(Notification.EXTRA_TITLE));

        // the next poll finds the same messages: nothing new to notify
        manager.cancelAll();
        // Read before the second start, so this holds the first polling's Timer; the read after
        // the start returns the one that replaced it.
        Timer first = timer(service.get());
        service.startCommand(0, 2);
        assertTrue(Host.idleUntil(() -> badges().size() == 2));
        assertEquals(0, notifications.size());
        assertEquals(2, MessagesFragment.COUNT);

        // a new start stops the earlier polling, and so does the end of the service
        assertCancelled(first);
        Timer second = timer(service.get());
        service.destroy();
        assertCancelled(second);
    }

    /**
     * Depends on the private field name "timer"; renaming it in MessageService makes this throw
     * NoSuchFieldException.
     */
    private static Timer timer(MessageService service) throws ReflectiveOperationException {
        Field field = MessageService.class.getDeclaredField("timer");
        field.setAccessible(true);
        return (Timer) field.get(service);
    }

    /** A cancelled timer refuses new tasks. */
    private static void assertCancelled(Timer timer) {
        // Scheduling an empty task with delay 0 throws only on a cancelled Timer; on a live one
        // the task is accepted, nothing is thrown and assertThrows fails.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }
}

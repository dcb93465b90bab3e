/*
 * Checks MainActivity's start. Without a valid stored account it hands over to LoginActivity, and
 * with one it loads the guide and reaches HomeActivity. With the backend down it shows a message
 * that a tap clears and retries. It also arms an alarm for the next midnight that restarts it.
 */
package bg.dtp.ott.activities.login;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.View;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.services.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash with auto-login, and the daily guide refresh it arms. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withoutValidAccountOpensLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // a stored password the server refuses
        Host.storeAccount(Host.DEMO_EMAIL, Host.DEMO_PASSWORD_MD5.replace('6', '7'));
        assertNotNull(Host.reach(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class));
        assertEquals("Възникна грешка!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedAccountReachesHomeWithTheChannels() {
        assertNotNull(Host.home());

        List<String> names = new ArrayList<>();
        // MainActivity.epgDataToday is a static map filled during the start; comparing against a
        // list checks both the channel names and the order they come in.
        for (EPGChannel channel : MainActivity.epgDataToday.keySet()) {
            names.add(channel.getName());
        }
        assertEquals(Arrays.asList("Новини 24", "Спорт 1", "Спорт 2", "Кино Плюс", "Градска ТВ"), names);
    }

    @Test
    public void withoutConnectionShowsMessageAndTapRetries() {
        Host.storeAccount(Host.DEMO_EMAIL, Host.DEMO_PASSWORD_MD5);
        MainActivity main;
        View message;
        // With the backend stopped, MainActivity's requests fail; the finally restarts it even if
        // an assert fails, so later tests still have a server.
        backend.Backend.stop();
        try {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            message = main.findViewById(R.id.message);
            assertTrue(Host.idleUntil(() -> message.getVisibility() == View.VISIBLE));
            assertEquals(main.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        } finally {
            backend.Backend.start();
        }

        // The tap hides the message at once and starts the load again, this time against the
        // running backend.
        main.findViewById(R.id.layout).performClick();
        assertEquals(View.GONE, message.getVisibility());
        assertNotNull(Host.reach(main, HomeActivity.class));
    }

    @Test
    public void dailyAlarmReopensMain() {
        assertNotNull(Host.home());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The loop keeps the last alarm whose saved intent carries GetEPG set to true, because
        // other alarms may be scheduled too.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
            if (shadowOf(scheduled.operation).getSavedIntent().getBooleanExtra("GetEPG", false)) {
                alarm = scheduled;
            }
        }
        assertNotNull(alarm);

        // next midnight; the code leaves the milliseconds of now in the time
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Dividing both times by 1000 drops the leftover milliseconds; for example, 00:00:00.437
        // and 00:00:00.912 give the same second.
        assertEquals(midnight.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        // The alarm's PendingIntent targets AlarmReceiver, and firing it below must end with
        // MainActivity being started.
        assertEquals(AlarmReceiver.class.getName(), sent.getComponent().getClassName());

        alarms.fireAlarm(alarm);
        // One pass of the main looper lets the broadcast reach the receiver before its started
        // activity is read from the application.
        Host.idleUntil(() -> true);
        Intent reopened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopened.getComponent().getClassName());
    }
}

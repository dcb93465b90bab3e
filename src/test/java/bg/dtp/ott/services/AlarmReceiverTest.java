package bg.dtp.ott.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.ExoPlayerActivity;
import bg.dtp.ott.models.Constants;

import backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminder alarms: armed when the user logs in and again after a reboot, and the
 * notification AlarmReceiver posts when one fires. Each test uses a fresh account on the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1), YESTERDAY = LocalDate.now().minusDays(1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Logging in arms the account's future reminder and removes its past one on the stand-in;
     * the alarm, fired, notifies with an intent that opens the player and removes the reminder;
     * a reminder no longer saved (deleted from the Reminders tab) does not notify.
     */
    @Test
    public void loginArmsRemindersThatNotify() throws Exception {
        String email = Host.register();
        String token = token(email);
        int future = add(token, TOMORROW, "20:30 - 23:00 Филм на вечерта");
        int past = add(token, YESTERDAY, "20:30 - 23:00 Филм на вечерта");

        Activity login = Host.reach(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        int mark = Backend.log().size();
        login.findViewById(R.id.button).performClick();
        assertTrue(Host.idleUntil(() -> alarm("Reminder:" + future) != null));
        assertEquals(millis(TOMORROW, "20:30"), alarm("Reminder:" + future).getTriggerAtMs());
        assertTrue(Host.logged(mark, "&cmd=remainders&for=remove&id=" + past + " -> 200"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        mark = Backend.log().size();
        Intent intent = shadowOf(alarm("Reminder:" + future).operation).getSavedIntent();
        shadowOf(alarms).fireAlarm(alarm("Reminder:" + future));
        assertTrue(Host.idleUntil(() -> shadowOf(notifications).size() == 1));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Кино Плюс", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20:30 - 23:00 Филм на вечерта", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ExoPlayerActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(Host.logged(mark, "&cmd=remainders&for=remove&id=" + future + " -> 200"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("Reminder:" + future).apply();
        app.sendBroadcast(intent);
        Host.idleUntil(() -> false, 500);
        assertEquals(1, shadowOf(notifications).size());
    }

    /**
     * After a reboot a future reminder saved on the device is armed again, one not saved here is
     * left alone, and a past one is removed on the stand-in.
     */
    @Test
    public void bootReArmsSavedReminders() throws Exception {
        String token = token(Host.register());
        int future = add(token, TOMORROW, "21:00 - 23:00 Филм на вечерта");
        int notSaved = add(token, TOMORROW, "22:00 - 23:00 Филм на вечерта");
        int past = add(token, YESTERDAY, "21:00 - 23:00 Филм на вечерта");
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.PREF_TOKEN, token);
        for (int id : new int[]{future, past}) {
            // saved as the guide and the login save a reminder's alarm
            prefs.putString("Reminder:" + id, new Intent(app, AlarmReceiver.class).putExtra("id", "Reminder:" + id)
                    .putExtra("channel_name", "Кино Плюс").putExtra("event_full_title", "21:00 - 23:00 Филм на вечерта")
                    .putExtra("movieLink", "https://media.example/live/kinoplus.m3u8").toUri(0));
        }
        prefs.apply();

        int mark = Backend.log().size();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Host.idleUntil(() -> alarm("Reminder:" + future) != null));
        assertEquals(millis(TOMORROW, "21:00"), alarm("Reminder:" + future).getTriggerAtMs());
        assertTrue(Host.logged(mark, "&cmd=remainders&for=remove&id=" + past + " -> 200"));
        assertNull(alarm("Reminder:" + notSaved));
    }

    /** The armed alarm whose intent carries the reminder key, or null. */
    private ScheduledAlarm alarm(String key) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (key.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id")))
                return alarm;
        return null;
    }

    private static long millis(LocalDate date, String time) {
        return date.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A token of the account, from a login of another device. */
    private static String token(String email) throws Exception {
        return new JSONObject(call("cmd=login&user=" + email + "&PASSWORD=" + Host.DEMO_PASSWORD_MD5 + "&device_name=test")).getString("token");
    }

    /** Adds a reminder of channel 104 on the stand-in at the date and the title's start; returns its id. */
    private static int add(String token, LocalDate date, String title) throws Exception {
        return new JSONObject(call("token=" + token + "&cmd=remainders&for=tv&id=104&date=" + date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                + "&time=" + title.substring(0, 5) + "&title=" + URLEncoder.encode(title, "UTF-8"))).getInt("id");
    }

    private static String call(String query) throws IOException {
        try (InputStream in = new URL("https://ott.example/?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}

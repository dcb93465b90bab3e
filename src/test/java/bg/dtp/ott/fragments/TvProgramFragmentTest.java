package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.EPG;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.services.AlarmReceiver;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The programme guide: the EPG view in the TV tab's programme page, touched where the
 * stand-in's events lie (a time t at x 100 + (t - midnight) / 15000 - scrollX, row i at
 * y 30 + 60 i - scrollY, density 1), and the reminders it adds, listed and deleted in the
 * Reminders tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class TvProgramFragmentTest {

    private static final String[] CHANNELS = {"Новини 24", "Спорт 1", "Спорт 2", "Кино Плюс", "Градска ТВ"};

    /**
     * Today's guide shows every channel; a tap on a channel or on its current event plays it
     * live; a long press shows the event.
     */
    @Test
    public void todayPlaysLiveAndShowsDetails() {
        EPG epg = guide(Host.home());
        List<String> drawn = drawnTexts(epg);
        for (String channel : CHANNELS)
            assertTrue(channel, drawn.contains(channel));

        int mark = Backend.log().size();
        touch(epg, 50, row(epg, 1), false);
        assertTrue(Host.logged(mark, "media.example/live/sport1.m3u8"));
        assertTrue(playerShown());

        long now = System.currentTimeMillis();
        mark = Backend.log().size();
        touch(epg, x(epg, now), row(epg, 0), false);
        assertTrue(Host.logged(mark, "media.example/live/news24.m3u8"));

        touch(epg, x(epg, now), row(epg, 2), true);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Спорт 2", ((TextView) details.findViewById(R.id.channel)).getText().toString());
        assertEquals(current(2).getFullTitle(), ((TextView) details.findViewById(R.id.event)).getText().toString());
    }

    /**
     * After a first login that took the user into the next minute, YESTERDAY shows yesterday's
     * events from 00:00, and a tap on one plays its time-shift link from its start.
     */
    @Test
    public void yesterdayPlaysTimeShift() {
        Activity login = Host.reach(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        // the user takes a while to log in: the guide loads in a later minute than the app started
        int minute = LocalTime.now().getMinute();
        assertTrue(Host.idleUntil(() -> LocalTime.now().getMinute() != minute, 61000));
        ((EditText) login.findViewById(R.id.email)).setText(Host.DEMO_EMAIL);
        ((EditText) login.findViewById(R.id.password)).setText("demo1234");
        login.findViewById(R.id.button).performClick();
        EPG epg = guide(Host.reach(login, HomeActivity.class));
        epg.getRootView().findViewById(R.id.textView_yesterday).performClick();
        Host.idleUntil(() -> epg.getScrollX() == 0);
        assertEquals("YESTERDAY", epg.getDay());
        assertTrue(drawnTexts(epg).contains("Нощен блок & времето"));

        int mark = Backend.log().size();
        touch(epg, x(epg, midnight() + 12 * 60000), row(epg, 0), false);
        long start = LocalDate.now().minusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // the first event, 00:00 - 06:00, from yesterday's midnight for 21600 s
        assertTrue(Host.logged(mark, "media.example/live/news24-" + start + "-21600.m3u8"));
    }

    /**
     * A tap on a future event asks first; "yes" stores the reminder on the stand-in, its title whole
     * with the '&' in it, and arms its alarm; the Reminders tab lists it and deletes it.
     */
    @Test
    public void futureEventAddsReminder() {
        EPG epg = guide(Host.home());
        Context app = RuntimeEnvironment.getApplication();
        epg.getRootView().findViewById(R.id.textView_tomorrow).performClick();
        Host.idleUntil(() -> epg.getScrollX() == 0);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        String date = tomorrow.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));

        int mark = Backend.log().size();
        touch(epg, x(epg, midnight() + 12 * 60000), row(epg, 0), false);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("Добавяне в напомняния?", ((TextView) ask.findViewById(R.id.header)).getText().toString());
        ask.findViewById(R.id.no).performClick();
        assertFalse(Host.logged(mark, "&id=101&date=", 500));

        touch(epg, x(epg, midnight() + 12 * 60000), row(epg, 0), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        assertTrue(Host.logged(mark, "cmd=remainders&for=tv&id=101&date=" + date + "&time=00:00&title="));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertTrue(Host.idleUntil(() -> reminderAlarm(alarms) != null));
        ScheduledAlarm alarm = reminderAlarm(alarms);
        assertEquals(tomorrow.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.getTriggerAtMs());
        String key = shadowOf(alarm.operation).getSavedIntent().getStringExtra("id");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains(key));

        View root = epg.getRootView();
        root.findViewById(R.id.button_reminder).performClick();
        assertTrue(Host.idleUntil(() -> root.findViewById(R.id.listView_tv_reminder) != null
                && Host.texts(root.findViewById(R.id.listView_tv_reminder)).contains("00:00 - 06:00 Нощен блок & времето")));
        RecyclerView list = root.findViewById(R.id.listView_tv_reminder);
        assertTrue(Host.texts(list).contains(tomorrow.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))));
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        mark = Backend.log().size();
        row.findViewById(R.id.imageView_trash).performClick();
        assertTrue(Host.logged(mark, "cmd=remainders&for=remove&id=" + key.substring(9) + " -> 200"));
        assertTrue(Host.idleUntil(() -> !Host.texts(list).contains("00:00 - 06:00 Нощен блок & времето")));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(key));
    }

    /** Opens the TV tab's programme page; returns its guide, laid out. */
    private static EPG guide(HomeActivity home) {
        assertNotNull(home);
        assertTrue(Host.idleUntil(() -> home.findViewById(R.id.button_program) != null));
        home.findViewById(R.id.button_program).performClick();
        EPG epg = MainActivity.epg;
        assertTrue(Host.idleUntil(() -> epg.isShown() && epg.getWidth() > 0));
        return epg;
    }

    private static long midnight() {
        return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** The view x of a time on the guide's time line, which starts at today's midnight. */
    private static float x(EPG epg, long time) {
        return 100 + (time - midnight()) / 15000f - epg.getScrollX();
    }

    /** The view y of the middle of a channel's row. */
    private static float row(EPG epg, int channel) {
        return 30 + 60 * channel + 30 - epg.getScrollY();
    }

    /** A tap, or a press held past the long-press timeout. */
    private static void touch(EPG epg, float x, float y, boolean longPress) {
        long down = SystemClock.uptimeMillis();
        epg.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        epg.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.idleUntil(() -> true);
    }

    private static List<String> drawnTexts(EPG epg) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(epg.getWidth(), epg.getHeight(), Bitmap.Config.ARGB_8888));
        epg.draw(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            texts.add(shadowOf(canvas).getDrawnTextEvent(i).text);
        return texts;
    }

    private static EPGEvent current(int channel) {
        for (EPGEvent event : new ArrayList<>(MainActivity.epgDataToday.values()).get(channel))
            if (event.isCurrent())
                return event;
        return null;
    }

    private static boolean playerShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.exoplayer) != null;
    }

    private static ScheduledAlarm reminderAlarm(AlarmManager alarms) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.class.getName().equals(intent.getComponent().getClassName()) && intent.hasExtra("id"))
                return alarm;
        }
        return null;
    }

}

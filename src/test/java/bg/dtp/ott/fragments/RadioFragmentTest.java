package bg.dtp.ott.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.adapters.RadioAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Radio tab against the backend stand-in's three stations.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioFragmentTest {

    private static final String HIT = "https://media.example/radio/hit.wav";
    private static final String CLASSIC = "https://media.example/radio/classic.wav";

    @Test
    public void tapPlaysTheStationWithFooterAndNotificationAndStopStopsItAfterOtherTabs() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HIT), new MediaInfo(600000, 0));
        Host.home();
        // the home screen again, now under the test's control to send it to the background
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ListView list = Host.tab(home, 1, RadioFragment.class).findViewById(R.id.listView_radios);
        RadioFragment radio = (RadioFragment) FragmentManager.findFragment(list);
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 3));
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.textView_name)).getText().toString();
        }
        assertEquals(Arrays.asList("Радио Хит", "Радио Класик", "Радио Новини"), Arrays.asList(names));

        list.getChildAt(0).findViewById(R.id.layout).performClick();
        assertTrue(Host.idleUntil(() -> RadioFragment.player.isPlaying()));
        assertEquals(DataSource.toDataSource(HIT), shadowOf(RadioFragment.player).getDataSource());
        assertEquals(View.VISIBLE, radio.footer.getVisibility());
        assertEquals("Радио Хит", radio.textViewRadioName.getText().toString());

        // a second tap on the playing station leaves it playing
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        assertEquals(State.STARTED, shadowOf(RadioFragment.player).getState());

        // two tabs away and back, the app in front: the tab stays, with no notification
        MediaPlayer played = RadioFragment.player;
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        Host.tab(home, 3, ProfileFragment.class);
        assertEquals(0, notifications.size());
        Host.tab(home, 1, RadioFragment.class);
        assertEquals(View.VISIBLE, radio.footer.getVisibility());

        // in the background the notification names the station; back on the screen it goes
        controller.pause().stop();
        Notification notification = notifications.getNotification(1);
        assertEquals("В момента слушате:", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Радио Хит", notification.extras.getString(Notification.EXTRA_TEXT));
        controller.start().resume();
        assertEquals(0, notifications.size());

        radio.imageViewStopRadio.performClick();
        assertEquals(View.GONE, radio.footer.getVisibility());
        assertEquals(State.IDLE, shadowOf(played).getState());
        assertEquals(0, RadioAdapter.oldPosition);

        // a station whose stream can't be opened plays nothing, and the app goes on
        ShadowMediaPlayer.addException(DataSource.toDataSource(CLASSIC), new IOException("unreachable"));
        shadowOf(RadioFragment.player).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
        list.getChildAt(1).findViewById(R.id.layout).performClick();
        assertEquals(State.IDLE, shadowOf(RadioFragment.player).getState());

        // a new home screen, as the daily guide refresh opens, releases the player there was
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Host.idleUntil(() -> RadioFragment.player != played));
        assertEquals(State.END, shadowOf(played).getState());
    }
}

package bg.dtp.ott.activities.profile;

import android.content.Intent;
import android.net.ConnectivityManager;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stream player opened with a link (as from a reminder's notification). */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest {

    private static ActivityController<ExoPlayerActivity> open(String link) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExoPlayerActivity.class).putExtra("movieLink", link);
        return Robolectric.buildActivity(ExoPlayerActivity.class, intent).setup();
    }

    @Test
    public void playsTheLink() {
        // the stand-in first: the JDK's TLS client fails to start if the player's request is the first TLS use
        backend.Backend.start();
        ActivityController<ExoPlayerActivity> player = open("https://media.example/live/news24.m3u8");

        assertFalse(player.get().isFinishing());
        assertTrue(Host.idleUntil(() -> backend.Backend.log().stream().anyMatch(line -> line.contains("media.example/live/news24.m3u8"))));
        // leaving releases the player, whose threads would go on into the next tests
        player.pause().stop().destroy();
    }

    @Test
    public void withoutLinkOrOfflineClosesWithToast() {
        ExoPlayerActivity noLink = open(null).get();
        assertTrue(noLink.isFinishing());
        assertEquals("Нямате активен абонамент", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ExoPlayerActivity offline = open("https://media.example/live/news24.m3u8").get();
        assertTrue(offline.isFinishing());
        assertEquals(offline.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}

package bg.dtp.ott.activities.profile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerTabStrip;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.fragments.PhoneFragment;
import bg.dtp.ott.fragments.ProfileFragment;
import bg.dtp.ott.fragments.RadioFragment;
import bg.dtp.ott.fragments.TermsFragment;
import bg.dtp.ott.fragments.TvFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen and its live player dialog, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Closes the player left open, as leaving the screen does (it is held in a static field). */
    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /** Login reaches the home screen: its five tabs, each under its title. */
    @Test
    public void loginShowsTheFiveTabs() {
        HomeActivity home = Host.home();
        assertNotNull(home);
        List<String> titles = Arrays.asList("ТВ", "Радио", "Телефон", "Профил", "Условия");
        List<Class<?>> pages = Arrays.asList(TvFragment.class, RadioFragment.class, PhoneFragment.class, ProfileFragment.class, TermsFragment.class);
        View strip = null;
        for (int i = 0; i < home.mViewPager.getChildCount(); i++) {
            if (home.mViewPager.getChildAt(i) instanceof PagerTabStrip) {
                strip = home.mViewPager.getChildAt(i);
            }
        }
        for (int i = 0; i < titles.size(); i++) {
            home.mViewPager.setCurrentItem(i, false);
            String title = titles.get(i);
            View shown = strip;
            assertTrue(Host.idleUntil(() -> Host.texts(shown).contains(title)));
            Fragment page = home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager_home + ":" + i);
            assertEquals(pages.get(i), page.getClass());
        }
    }

    /** The guide turns swiping between the tabs off; another TV tab turns it back on. */
    @Test
    public void guideStopsSwiping() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.button_program).performClick();
        swipe(home);
        assertEquals(0, home.mViewPager.getCurrentItem());
        home.findViewById(R.id.button_favorites).performClick();
        swipe(home);
        assertEquals(1, home.mViewPager.getCurrentItem());
    }

    /**
     * A tap on a channel plays its link in the player dialog; a tap in the player's channel list
     * plays that channel in a new dialog instead.
     */
    @Test
    public void channelTapPlaysAndPlayerListSwitches() {
        HomeActivity home = Host.home();
        View row = Host.row(home.findViewById(R.id.listView_tv_list), 0);
        String title = ((TextView) row.findViewById(R.id.description)).getText().toString();
        row.performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) first.findViewById(R.id.textView_event_title)).getText().toString());
        assertTrue(Host.idleUntil(() -> backend.Backend.log().contains("GET media.example/live/news24.m3u8 -> 200")));

        Host.row(first.findViewById(R.id.listView_channels), 1).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertTrue(Host.idleUntil(() -> backend.Backend.log().contains("GET media.example/live/sport1.m3u8 -> 200")));
    }

    /**
     * A tap plays nothing without a network (toast) nor without a subscription, where the
     * channels have no link (message).
     */
    @Test
    public void channelTapRefusals() throws Exception {
        HomeActivity home = Host.home(Host.register());
        View row = Host.row(home.findViewById(R.id.listView_tv_list), 0);
        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the other tabs' loading dialogs, shown as home opens
        int shown = ShadowDialog.getShownDialogs().size();
        row.performClick();
        assertEquals(home.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        row.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Нямате активен абонамент!", ((TextView) dialog.findViewById(R.id.header)).getText().toString());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /** A stream that fails to load shows the error dialog, whose OK closes the player too. */
    @Test
    public void playerErrorShowsDialog() {
        HomeActivity home = Host.home();
        View row = Host.row(home.findViewById(R.id.listView_tv_list), 0);
        backend.Backend.stop();
        try {
            row.performClick();
            Dialog player = ShadowDialog.getLatestDialog();
            assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 30000));
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(Host.texts(error.getWindow().getDecorView()).contains("Грешка!"));
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(Host.idleUntil(() -> !player.isShowing() && !error.isShowing()));
        } finally {
            backend.Backend.start();
        }
    }

    /** Drags a finger leftwards over the pager. */
    private static void swipe(HomeActivity home) {
        long time = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        int[] xs = {300, 260, 40, 40};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(time, time + 10 * i, actions[i], xs[i], 200, 0);
            home.mViewPager.dispatchTouchEvent(event);
            event.recycle();
        }
        Host.idleUntil(() -> true);
    }
}

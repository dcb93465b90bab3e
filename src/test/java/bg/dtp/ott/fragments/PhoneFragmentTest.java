/*
 * Tests the Phone tab through the home screen, and each test first calls openTab. openTab
 * optionally grants the SIP and audio permissions, registers media info for two tone resources,
 * clears the static PhoneFragment.mSipManager and opens the third tab. One test grants the
 * permissions only by answering the request the tab makes, and checks that SIP loads then. One
 * composes a number on the pad, then places the call and hangs it up. One sends the incoming-call
 * broadcast, then answers and ends the call on the screen it opens.
 */
package bg.dtp.ott.fragments;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;


import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.activities.profile.IncomingCallActivity;
import bg.dtp.ott.activities.profile.OutgoingCallActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Phone tab: the dial pad, an outgoing call and an incoming one over the SIP
 * stand-in, with the call screens the tab and the incoming-call receiver open.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneFragmentTest {

    /**
     * Set by openTab, which every test calls before using these fields.
     */
    private HomeActivity home;
    private View pad;

    /** Opens the Phone tab, with the SIP permissions granted before if so. */
    private void openTab(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) {
            // Granting before the tab opens lets SIP load at once; without it the tab asks for
            // both permissions, as the first test checks.
            shadowOf(app).grantPermissions(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO);
        }
        // the ringback and busy tones
        for (String tone : new String[]{"android.resource://bg.dtp.ott/2131755009", "android.resource://bg.dtp.ott/2131755008"}) {
            // MediaInfo(1000, 0) gives each tone a 1000 ms length and no preparation delay, so
            // ShadowMediaPlayer knows these data sources and can play them.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new MediaInfo(1000, 0));
        }
        // mSipManager is static, so a value left by an earlier test would carry over; clearing it
        // lets each test see whether this tab loads SIP itself.
        PhoneFragment.mSipManager = null;
        home = Host.home();
        pad = Host.tab(home, 2, PhoneFragment.class);
    }

    private static String number(View screen) {
        return ((TextView) screen.findViewById(R.id.textView_number)).getText().toString();
    }

    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void sipLoadsWhenTheAskedPermissionsAreGranted() {
        openTab(false);
        assertNull(PhoneFragment.mSipManager);
        PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO), Arrays.asList(request.requestedPermissions));
        // Answers the tab's request through the activity with both permissions granted, after
        // which the SIP manager must be set.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertNotNull(PhoneFragment.mSipManager);
    }

    @Test
    public void dialPadComposesAndTheCallRingsUntilHungUp() {
        openTab(true);
        assertNotNull(PhoneFragment.mSipManager);
        // A long press on 0 enters +, so with 3, 5, 9, * and # the number reads +359*#.
        pad.findViewById(R.id.linear_0).performLongClick();
        for (int key : new int[]{R.id.linear_3, R.id.linear_5, R.id.linear_9, R.id.linear_star, R.id.linear_square}) {
            pad.findViewById(key).performClick();
        }
        assertEquals("+359*#", number(pad));
        // The clear button empties the whole number, not just its last character.
        pad.findViewById(R.id.imageView_clear).performClick();
        assertEquals("", number(pad));
        for (int key : new int[]{R.id.linear_1, R.id.linear_2, R.id.linear_3, R.id.linear_4, R.id.linear_5,
                R.id.linear_6, R.id.linear_7, R.id.linear_8, R.id.linear_9, R.id.linear_0}) {
            pad.findViewById(key).performClick();
        }
        assertEquals("1234567890", number(pad));

        pad.findViewById(R.id.button_call).performClick();
        OutgoingCallActivity call = (OutgoingCallActivity) Host.follow(home);
        View screen = call.getWindow().getDecorView();
        assertEquals("1234567890", text(screen, R.id.number));
        // The peer profile's user name equals the dialled digits, so the call in
        // PhoneFragment.call went to that number.
        assertEquals("1234567890", PhoneFragment.call.getPeerProfile().getUserName());
        screen.findViewById(R.id.imageButton_call_end).performClick();
        // The end of the call shows up asynchronously, so the message view is polled instead of
        // checked at once.
        assertTrue(Host.idleUntil(() -> screen.findViewById(R.id.message).getVisibility() == View.VISIBLE));
        assertEquals("Край на разговор", text(screen, R.id.message));
    }

    @Test
    public void incomingCallOpensTheScreenWithTheCallerIsAnsweredAndEnded() {
        openTab(true);
        // The caller extra is a SIP URI; the screen shows only its user part, ivan.
        home.sendBroadcast(new Intent("android.SipDemo.INCOMING_CALL").putExtra("caller", "sip:ivan@sip.justcall.bg"));
        IncomingCallActivity[] call = {null};
        // The one-element array lets the lambda keep the activity it finds, since a captured local
        // must be effectively final.
        assertTrue(Host.idleUntil(() -> (call[0] = (IncomingCallActivity) Host.follow(home)) != null));
        View screen = call[0].getWindow().getDecorView();
        assertEquals("ivan", text(screen, R.id.number));

        screen.findViewById(R.id.imageButton_call).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.chronometer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.imageButton_call).getVisibility());
        screen.findViewById(R.id.imageButton_call_end).performClick();
        // the call's end reaches the receiver's listener, which tells the screen too
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.message).getVisibility());
        assertEquals("Край на разговор", text(screen, R.id.message));
    }
}

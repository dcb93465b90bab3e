/*
 * Tests the Profile tab, the fourth home tab, against accounts from Host.register. It covers the
 * account and device list, removing a device, the forgotten-password link, subscription codes, and
 * the tab with the backend stopped. profile opens the tab and waits for the account's email, so
 * later reads see loaded data. enterCode types a code, presses Enter and waits for a new dialog
 * that has a header. An accepted code leads back through MainActivity to a home screen whose guide
 * channels all have links.
 */
package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.ForgottenPasswordActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Profile tab, on fresh accounts of the backend stand-in where a test changes one.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    /** Opens the Profile tab and waits until it shows the account. */
    private static View profile(HomeActivity home, String email) {
        View view = Host.tab(home, 3, ProfileFragment.class);
        // Waiting for this exact email makes sure the fields show this account rather than an
        // empty or earlier state.
        assertTrue(Host.idleUntil(() -> text(view, R.id.email).equals(email)));
        return view;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types the code, presses Enter and returns the dialog with the answer. */
    private static Dialog enterCode(View view, String code) {
        // The dialog shown before is kept so the wait tells a new answer from one already open;
        // the header check passes over dialogs that are not answer dialogs.
        Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) view.findViewById(R.id.net1_code)).setText(code);
        view.findViewById(R.id.button_enter).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.header) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheAccountAndDevicesRemovesOneAndLinksTheForgottenPassword() throws Exception {
        String email = Host.register();
        HomeActivity home = Host.home(email);
        View view = profile(home, email);
        // A fresh account shows another device in slot 1 and this app's DEVICE_NAME in slot 2,
        // with slot 3 hidden.
        String first = text(view, R.id.device1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_device1).getVisibility());
        assertEquals(MainActivity.DEVICE_NAME, text(view, R.id.device2));
        assertEquals(View.GONE, view.findViewById(R.id.layout_device3).getVisibility());

        view.findViewById(R.id.delete1).performClick();
        // After the removal is awaited, DEVICE_NAME is still in slot 2, so the remaining row keeps
        // its place.
        assertTrue(Host.idleUntil(() -> view.findViewById(R.id.layout_device1).getVisibility() == View.GONE));
        assertEquals(MainActivity.DEVICE_NAME, text(view, R.id.device2));
        // Log lines are URL-decoded before matching, so the device name read from slot 1 is
        // compared as shown, not in its encoded form.
        assertTrue(backend.Backend.log().stream().anyMatch(line -> URLDecoder.decode(line, StandardCharsets.UTF_8)
                .endsWith("cmd=user_info&for=remove&devices=" + first + " -> 200")));

        view.findViewById(R.id.forgotten_password).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ForgottenPasswordActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void refusesAUsedCodeAndAnUnknownOneAndAnUnusedOneActivatesTheSubscription() throws Exception {
        String email = Host.register();
        HomeActivity home = Host.home(email);
        // Before activation the first guide channel has no movie link, since a fresh account has
        // no subscription.
        assertNull(MainActivity.epgDataToday.keySet().iterator().next().getMovieLink());
        View view = profile(home, email);

        // By the messages asserted for each, OTT-100000 is a code already in use, OTT-999999 an
        // unknown one and OTT-200001 an unused one.
        Dialog used = enterCode(view, "OTT-100000");
        assertEquals(Arrays.asList("Невалиден ID номер", "Този код вече се използва."),
                Arrays.asList(text(used, R.id.header), text(used, R.id.body)));
        // Each answer is closed with OK before the next code is entered, so enterCode must wait
        // for a newer dialog than the closed one.
        used.findViewById(R.id.ok).performClick();
        Dialog unknown = enterCode(view, "OTT-999999");
        assertEquals("Опитайте отново или се свържете с оператор.", text(unknown, R.id.body));
        unknown.findViewById(R.id.ok).performClick();

        Dialog activated = enterCode(view, "OTT-200001");
        assertEquals("Вашият абонамент е активиран.", text(activated, R.id.body));
        activated.findViewById(R.id.ok).performClick();
        // OK reopens MainActivity, which reloads the guide: the channels now have their links
        Activity[] main = {null};
        // The one-element array keeps the followed activity from inside the lambda; Host.reach
        // must then lead from it to a HomeActivity.
        assertTrue(Host.idleUntil(() -> (main[0] = Host.follow(home)) != null));
        assertNotNull(Host.reach(main[0], HomeActivity.class));
        for (EPGChannel channel : MainActivity.epgDataToday.keySet()) {
            assertNotNull(channel.getMovieLink());
        }
    }

    @Test
    public void offlineTheProfileSaysSoAndItsLinksStillWork() {
        HomeActivity home = Host.home();
        // The backend stops only after home has opened, so only the tab's own load finds no
        // connection; finally restarts it for the other tests.
        backend.Backend.stop();
        try {
            View view = Host.tab(home, 3, ProfileFragment.class);
            assertTrue(Host.idleUntil(() -> home.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast())));
            view.findViewById(R.id.forgotten_password).performClick();
            // With the backend down, the link still starts ForgottenPasswordActivity.
            assertEquals(ForgottenPasswordActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        } finally {
            backend.Backend.start();
        }
    }
}

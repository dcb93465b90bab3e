/*
 * Drives LoginActivity through its fields and send button against backend.Backend. It checks the
 * stored preferences, the next screen, the refusals for a wrong password and a fifth device, and
 * the links to the other login screens.
 */
package bg.dtp.ott.activities.login;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Logging in, from the login screen MainActivity opens without a stored account. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Follows MainActivity's screens to LoginActivity; returns null if that screen is not reached
     * within 20 s.
     */
    private static LoginActivity open() {
        return Host.reach(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
    }

    /**
     * Host.send returns once the activity is finishing or shows a toast or a headed dialog, so
     * callers can assert on either outcome right away.
     */
    private static LoginActivity logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        Host.send(login);
        return login;
    }

    @Test
    public void storesAccountAndReachesHome() {
        LoginActivity login = logIn(open(), Host.DEMO_EMAIL, "demo1234");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
        // The literal keys must equal the values of the PREF_ keys in Constants that
        // Host.storeAccount writes; the password is kept as its md5, not as typed.
        assertEquals(Host.DEMO_EMAIL, prefs.getString("PREF_EMAIL", ""));
        assertEquals(Host.DEMO_PASSWORD_MD5, prefs.getString("PREF_PASSWORD", ""));
        assertFalse(prefs.getString("PREF_TOKEN", "").isEmpty());
        assertNotNull(Host.reach(login, HomeActivity.class));
    }

    /** An address with a plus, as mail services allow, logs in here and again on the next start. */
    @Test
    public void emailWithPlusLogsInAndAgainOnTheNextStart() throws IOException {
        String email = "user+" + System.nanoTime() + "@example.com";
        // Uri.encode escapes the plus, which a raw query string would read as a space;
        // Host.register does not encode, so this account is registered by hand.
        new URL("https://api.example/?token=&cmd=register&net=mobile&user=" + Uri.encode(email) + "&PASSWORD=" + Host.DEMO_PASSWORD_MD5).openStream().close();
        assertNotNull(Host.reach(logIn(open(), email, "demo1234"), HomeActivity.class));
        // Host.home stores the same address and starts again from MainActivity, the path a
        // returning user takes.
        assertNotNull(Host.home(email));
    }

    @Test
    public void wrongPasswordAndFifthDeviceAreRefused() throws IOException {
        LoginActivity wrong = logIn(open(), Host.DEMO_EMAIL, "wrong");
        assertFalse(wrong.isFinishing());
        assertEquals("Невалидни данни", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.header)).getText().toString());

        // a new account has the device it registered from; three more fit, a fifth does not
        String email = Host.register();
        // MainActivity's static device id and name are swapped to pose as new devices; the finally
        // restores them so later tests see the default ones.
        String uuid = MainActivity.DEVICE_UUID, name = MainActivity.DEVICE_NAME;
        try {
            for (int i = 2; i <= 5; i++) {
                MainActivity.DEVICE_UUID = "uuid-" + i;
                MainActivity.DEVICE_NAME = "Device-" + i;
                LoginActivity login = logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, "demo1234");
                // Attempts 2 to 4 finish the activity; attempt 5 would be the account's fifth
                // device and must leave it open.
                assertEquals(i < 5, login.isFinishing());
            }
        } finally {
            MainActivity.DEVICE_UUID = uuid;
            MainActivity.DEVICE_NAME = name;
        }
        assertEquals("Профилът Ви достигна ограничението за устройствата! Премахнете едно от Вашите записани устройства.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linksOpenRegisterAndForgottenPassword() {
        LoginActivity login = open();
        login.findViewById(R.id.register).performClick();
        // getNextStartedActivity takes the intent off the list, so each check sees only what the
        // click just before it started.
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.forgotten_password).performClick();
        assertEquals(ForgottenPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}

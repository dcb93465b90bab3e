/*
 * Fills RegisterActivity's form as a new user would. A valid form must register the account and
 * log it in through to HomeActivity, while each bad form is refused on the device with a toast
 * before any request. A taken address must get the headed dialog, and the terms link must open
 * TermsActivity.
 */
package bg.dtp.ott.activities.login;

import android.app.Activity;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registration, reached from the login screen as a new user does. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /** Opens RegisterActivity through MainActivity and LoginActivity's link. */
    private static RegisterActivity open() {
        LoginActivity login = Host.reach(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
        login.findViewById(R.id.register).performClick();
        return (RegisterActivity) Host.follow(login);
    }

    /** Fills the form and sends it; returns the activity once it is finishing or has a dialog. */
    private static RegisterActivity register(String email, String password, String repeat, boolean terms) {
        // Each call opens a new RegisterActivity through the whole chain, so one form's refusal
        // does not carry into the next.
        RegisterActivity register = open();
        ((EditText) register.findViewById(R.id.email)).setText(email);
        ((EditText) register.findViewById(R.id.password)).setText(password);
        ((EditText) register.findViewById(R.id.repeat_password)).setText(repeat);
        ((CheckBox) register.findViewById(R.id.checkbox)).setChecked(terms);
        Host.send(register);
        return register;
    }

    private static String newEmail() {
        // nanoTime makes each address unique within a run, so the backend never finds it taken.
        return "user" + System.nanoTime() + "@example.com";
    }

    @Test
    public void newAccountLogsIn() {
        String email = newEmail();
        RegisterActivity register = register(email, "pass1234", "pass1234", true);

        assertTrue(register.isFinishing());
        // MainActivity's endless splash fade runs as drawing goes (as in Host.home)
        ShadowView.setUseRealViewAnimations(true);
        assertNotNull(Host.reach(register, HomeActivity.class));
        // Finishing alone is not enough: the backend's log must also show a login for this user.
        assertTrue(sent("cmd=login", email));
    }

    @Test
    public void refusals() {
        String email = newEmail();
        // Each of the three forms must stay open with a toast; the address is reused because none
        // of them should reach the server.
        assertEquals("Моля, въведете имейл.", toastOf(register("", "pass1234", "pass1234", true)));
        assertEquals("Повторената парола не съвпада!", toastOf(register(email, "pass1234", "pass4321", true)));
        assertEquals("Необходимо е да сте съгласни с условията за ползване, за да се регистрирате.",
                toastOf(register(email, "pass1234", "pass1234", false)));
        // The absence of any register command for this user in the log shows that all three
        // refusals happened on the device.
        assertFalse(sent("cmd=register", email));

        // The demo account already exists on the backend, so the server refuses this registration
        // and the app answers with a dialog rather than a toast.
        RegisterActivity taken = register(Host.DEMO_EMAIL, "pass1234", "pass1234", true);
        assertFalse(taken.isFinishing());
        assertEquals("Проблем с регистрацията", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.header)).getText().toString());
    }

    @Test
    public void termsLinkOpensTerms() {
        Activity register = open();
        register.findViewById(R.id.terms).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    /** Whether the stand-in saw the command for the e-mail. */
    private static boolean sent(String command, String email) {
        String user = email.substring(0, email.indexOf('@'));
        return backend.Backend.log().stream().anyMatch(line -> line.contains(command) && line.contains(user));
    }

    private static String toastOf(RegisterActivity register) {
        // A refused form must leave the activity open; the toast read here is the latest one, and
        // Host.send reset the toasts before the click.
        assertFalse(register.isFinishing());
        return ShadowToast.getTextOfLatestToast();
    }
}

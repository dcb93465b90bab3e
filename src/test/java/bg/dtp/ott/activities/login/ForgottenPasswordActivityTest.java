/*
 * Registers a fresh account on backend.Backend, then sends ForgottenPasswordActivity's form twice.
 * A known address must bring up the headed dialog and leave a mail in the backend's log; an
 * unknown one must get the error toast.
 */
package bg.dtp.ott.activities.login;

import android.widget.EditText;
import android.widget.TextView;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A new password by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ForgottenPasswordActivityTest {

    @Test
    public void knownEmailGetsMailUnknownIsRefused() throws IOException {
        String email = Host.register();

        ForgottenPasswordActivity forgotten = Robolectric.buildActivity(ForgottenPasswordActivity.class).setup().get();
        EditText field = forgotten.findViewById(R.id.email);
        field.setText(email);
        // Resetting before the click ensures the dialog found below comes from this send and not
        // an earlier one.
        ShadowDialog.reset();
        forgotten.findViewById(R.id.button).performClick();
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.header) != null));
        assertEquals("Ще получите мейл с новата парола.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.body)).getText().toString());
        // The backend's log records a sent mail as a line that starts with MAIL to and the
        // address.
        assertTrue(backend.Backend.log().stream().anyMatch(line -> line.startsWith("MAIL to " + email)));

        // The nanoTime suffix gives an address that no account has.
        field.setText("nobody" + System.nanoTime() + "@example.com");
        ShadowToast.reset();
        forgotten.findViewById(R.id.button).performClick();
        assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() > 0));
        assertEquals("Възникна грешка!", ShadowToast.getTextOfLatestToast());
    }
}

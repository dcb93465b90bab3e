package bg.dtp.ott;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches MainActivity under Robolectric against the backend
 * stand-in, follows the screens it opens, optionally logs in with -Demail= and -Dpassword=, then
 * saves target/screen.png and prints the activity shown and its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity shown = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity next = Host.reach(shown, LoginActivity.class);
        if (next != null) {
            shown = next;
        }
        String email = System.getProperty("email", "");
        if (shown instanceof LoginActivity && !email.isEmpty()) {
            ((EditText) shown.findViewById(R.id.email)).setText(email);
            ((EditText) shown.findViewById(R.id.password)).setText(System.getProperty("password", ""));
            shown.findViewById(R.id.button).performClick();
            Activity home = Host.reach(shown, bg.dtp.ott.activities.profile.HomeActivity.class);
            if (home != null) {
                shown = home;
            }
        }
        // lets the screen's own loads (images, lists) finish
        Host.idleUntil(() -> false, 3000);
        View screen = shown.getWindow().getDecorView();
        Host.screenshot(screen, "target/screen.png");
        System.out.println("Shown: " + shown.getClass().getSimpleName());
        for (String text : Host.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}

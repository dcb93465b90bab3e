package bg.dtp.ott;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.models.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the Android host does for the app under Robolectric: starts the backend stand-in, runs the
 * main looper while the app's AsyncTasks finish on their threads, and opens the activities that
 * the app starts, as the system would.
 */
public class Host {

    public static final String DEMO_EMAIL = "demo@example.com";
    /** md5 of the demo account's password, demo1234 */
    public static final String DEMO_PASSWORD_MD5 = "6e9bece1914809fb8493146417e722f6";

    static {
        backend.Backend.start();
    }

    /**
     * A returning user: stores the demo account as LoginActivity does, opens MainActivity and
     * follows it to HomeActivity (null if it is not reached).
     */
    public static HomeActivity home() {
        return home(DEMO_EMAIL);
    }

    /** The same for another account with the demo password, e.g. one from register(). */
    public static HomeActivity home(String email) {
        storeAccount(email, DEMO_PASSWORD_MD5);
        HomeActivity home = reach(Robolectric.buildActivity(MainActivity.class).setup().get(), HomeActivity.class);
        // lays the tabs out, up to the TV tab's list
        idleUntil(() -> home == null || home.findViewById(R.id.listView_tv_list) != null);
        return home;
    }

    /** Stores an account as LoginActivity does, for MainActivity's next start. */
    public static void storeAccount(String email, String passwordMd5) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(Constants.PREF_EMAIL, email)
                .putString(Constants.PREF_PASSWORD, passwordMd5)
                .putString(Constants.PREF_TOKEN, "").apply();
        // The splash's fade animation restarts itself for ever; Robolectric's own animation runner
        // (each frame advances the clock) would never let an idle end, so view animations run as
        // on a device, as drawing goes. (A paused Choreographer would do too, but its one vsync is
        // shared by all Choreographers: ExoPlayer's frame-release thread then takes the main one's.)
        ShadowView.setUseRealViewAnimations(true);
    }

    /** Registers a fresh account (password demo1234, no subscription) on the stand-in; returns its e-mail. */
    public static String register() throws IOException {
        String email = "user" + System.nanoTime() + "@example.com";
        new URL("https://api.example/?token=&cmd=register&net=mobile&user=" + email + "&PASSWORD=" + DEMO_PASSWORD_MD5).openStream().close();
        return email;
    }

    /**
     * Opens the tab at the position of HomeActivity's pager and returns its fragment's view. The
     * pager jumps there: a smooth scroll would not end here, as no frames are drawn, and would
     * keep the tabs it passes.
     */
    public static View tab(HomeActivity home, int position, Class<? extends Fragment> type) {
        home.mViewPager.setCurrentItem(position, false);
        Fragment[] tab = {null};
        assertTrue(idleUntil(() -> (tab[0] = home.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).findFirst().orElse(null)) != null && tab[0].getView() != null));
        return tab[0].getView();
    }

    /** The list's row at the position once the list has laid it out. */
    public static View row(ListView list, int position) {
        idleUntil(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    /** Whether the stand-in logs a request containing the text after the mark, within 20 s. */
    public static boolean logged(int mark, String text) {
        return logged(mark, text, 20000);
    }

    /** Whether the stand-in logs a request containing the text after the mark, within the time. */
    public static boolean logged(int mark, String text, long millis) {
        return idleUntil(() -> {
            List<String> log = backend.Backend.log();
            return log.subList(mark, log.size()).stream().anyMatch(line -> line.contains(text));
        }, millis);
    }

    /**
     * Taps the form's send button (R.id.button) and runs the main looper until the activity
     * finishes or answers with a toast or a dialog with a header.
     */
    public static void send(Activity form) {
        ShadowDialog.reset();
        ShadowToast.reset();
        form.findViewById(R.id.button).performClick();
        idleUntil(() -> form.isFinishing() || ShadowToast.shownToastCount() > 0
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.header) != null);
    }

    /** Runs the main looper until the condition holds or 20 s pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 20000);
    }

    /**
     * Runs the main looper, its clock going along with the real one, until the condition holds or
     * the time passes; returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Opens the activity that the given one started last, or null when it started none. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Follows started activities from the given one until one of the given type is shown. */
    public static <T extends Activity> T reach(Activity from, Class<T> type) {
        Activity[] current = {from};
        idleUntil(() -> {
            if (type.isInstance(current[0])) {
                return true;
            }
            Activity next = follow(current[0]);
            if (next != null) {
                current[0] = next;
            }
            return type.isInstance(current[0]);
        });
        return type.isInstance(current[0]) ? type.cast(current[0]) : null;
    }

    /**
     * The texts of the shown TextViews (buttons and fields included) under the view, leaving out
     * those off screen, such as the home screen's other tabs.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Draws the view into a PNG file. */
    public static void screenshot(View view, String file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

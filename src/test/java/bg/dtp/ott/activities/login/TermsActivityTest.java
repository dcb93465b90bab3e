/*
 * Checks that the terms text loaded from the server shows in a TextView both on the standalone
 * terms screen and on the home screen's fifth tab, with one polling check shared by both tests.
 */
package bg.dtp.ott.activities.login;

import android.app.Activity;
import android.widget.TextView;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The server's terms shown as text: on their own screen and in the home Terms tab. */
@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    /**
     * Polls through Host.idleUntil until the terms view exists and its text both starts with the
     * expected heading and contains the device-limit phrase. The view is looked up again on each
     * poll, so a view inflated after the first check is still found.
     */
    private static boolean showsTerms(Activity activity) {
        return Host.idleUntil(() -> {
            TextView text = activity.findViewById(R.id.textView_terms);
            return text != null && text.getText().toString().startsWith("Общи условия за ползване")
                    && text.getText().toString().contains("до четири устройства");
        });
    }

    @Test
    public void termsScreenShowsServerText() {
        assertTrue(showsTerms(Robolectric.buildActivity(TermsActivity.class).setup().get()));
    }

    @Test
    public void termsTabShowsServerText() {
        HomeActivity home = Host.home();
        // Index 4 selects the fifth and last pager page, the one holding the terms.
        home.mViewPager.setCurrentItem(4);
        assertTrue(showsTerms(home));
    }
}

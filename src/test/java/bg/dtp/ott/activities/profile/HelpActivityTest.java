/*
 * Opens help from the home top bar and checks that its pager holds a single page, whose image was
 * created from the help_4 drawable. Then checks that the back button finishes the activity.
 */
package bg.dtp.ott.activities.profile;

import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help page, opened from the home screen's top bar. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpButtonShowsHelpImageAndBackCloses() {
        HomeActivity home = Host.home();
        home.findViewById(R.id.button_help).performClick();
        // The activity that Host.follow returns for home is cast to HelpActivity, so the click
        // must have started that screen.
        HelpActivity help = (HelpActivity) Host.follow(home);

        ViewPager pager = help.findViewById(R.id.viewPager);
        assertEquals(1, pager.getAdapter().getCount());
        ImageView image = pager.getChildAt(0).findViewById(R.id.imgDisplay);
        assertEquals(R.drawable.help_4, shadowOf(image.getDrawable()).getCreatedFromResId());

        help.findViewById(R.id.button_back).performClick();
        assertTrue(help.isFinishing());
    }
}

package bg.dtp.ott.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Favourites: the list's star and the Favourites tab, on a fresh account of the backend
 * stand-in, checked by opening the app again.
 */
@RunWith(RobolectricTestRunner.class)
public class TvFavoritesFragmentTest {

    /**
     * The star adds a channel and removes it again on the server; the Favourites tab lists the
     * favourites and its star removes one.
     */
    @Test
    public void starsAndFavouritesTab() throws Exception {
        String email = Host.register();
        HomeActivity home = Host.home(email);
        // without the server the star stays as it was
        String offline = home.getString(R.string.no_internet);
        backend.Backend.stop();
        try {
            star(home, 0).performClick();
            assertTrue(Host.idleUntil(() -> offline.equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            backend.Backend.start();
        }
        assertStars(home, R.drawable.star_empty, R.drawable.star_empty);
        star(home, 0).performClick();
        star(home, 1).performClick();
        assertStars(home, R.drawable.star_full, R.drawable.star_full);

        home = Host.home(email);
        assertStars(home, R.drawable.star_full, R.drawable.star_full);
        String title = ((TextView) Host.row(home.findViewById(R.id.listView_tv_list), 0).findViewById(R.id.description)).getText().toString();
        star(home, 1).performClick();
        assertStars(home, R.drawable.star_full, R.drawable.star_empty);

        home.findViewById(R.id.button_favorites).performClick();
        HomeActivity shown = home;
        assertTrue(Host.idleUntil(() -> shown.findViewById(R.id.listView_tv_favorites) != null
                && ((RecyclerView) shown.findViewById(R.id.listView_tv_favorites)).getChildCount() == 1));
        RecyclerView favorites = home.findViewById(R.id.listView_tv_favorites);
        assertEquals(title, ((TextView) favorites.getChildAt(0).findViewById(R.id.description)).getText().toString());
        favorites.getChildAt(0).findViewById(R.id.imageView_star).performClick();
        View empty = home.findViewById(R.id.textView_no_favorites);
        assertTrue(Host.idleUntil(() -> empty.isShown() && favorites.getChildCount() == 0));

        home = Host.home(email);
        assertStars(home, R.drawable.star_empty, R.drawable.star_empty);
    }

    private static View star(HomeActivity home, int position) {
        return Host.row(home.findViewById(R.id.listView_tv_list), position).findViewById(R.id.imageView_star);
    }

    /** Waits until the first two rows' stars show the given drawables. */
    private static void assertStars(HomeActivity home, int first, int second) {
        Host.idleUntil(() -> star(home, 0).getTag().equals(first) && star(home, 1).getTag().equals(second));
        assertEquals(first, star(home, 0).getTag());
        assertEquals(second, star(home, 1).getTag());
    }
}

package bg.dtp.ott.fragments;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.models.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The TV tab's channel list and its parental lock, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TvListFragmentTest {

    private static final List<String> ALL = Arrays.asList("Новини 24", "Спорт 1", "Спорт 2", "Кино Плюс", "Градска ТВ");

    /** Clears the lock and closes the player left open (it is held in a static field). */
    @After
    public void unlockAndClose() {
        Util.unlockChannel(RuntimeEnvironment.getApplication(), 101);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /** The search button, shown on the list only, opens the search field, which filters the list. */
    @Test
    public void searchFiltersTheList() {
        HomeActivity home = Host.home();
        assertListed(home, ALL);
        home.searchButton.performClick();
        EditText search = home.findViewById(R.id.search);
        assertTrue(search.isShown());
        search.setText("спорт");
        assertListed(home, Arrays.asList("Спорт 1", "Спорт 2"));
        // a leading space is refused: the field is cleared and every channel is listed again
        search.setText(" ");
        assertEquals("", search.getText().toString());
        assertListed(home, ALL);
        home.searchButton.performClick();
        assertFalse(search.isShown());

        home.findViewById(R.id.button_favorites).performClick();
        assertFalse(home.searchButton.isShown());
        home.findViewById(R.id.button_list).performClick();
        assertTrue(home.searchButton.isShown());
    }

    /** The genre dialog lists "Всички" and the categories; a pick lists that genre only. */
    @Test
    public void genreDialogFiltersTheList() {
        HomeActivity home = Host.home();
        assertListed(home, ALL);
        ListView genres = genreDialog(home);
        assertEquals(Arrays.asList("Всички", "Новини", "Спорт", "Филми"), Host.texts(genres));
        genres.getChildAt(2).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertListed(home, Arrays.asList("Спорт 1", "Спорт 2"));
        genreDialog(home).getChildAt(0).performClick();
        assertListed(home, ALL);
    }

    /**
     * A long press with PIN 0000 locks a channel (a wrong PIN refuses); the locked channel asks
     * for the PIN before it plays, also after the app is opened again; a long press unlocks it.
     */
    @Test
    public void pinLocksAChannel() {
        HomeActivity home = Host.home();
        View row = Host.row(home.findViewById(R.id.listView_tv_list), 0);
        row.performLongClick();
        enterPin("1234");
        assertEquals("Грешен пин!", ShadowToast.getTextOfLatestToast());
        assertFalse(row.findViewById(R.id.imageView_lock).isShown());
        row.performLongClick();
        enterPin("0000");
        assertTrue(row.findViewById(R.id.imageView_lock).isShown());

        home = Host.home();
        row = Host.row(home.findViewById(R.id.listView_tv_list), 0);
        assertTrue(row.findViewById(R.id.imageView_lock).isShown());
        row.performClick();
        assertEquals("Моля, въведете пин за отключване на канала!", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.header)).getText().toString());
        enterPin("1");
        assertNull(player());
        row.performClick();
        enterPin("0000");
        Dialog player = player();
        assertTrue(player != null && player.isShowing());
        player.dismiss();

        row.performLongClick();
        enterPin("0000");
        assertFalse(row.findViewById(R.id.imageView_lock).isShown());
        assertFalse(Util.isLocked(home, 101));
    }

    /** Waits until the list shows the channels of the given names. */
    private static void assertListed(HomeActivity home, List<String> names) {
        Host.idleUntil(() -> names(home).equals(names));
        assertEquals(names, names(home));
    }

    private static List<String> names(HomeActivity home) {
        List<String> names = new ArrayList<>();
        ListView list = home.findViewById(R.id.listView_tv_list);
        for (int i = 0; list != null && i < list.getCount(); i++) {
            names.add(((EPGChannel) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Opens the genre dialog and returns its laid out list. */
    private static ListView genreDialog(HomeActivity home) {
        home.findViewById(R.id.button_filter).performClick();
        ListView genres = ShadowDialog.getLatestDialog().findViewById(R.id.genres);
        Host.idleUntil(() -> genres.getChildCount() > 3);
        return genres;
    }

    /** Types the PIN into the PIN dialog showing and confirms. */
    private static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText(pin);
        dialog.findViewById(R.id.ok).performClick();
    }

    /** The player dialog showing, or null. */
    private static Dialog player() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.exoplayer) != null) {
                return dialog;
            }
        }
        return null;
    }
}

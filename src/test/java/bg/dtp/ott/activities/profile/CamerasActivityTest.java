package bg.dtp.ott.activities.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;

import com.github.niqdev.mjpeg.MjpegView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cameras screen (job 18), picked from the home screen's camera list, against the backend
 * stand-in's MJPEG streams.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest {

    @Test
    public void thirdCameraInTheListShowsAFrameOfCameraOne() throws Exception {
        HomeActivity home = Host.home();
        home.findViewById(R.id.button_cameras).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(19, list.getAdapter().getCount());
        assertEquals("Камера 1", list.getAdapter().getItem(0));
        assertEquals("Камера 19", list.getAdapter().getItem(18));
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<CamerasActivity> controller = Robolectric.buildActivity(CamerasActivity.class, intent).setup();
        CamerasActivity cameras = controller.get();
        MjpegView view = cameras.findViewById(R.id.mjpegViewCustomAppearance);
        Field frame = MjpegView.class.getDeclaredField("frame");
        frame.setAccessible(true);
        assertTrue(Host.idleUntil(() -> {
            try {
                return frame.get(view) != null;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }));
        assertEquals(View.GONE, cameras.findViewById(R.id.layoutProgressWrapper).getVisibility());
        assertTrue(((Bitmap) frame.get(view)).getWidth() > 0);
        assertTrue(backend.Backend.log().stream().anyMatch(line -> line.startsWith("GET media.example/cam1/ ")));
        controller.pause().stop().destroy();
    }
}

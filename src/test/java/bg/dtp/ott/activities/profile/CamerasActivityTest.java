package bg.dtp.ott.activities.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;

import com.github.niqdev.mjpeg.MjpegView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The cameras screen (job 18) against the backend stand-in's MJPEG streams.
 */
@RunWith(RobolectricTestRunner.class)
public class CamerasActivityTest {

    @Test
    public void linkTwoShowsAFrameOfCameraOne() throws Exception {
        backend.Backend.start();
        ActivityController<CamerasActivity> controller = Robolectric.buildActivity(CamerasActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CamerasActivity.class).putExtra("link", 2)).setup();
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

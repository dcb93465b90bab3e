/*
 * Tests the camera screen from start to finish. It opens the camera list dialog from the home
 * screen, picks an entry, builds CamerasActivity from the intent that pick started, and waits
 * until MjpegView's private frame field holds a decoded bitmap and the backend log shows a request
 * for cam1. It then pauses and resumes the screen: pausing clears the private reader, and resuming
 * requests the stream again. Last, it queues IO work on a TestScheduler and presses back before
 * the stream opens, then checks that no toast follows.
 */
package bg.dtp.ott.activities.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import bg.dtp.ott.Host;
import bg.dtp.ott.R;

import com.github.niqdev.mjpeg.MjpegView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cameras screen, picked from the home screen's camera list, against the backend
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
        // Position 2 is the third entry, yet the request checked below is for cam1.
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<CamerasActivity> controller = Robolectric.buildActivity(CamerasActivity.class, intent).setup();
        CamerasActivity cameras = controller.get();
        MjpegView view = cameras.findViewById(R.id.mjpegViewCustomAppearance);
        // frame and reader are private fields of MjpegView, so they are read by reflection, and
        // these names must match the library's own.
        Field frame = MjpegView.class.getDeclaredField("frame");
        frame.setAccessible(true);
        // Polls until the view has decoded a first frame; a null frame means no image has arrived
        // yet.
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

        // away from the screen the stream stops; back on it, it opens again
        Field reader = MjpegView.class.getDeclaredField("reader");
        reader.setAccessible(true);
        controller.pause();
        assertNull(reader.get(view));
        // mark saves the log length so Host.logged looks only at requests made after the resume,
        // not at the first opening.
        int mark = backend.Backend.log().size();
        controller.resume();
        assertTrue(Host.logged(mark, "GET media.example/cam1/ "));
        // Tears the first screen fully down before the second part builds another one from the
        // same intent.
        controller.pause().stop().destroy();

        // back pressed before the stream opens (its opening held back until then): the screen
        // closes, and the stream opening later is dropped with no error shown
        TestScheduler io = new TestScheduler();
        // Every Schedulers.io() task now waits on the TestScheduler until triggerActions, so the
        // stream cannot open before back is pressed; reset in finally restores the default
        // schedulers for later tests.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            CamerasActivity closed = Robolectric.buildActivity(CamerasActivity.class, intent).setup().get();
            closed.onBackPressed();
            // The count taken before the queued work runs lets the last assertion show that the
            // late opening added no toast.
            int toasts = ShadowToast.shownToastCount();
            io.triggerActions();
            Host.idleUntil(() -> true);
            assertTrue(closed.isFinishing());
            assertEquals(toasts, ShadowToast.shownToastCount());
        } finally {
            RxJavaPlugins.reset();
        }
    }
}

/*
 * Shows a live MJPEG camera feed chosen by index from a fixed URL table. onCreate reads the index
 * from the intent. onResume calls loadIpCam, which shows a progress panel and opens the stream
 * asynchronously; the success callback hands the input stream to the bound MjpegView and hides the
 * panel. The view field also serves as a flag: once onBackPressed has nulled it, a late stream is
 * closed and onPause skips its stop.
 */
package bg.dtp.ott.activities.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.niqdev.mjpeg.DisplayMode;
import com.github.niqdev.mjpeg.Mjpeg;
import com.github.niqdev.mjpeg.MjpegView;

/**
 * Plays one MJPEG camera stream picked by the "link" intent extra. The stream is reopened each
 * time the activity resumes and stopped when it pauses.
 */
public class CamerasActivity extends AppCompatActivity {

    /**
     * Indexed by itemPosition. Its 19 entries allow indices 0 to 18, and any other index throws
     * ArrayIndexOutOfBoundsException when loadIpCam reads the array.
     */
    private final String[] links = {
            "https://media.example/cam16/",
            "https://media.example/cam4/",
            "https://media.example/cam1/",
            "https://media.example/cam2/",
            "https://media.example/cam3/",
            "https://media.example/cam6/",
            "https://media.example/cam7/",
            "https://media.example/cam8/",
            "https://media.example/cam9/",
            "https://media.example/cam10/",
            "https://media.example/cam11/",
            "https://media.example/cam12/",
            "https://media.example/cam13/",
            "https://media.example/cam17/",
            "https://media.example/cam15/",
            "https://media.example/cam14",
            "https://media.example/cam16/",
            "https://media.example/cam19/",
            "https://media.example/cam20/",
    };

    @BindView(R.id.mjpegViewCustomAppearance) MjpegView mjpegView;
    @BindView(R.id.layoutProgressWrapper) LinearLayout progressWrapper;

    /**
     * The initializer is always overwritten in onCreate, before onResume first calls loadIpCam. A
     * missing "link" extra gives 0, the first URL.
     */
    private int itemPosition = 1;

    @Override
    public void onBackPressed() {
        // Stops the stream before the field is cleared, because onPause, which runs during
        // finishing, skips the stop once the field is null.
        mjpegView.stopPlayback();
        // After this, nothing may touch mjpegView. The activity is finishing, and a stream that
        // opens later is not shown.
        mjpegView = null;

        finish();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras);

        ButterKnife.bind(this);

        itemPosition = getIntent().getIntExtra("link", 0);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void loadIpCam() {

        // Stays visible if opening fails, since only the success path hides it.
        progressWrapper.setVisibility(View.VISIBLE);

        // The second argument is passed to the library as the open timeout. Failures reach the
        // error callback, which only shows a toast.
        Mjpeg.newInstance()
                .open(links[itemPosition], 10)
                .subscribe(
                        inputStream -> {
                            // Closing here releases the connection of a stream that arrives after
                            // onBackPressed, instead of leaving it open with no view to read it.
                            if (mjpegView == null) {
                                inputStream.close();
                                return;
                            }
                            progressWrapper.setVisibility(View.GONE);
                            mjpegView.setFpsOverlayBackgroundColor(Color.DKGRAY);
                            mjpegView.setFpsOverlayTextColor(Color.WHITE);
                            mjpegView.setSource(inputStream);
                            mjpegView.setDisplayMode(DisplayMode.BEST_FIT);
                            mjpegView.showFps(true);
                        },
                        throwable -> Toast.makeText(this, "Error", Toast.LENGTH_LONG).show()
                );
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadIpCam();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // null once back was pressed, which has stopped it already
        if (mjpegView != null) mjpegView.stopPlayback();
    }

    /***** Auto Hide ******/
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private View mContentView;

    /**
     * Returns false, so it never consumes a touch, and events go on to the view's normal handling.
     */
    private final View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return false;
        }
    };
}

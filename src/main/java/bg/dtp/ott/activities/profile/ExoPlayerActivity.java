/*
 * Plays an HLS stream full screen from the "movieLink" intent URL. onCreate checks connectivity
 * and stops any radio playback. It then builds a SimpleExoPlayer with an adaptive track selector,
 * attaches it to the layout's PlayerView and starts it. Leaving the screen finishes the activity,
 * and onDestroy releases the player.
 */
package bg.dtp.ott.activities.profile;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.adapters.RadioAdapter;
import bg.dtp.ott.fragments.RadioFragment;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

/**
 * Activity that plays a media stream from a URL.
 */
public class ExoPlayerActivity extends AppCompatActivity {

    /**
     * Stays null when onCreate returns early for no network or no link, which is why onDestroy
     * checks it.
     */
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs before any layout is set, so with no network the activity finishes with only a
        // toast.
        if (!isConnected()) {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Must come before setContentView, as window features cannot be requested once content is
        // added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exo_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Before the video starts, a playing radio stream is stopped, notification id 1 is
        // cancelled and RadioAdapter.oldPosition is reset to 0.
        if(RadioFragment.player != null && RadioFragment.player.isPlaying() ){
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            RadioFragment.stopPlaying();
            RadioAdapter.oldPosition = 0;
        }

        String mLink = getIntent().getStringExtra("movieLink");
        // A null or empty link ends the screen with a toast before any player is built.
        if(mLink == null || mLink.equals("")){
            Toast.makeText(this, "Нямате активен абонамент", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Default selection parameters. The adaptive factory lets the selector switch between the
        // stream's variant tracks as bandwidth changes.
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(/* context= */ this).build();
        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();

        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this, trackSelectionFactory);

        trackSelector.setParameters(trackSelectorParameters);
        player = new SimpleExoPlayer.Builder(this, renderersFactory)
                .setTrackSelector(trackSelector)
                .build();

        Log.e("STREAM URL", mLink);

        // Requests carry a user agent made from a fixed prefix plus MainActivity.DEVICE_UUID, so
        // each stream request names the device.
        DefaultDataSourceFactory factory = new DefaultDataSourceFactory(
                this, Util.getUserAgent(getApplicationContext(), "PocketTV/Net1/Live/" + MainActivity.DEVICE_UUID));

        // Bind the player to the view.
        PlayerView playerView = findViewById(R.id.exoplayer);
        playerView.setPlayer(player);
        // Keeps the screen from sleeping while this view is shown.
        playerView.setKeepScreenOn(true);

        if (mLink != null) {
            //Prepare the player with the source.

            HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(factory).createMediaSource(Uri.parse(mLink));

            // Each callback has an empty body, so playback errors and state changes produce no
            // feedback on screen.
            player.addListener(new Player.EventListener() {
                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {

                }

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {

                }
            });
            player.prepare(hlsMediaSource);
            playerView.requestFocus();
            // Playback starts on its own as soon as enough of the prepared source is buffered.
            player.setPlayWhenReady(true);
        }else{
            Toast.makeText(this, "Възникна грешка!", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the activity, so there is no resume path, and the player is released in
        // onDestroy.
        finish();
    }

    private boolean isConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }

}

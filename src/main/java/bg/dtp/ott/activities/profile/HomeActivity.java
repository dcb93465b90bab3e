/*
 * Builds the home screen and the shared live player. onCreate locks the orientation when needed
 * and fills the static image loader, image options and analytics fields. It wires the search word,
 * help and cameras buttons, then fills the pager. getExoPlayerDialog reads those static fields, so
 * onCreate must run before it. It stops the radio, replaces any dialog kept in playerDialog,
 * streams an HLS link and releases the player when the dialog is dismissed; onPause dismisses it.
 * HomePagerAdapter maps positions to tab fragments, and SwipeableViewPager lets TvFragment turn
 * paging off.
 */
package bg.dtp.ott.activities.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import at.blogc.android.views.ExpandableTextView;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.adapters.ExoPlayerListAdapter;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.fragments.PhoneFragment;
import bg.dtp.ott.fragments.ProfileFragment;
import bg.dtp.ott.fragments.RadioFragment;
import bg.dtp.ott.fragments.TermsFragment;
import bg.dtp.ott.fragments.TvFragment;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Date;

/**
 * Home screen: the TV, Radio, Phone, Profile and Terms tabs in a ViewPager under a top bar with
 * the help, cameras and search buttons. Also holds the shared image loader, analytics and the
 * live player dialog.
 */
public class HomeActivity extends AppCompatActivity {

    // The tabs; TvFragment turns swiping off on the guide
    public SwipeableViewPager mViewPager;

    // Search button, wired by TvListFragment
    public ImageView searchButton;

    /**
     * Static so adapters such as RadioAdapter can reach the loader and options without an activity
     * reference; they stay null until onCreate has run.
     */
    public static ImageLoader imageLoader;
    public static DisplayImageOptions imageOptions;
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * The live player dialog that is showing, so a new channel replaces it.
     */
    private static Dialog playerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The same portrait_only flag is read again when the player dialog closes, so the lock set
        // here comes back after the dialog frees the orientation.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // The options built above become the loader's defaults, so calls that pass imageOptions
        // and calls that don't cache images the same way, in memory and on disk.
        imageLoader.init(new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(imageOptions).build());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Found before the tabs are set up, since TvListFragment uses it in onCreateView
        searchButton = findViewById(R.id.imageView_search);
        // The button's word is shown and hidden with it (TvFragment hides it on the other lists)
        final View searchText = findViewById(R.id.textView_search);
        // Runs after every layout pass, so whoever changes searchButton's visibility needs no
        // extra call: the word copies it on the next layout.
        searchButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                searchText.setVisibility(searchButton.getVisibility());
            }
        });

        findViewById(R.id.button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, HelpActivity.class));
            }
        });
        findViewById(R.id.button_cameras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the order of CamerasActivity's links, which the picked position indexes
                String[] cameras = new String[19];
                // Labels run from "Камера 1" to "Камера 19", while the index passed on is 0-based,
                // so picking "Камера 1" sends link 0.
                for (int i = 0; i < cameras.length; i++)
                    cameras[i] = "Камера " + (i + 1);
                new AlertDialog.Builder(HomeActivity.this).setTitle("Камери").setItems(cameras, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(HomeActivity.this, CamerasActivity.class).putExtra("link", which));
                    }
                }).show();
            }
        });

        mViewPager = findViewById(R.id.viewPager_home);
        // All five tabs are kept: RadioFragment's static player and its background notification
        // are written for a tab that stays
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen closes the live player; its dismiss listener releases the player.
        if (playerDialog != null && playerDialog.isShowing())
            playerDialog.dismiss();
    }

    /**
     * Opens a fullscreen HLS player for a live link, with today's channels listed beside it. A
     * player already showing is closed first, so a channel picked in its list replaces it.
     */
    public static void getExoPlayerDialog(String link, int position, final Context context, String title, String thumb, final Resources resources) {

        // Stops the radio first, so two streams never play at once.
        if (RadioFragment.player != null && RadioFragment.player.isPlaying())
            RadioFragment.stopPlaying();

        // Dismissing runs the old dialog's dismiss listener, which releases its player and may
        // lock portrait again; the new dialog's show listener below then frees the orientation
        // once more.
        if (playerDialog != null && playerDialog.isShowing())
            playerDialog.dismiss();

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Kept before show so onPause and the next call can find the dialog that is showing.
        playerDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exoplayer_dialog_layout);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        dialog.show();

        // The adaptive factory lets the track selector switch between the stream's variants as the
        // measured bandwidth changes.
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, new AdaptiveTrackSelection.Factory());
        final SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setTrackSelector(trackSelector).build();
        PlayerView playerView = dialog.findViewById(R.id.exoplayer);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);

        // The server sees the device UUID from MainActivity inside the user agent of every segment
        // and playlist request.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, com.google.android.exoplayer2.util.Util.getUserAgent(context, "PocketTV/Net1/Live/" + MainActivity.DEVICE_UUID));
        HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(link));

        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // With no active network the alert shows the no-internet string; any other
                // playback failure gets the generic retry message.
                if (!isConnected(context)){
                    builder.setTitle("Проблем с интернет!");
                    builder.setMessage(context.getString(R.string.no_internet));
                }else{
                    builder.setTitle("Грешка!");
                    builder.setMessage("Възникна грешка.\nМоля, опитайте отново.");
                }

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Closing the player dialog as well runs its dismiss listener, so a failed
                        // stream's player is released.
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // Playback starts as soon as enough is buffered, because play-when-ready is set right
        // after prepare.
        player.prepare(hlsMediaSource);
        playerView.requestFocus();
        player.setPlayWhenReady(true);

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // One "Live" analytics event per opened channel, keyed by its title.
        mFirebaseAnalytics.logEvent("Live", bundle);

        final LinearLayout header = dialog.findViewById(R.id.header);

        ImageView channelImage = dialog.findViewById(R.id.imageView_logo);
        imageLoader.displayImage(thumb, channelImage, imageOptions);

        final ExpandableTextView eventTitle = dialog.findViewById(R.id.textView_event_title);
        eventTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventTitle.isExpanded()) {
                    eventTitle.collapse();
                } else {
                    eventTitle.expand();
                }
            }
        });
        eventTitle.setText(title);

        // Today's channels; a tap on a row plays that channel in place of this one
        ListView listView = dialog.findViewById(R.id.listView_channels);
        // The list follows the key order of MainActivity.epgDataToday. The position argument must
        // index this same order for setSelection to land on the playing channel.
        ArrayList<EPGChannel> channels = new ArrayList<>(MainActivity.epgDataToday.keySet());
        listView.setAdapter(new ExoPlayerListAdapter(context, R.layout.exoplayer_list_item_layout, channels, new Date()));
        listView.setSelection(position);

        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                // The header with the channel list is shown and hidden together with the
                // playback controls.
                if (visibility == View.GONE)
                    header.setVisibility(View.GONE);
                else
                    header.setVisibility(View.VISIBLE);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                // Release frees the decoders and network connections. Orientation is locked again
                // only when portrait_only holds; otherwise it stays UNSPECIFIED.
                player.release();
                if (resources.getBoolean(R.bool.portrait_only))
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means there is no connection at all; otherwise the network must
        // also report itself connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The five home tabs, titled for the PagerTabStrip.
     */
    private static class HomePagerAdapter extends FragmentPagerAdapter {

        /**
         * getCount reads this array, and getItem's default branch catches position 4, so a new tab
         * needs both a title here and a case below.
         */
        private static final String[] TITLES = {"ТВ", "Радио", "Телефон", "Профил", "Условия"};

        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TvFragment();
                case 1:
                    return new RadioFragment();
                case 2:
                    return new PhoneFragment();
                case 3:
                    return new ProfileFragment();
                default:
                    return new TermsFragment();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Indexes TITLES directly, so position must be below getCount.
            return TITLES[position];
        }
    }

    /**
     * ViewPager whose swiping between tabs can be turned off.
     */
    public static class SwipeableViewPager extends ViewPager {

        /**
         * Starts true, so the pager pages normally until setSwipeable(false) is called.
         */
        private boolean swipeable = true;

        public SwipeableViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setSwipeable(boolean swipeable) {
            this.swipeable = swipeable;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // With swiping off, super is never called because of the short circuit. The pager then
            // neither takes a gesture from its children nor tracks it, while touches still reach
            // the children.
            return swipeable && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false also leaves touches the children did not take unhandled, so a swipe
            // on empty space does not page either.
            return swipeable && super.onTouchEvent(event);
        }
    }
}

/*
 * Shows a three-day TV guide in a shared EPG view taken from MainActivity, and swaps yesterday,
 * today or tomorrow data in when a day tab is clicked. Channel and event clicks either start live
 * playback through HomeActivity's player dialog, ask for a PIN on locked channels, offer to add a
 * reminder, or build a timeshift HLS address and play it in this fragment's own fullscreen
 * ExoPlayer dialog. Adding a reminder runs AddReminder, and on a "success" result it runs
 * SetReminders. SetReminders reloads the reminder list, schedules an alarm for each entry not yet
 * saved in default SharedPreferences, and stores its intent under "Reminder:<id>". A Timer started
 * in onResume and cancelled in onPause redraws the guide every 30 seconds.
 */
package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import at.blogc.android.views.ExpandableTextView;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.EPG;
import bg.dtp.ott.epg.EPGClickListener;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.epg.misc.EPGDataImpl;
import bg.dtp.ott.models.Reminder;
import bg.dtp.ott.models.Util;
import bg.dtp.ott.services.AlarmReceiver;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the three day tabs; EPG clicks go through the anonymous
 * EPGClickListener set in onCreateView.
 */
public class TvProgramFragment extends Fragment implements View.OnClickListener {


    /**
     * One EPG view instance shared through MainActivity.epg, so its data and day tag outlive this
     * fragment's layout.
     */
    EPG epg;
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so onResume creates a fresh one each
     * time.
     */
    Timer timer;
    /**
     * Holds the most recent timeshift player dialog so onPause can dismiss it; dismissing it runs
     * the listener that releases the player.
     */
    Dialog dialog;
    /**
     * 1000 * 30 = 30000 ms between guide redraws.
     */
    public static final long REDRAW_INTERVAL = 1000 * 30;
    TextView yesterday, today, tomorrow;
    /**
     * Shared by both AsyncTasks: AddReminder shows it, and the completion or cancellation of
     * either task dismisses it if it is still showing.
     */
    ProgressDialog progressDialog;
    /**
     * Day-only format, used both for the date parameter sent to the server and to parse reminder
     * dates back after dots are turned into slashes.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    private SharedPreferences prefs;

    /**
     * Written by AddReminder's constructor and read later in SetReminders.onPostExecute, so one
     * scheduling pass uses the values of the last reminder added.
     */
    int channelImage, channelPosition;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_tv_program, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        yesterday = layout.findViewById(R.id.textView_yesterday);
        today = layout.findViewById(R.id.textView_today);
        tomorrow = layout.findViewById(R.id.textView_tomorrow);
        // Today starts highlighted to match the "TODAY" data set on the EPG below.
        selectDay(today);
        yesterday.setOnClickListener(this);
        today.setOnClickListener(this);
        tomorrow.setOnClickListener(this);

        epg = MainActivity.epg;
        LinearLayout linearLayout = layout.findViewById(R.id.linear);
        // A View can have only one parent, and the shared EPG may still sit in an earlier fragment
        // layout; addView would throw IllegalStateException without this detach.
        if (epg.getParent() != null)
            ((ViewGroup) epg.getParent()).removeView(epg);

        linearLayout.addView(epg);

        // The day tag passed here is what every click handler compares against through
        // epg.getDay().
        epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday), "TODAY");
        epg.setEPGClickListener(new EPGClickListener() {
            @Override
            public void onChannelClicked(int position, final EPGChannel channel) {
                final Resources resources = getActivity().getResources();
                // The current event is found by formatting now with MainActivity.keyFormatter; it
                // may be null when the channel has no entry for this time.
                EPGEvent currentEvent = channel.getCurrentEvent(MainActivity.keyFormatter.format(new Date()));

                // Checks run in a fixed order: connectivity first, then a null movie link (treated
                // as no subscription), then the channel lock, and only then playback.
                if (!isConnected()){
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();

                }else if (channel.getMovieLink() == null){
                    getOkDialog(null, "Нямате активен абонамент!");
                }else {
                    // The PIN dialog repeats the play step itself after a correct PIN, so the
                    // return keeps playback from starting before the PIN is checked.
                    if (channel.isLocked()) {
                        getLockChannelDialog(channel, channel.getCurrentEvent(MainActivity.keyFormatter.format(new Date())), "CHANNEL");
                        return;
                    }

                    // A fixed placeholder title is shown when there is no current event, so
                    // getFullTitle is never called on null.
                    if (currentEvent == null)
                        HomeActivity.getExoPlayerDialog(channel.getMovieLink(), position, getActivity(), "Няма програма!", channel.getThumb(), resources);
                    else
                        HomeActivity.getExoPlayerDialog(channel.getMovieLink(), position, getActivity(), channel.getCurrentEvent(MainActivity.keyFormatter.format(new Date())).getFullTitle(), channel.getThumb(), resources);
                }

            }

            @Override
            public void onEventClicked(EPGChannel channel, final int channelPosition, int eventPosition, EPGEvent epgEvent) {
                // Redraws first so the guide reflects the click before any dialog opens.
                epg.redraw();

                Resources resources = getActivity().getResources();
                // Any event on TOMORROW, or a TODAY event flagged as a reminder, offers a
                // reminder. Because TOMORROW always takes this branch, the later branches only
                // ever see TODAY or YESTERDAY.
                if ((epgEvent.isReminder() && epg.getDay().equals("TODAY")) || epg.getDay().equals("TOMORROW")){
                    Date date = new Date();
                    // Tomorrow's events get today's date plus one day (DateUtils.DAY_IN_MILLIS),
                    // since that date is sent to the server and used to time the alarm.
                    if (epg.getDay().equals("TOMORROW"))
                        date = new Date(date.getTime() + DateUtils.DAY_IN_MILLIS);

                    // The current time in milliseconds is passed as reminderId, and the dialog
                    // body reads as the start time followed by the event title.
                    getYesNoDialog(System.currentTimeMillis(), channel.getName(), channel.getImageID(), channel.getPosition(), epgEvent.getStartAsString() + " " + epgEvent.getTitle(), channel.getId(), date, epgEvent.getStartAsString(), epgEvent.getFullTitle());
                }else if (epgEvent.isCurrent() && epg.getDay().equals("TODAY")) {
                    if (!isConnected())
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();

                    else if (channel.getMovieLink() == null) {
                        getOkDialog(null, "Нямате активен абонамент!");

                    }else {
                        if (channel.isLocked()) {
                            getLockChannelDialog(channel, epgEvent, "EVENT");
                            return;
                        }

                        HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channelPosition, getActivity(), epgEvent.getFullTitle(), channel.getThumb(), resources);
                    }

                }else{

                    // Timeshift needs connectivity, a recorded program (hasCodProgram), a movie
                    // link and an unlocked channel, in that order, with each failure stopping at
                    // its own message.
                    if (!isConnected())
                        Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();

                    else if (!channel.hasCodProgram())
                        getOkDialog(null, "Няма запис!");

                    else if (channel.getMovieLink() == null) {
                        getOkDialog(null, "Нямате активен абонамент!");

                    }else {
                        if (channel.isLocked()) {
                            getLockChannelDialog(channel, epgEvent, "TIME_SHIFT");
                            return;
                        }

                        // Start and end are "HH:mm" strings, turned into seconds since midnight;
                        // seconds within the minute are not carried.
                        String[] startParts = epgEvent.getStartAsString().split("\\:");
                        String[] endParts = epgEvent.getEndAsString().split("\\:");
                        Integer startSecondOfDay = Integer.parseInt(startParts[0]) * 60 * 60 + Integer.parseInt(startParts[1]) * 60;
                        Integer endSecondOfDay = Integer.parseInt(endParts[0]) * 60 * 60 + Integer.parseInt(endParts[1]) * 60;

                        Integer duration = endSecondOfDay - startSecondOfDay;

                        // Handles events that cross midnight. For example, 23:30 to 00:45 gives
                        // start 84600 and end 2700, so duration = 2700 + 86400 - 84600 = 4500 s
                        // instead of a negative value.
                        if (endSecondOfDay < startSecondOfDay)
                            duration = endSecondOfDay + 86400 - startSecondOfDay;

                        // The URL uses the start as epoch seconds, not the clock string.
                        Long startSeconds = epgEvent.getStartTime() / 1000;
                        Long endSeconds = epgEvent.getEnd() / 1000;

                        // For YESTERDAY the start is moved back one full day (86400 s) before it
                        // goes into the URL.
                        if (!epg.getDay().equals("TODAY")) {
                            startSeconds = startSeconds - 86400;
                        }

                        Log.e("URL: ", channel.getMovieLink());
                        // Keeps everything before the first ".m3u8" and appends
                        // "-<startSeconds>-<duration>.m3u8". For example, ".../ch1.m3u8" with
                        // start 1700000000 and duration 4500 becomes
                        // ".../ch1-1700000000-4500.m3u8". A link without ".m3u8" is taken whole.
                        String[] movieLinkArr = channel.getMovieLink().split("\\.m3u8");
                        String timeshiftUrl = movieLinkArr[0].concat("-").concat(startSeconds.toString()).concat("-").concat(duration.toString()).concat(".m3u8");

                        // Timeshift plays in this fragment's dialog, not HomeActivity's live
                        // player.
                        getExoPlayerTimeShiftDialog(timeshiftUrl, getActivity(), epgEvent.getFullTitle(), channel.getThumb(), channel);

                    }
                }
            }

            @Override
            public void onEventLongClicked(EPGChannel epgChannel, int eventPosition, EPGEvent epgEvent) {
                // A long press shows the channel logo, name and full event title in a dialog that
                // closes itself after five seconds.
                final Dialog eventDetailsDialog = new Dialog(getActivity());
                eventDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                eventDetailsDialog.setContentView(R.layout.event_dialog);
                eventDetailsDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                eventDetailsDialog.getWindow().getAttributes().gravity = Gravity.CENTER;

                ImageView channelImage = eventDetailsDialog.findViewById(R.id.channel_image);
                TextView channelName = eventDetailsDialog.findViewById(R.id.channel);
                TextView epgEventFullTitle = eventDetailsDialog.findViewById(R.id.event);

                channelImage.setImageResource(epgChannel.getImageID());
                channelName.setText(epgChannel.getName());
                epgEventFullTitle.setText(epgEvent.getFullTitle());

                eventDetailsDialog.show();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The user may already have closed the dialog, so it is dismissed only if
                        // it is still showing.
                        if (eventDetailsDialog.isShowing())
                            eventDetailsDialog.dismiss();
                    }
                }, 5000);
            }
        });
        return layout;
    }

    /**
     * Asks for the parental PIN. clickedObject is "EVENT", "CHANNEL" or "TIME_SHIFT" and picks
     * which playback runs once the PIN matches.
     */
    private void getLockChannelDialog(EPGChannel channel, EPGEvent epgEvent, String clickedObject){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView header = dialog.findViewById(R.id.header);
        header.setText("Моля, въведете пин за отключване на канала!");

        Button button = dialog.findViewById(R.id.ok);
        final EditText pin = dialog.findViewById(R.id.pin);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the PIN is checked, so after a wrong PIN the user has
                // to click the channel or event again.
                dialog.dismiss();
                final Resources resources = getActivity().getResources();

                if (Util.isCorrectPin(getActivity(), pin.getText().toString())) {
                    if (clickedObject.equals("EVENT"))
                        HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), getActivity(), epgEvent.getFullTitle(), channel.getThumb(), resources);
                    else if (clickedObject.equals("CHANNEL")){
                        // Same null guard as in onChannelClicked; epgEvent here is the current
                        // event that onChannelClicked looked up.
                        if (epgEvent == null)
                            HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), getActivity(), "Няма програма!", channel.getThumb(), resources);
                        else
                            HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), getActivity(), channel.getCurrentEvent(MainActivity.keyFormatter.format(new Date())).getFullTitle(), channel.getThumb(), resources);

                    }else if (clickedObject.equals("TIME_SHIFT")){
                        // After a PIN the timeshift address is a portal command URL carrying the
                        // token and device fields, with data = codProgram, a keyFormatter date
                        // (today, or 24 hours back for other days), and the start and end clock
                        // strings, then ".m3u8".
                        getExoPlayerTimeShiftDialog(new StringBuilder().append("https://timeshift.iptv.example/?token=").append(LoginActivity.TOKEN).append("&device_uuid=").append(MainActivity.DEVICE_UUID).append("&device_name=").append(MainActivity.DEVICE_NAME).append("&cmd=timeshift&data=").append(channel.getCodProgram()).append("-").append(epg.getDay().equals("TODAY") ? MainActivity.keyFormatter.format(new Date()) : MainActivity.keyFormatter.format(new Date(new Date().getTime() - (1000 * 60 * 60 * 24)))).append("-").append(epgEvent.getStartAsString()).append("-").append(epgEvent.getEndAsString()).append(".m3u8").toString(), getActivity(), epgEvent.getFullTitle(), channel.getThumb(), channel);


                    }
                }else {
                    Toast.makeText(getActivity(), "Грешен пин!", Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }
    @Override
    public void onResume() {
        super.onResume();
        // First redraw runs at once (delay 0) and then every REDRAW_INTERVAL. TimerTask runs on
        // the timer's own thread, so the redraw is posted to the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // this will run in non-ui thread
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        epg.redraw();
                    }
                });
            }
        }, 0, REDRAW_INTERVAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the periodic redraw while the fragment is hidden and closes any open timeshift
        // player, whose dismiss listener releases it.
        timer.cancel();
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The message comes before the title. A null or empty message hides the body view, and every
     * call in this class passes null, so only the title shows.
     */
    public void getOkDialog(String message, String title){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView titleTextView = dialog.findViewById(R.id.header);
        TextView messageTextView = dialog.findViewById(R.id.body);
        if (message != null && !message.equals(""))
            messageTextView.setText(message);
        else
            messageTextView.setVisibility(View.GONE);

        titleTextView.setText(title);

        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Confirms adding a reminder and forwards all event details to AddReminder. The event id, the
     * date and the start time also go into the request URL.
     */
    public void getYesNoDialog(final long reminderId, final String channelName, final int channelImage, final int channelPosition, String message, final long id, final Date date, final String startTime, final String title) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.yes_no_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView header = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);

        header.setText("Добавяне в напомняния?");
        body.setText(message);

        Button yes = dialog.findViewById(R.id.yes);
        Button no = dialog.findViewById(R.id.no);

        dialog.show();
        // One listener serves both buttons: it always dismisses the dialog, and only "yes" starts
        // the request.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (v.getId() == R.id.yes) {
                    AddReminder addReminder = new AddReminder(reminderId, channelName, channelImage, channelPosition, title, date, startTime);
                    // Double quotes in the title are backslash-escaped, then the title is
                    // URL-encoded. The date is sent as "dd/MM/yyyy".
                    addReminder.execute(new String[]{"https://portal.iptv.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=remainders&for=tv" + "&id=" + id + "&date=" + dateFormatter.format(date) + "&time=" + startTime + "&title=" + Uri.encode(title.replace("\"", "\\\""))});
                }
            }
        };
        yes.setOnClickListener(onClickListener);
        no.setOnClickListener(onClickListener);
    }

    /**
     * Fetches the full reminder list from the URL in params[0] and, on the UI thread, schedules
     * alarms for entries that are still ahead and not yet stored in preferences.
     */
    private class SetReminders extends AsyncTask<Object, Void, ArrayList<Reminder>> {
        String response;
        ArrayList<Reminder> remindersList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Refreshes MainActivity's today, yesterday and tomorrow dates around the current
            // time, each 24 hours apart.
            MainActivity.dateToday = new Date();
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - (1000 * 60 * 60 * 24));
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + (1000 * 60 * 60 * 24));
        }

        /**
         * Maps a thumb URL to a bundled drawable name. For example, ".../abc-hd_thumb.png" becomes
         * "andr_tvlogo_abc-hd_thumb", then "andr_tvlogo_abc-hd", then "andr_tvlogo_abc_hd". A name
         * without a '.' is taken whole.
         */
        private int setImage(String reminderThumb) {
            String filename = reminderThumb.substring(reminderThumb.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
            String imageName = "andr_tvlogo_" + filename;

            if (imageName.contains("_thumb"))
                imageName = imageName.replace("_thumb", "");
            if (imageName.contains("-thumb"))
                imageName = imageName.replace("-thumb", "");
            // "_thumb" and "-thumb" are removed before a bare "thumb" so the separator goes with
            // it; "abc-thumb" becomes "abc", not "abc_".
            if (imageName.contains("thumb"))
                imageName = imageName.replace("thumb", "");
            if (imageName.contains("%20"))
                imageName = imageName.replace("%20", "");
            if (imageName.contains("-"))
                imageName = imageName.replace("-", "_");

            int imageID = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());
            if (imageID == 0)
                imageID = R.drawable.stop; //Logo not found
            return imageID;
        }

        @Override
        protected ArrayList<Reminder> doInBackground(Object... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url((String) params[0]).build();

            try {
                // The response must be a JSON object with an "items" array; anything else ends in
                // JSONException and cancellation.
                response = client.newCall(request).execute().body().string();
                JSONObject responseObject = new JSONObject(response);
                JSONArray items = responseObject.getJSONArray("items");

                remindersList = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject itemsJSON = items.getJSONObject(i);
                    String movie_link;
                    // movie_link is optional per item, and the Reminder gets null when it is
                    // absent.
                    if (itemsJSON.has("movie_link")) {
                        movie_link = itemsJSON.getString("movie_link");
                        remindersList.add(new Reminder(itemsJSON.getLong("id"), itemsJSON.getString("name"),
                                URLDecoder.decode(itemsJSON.getString("description"), "UTF-8"),
                                itemsJSON.getString("thumb"), setImage(itemsJSON.getString("thumb")),
                                itemsJSON.getString("time").substring(0, 10).replace("/", "."), movie_link));
                    } else {
                        remindersList.add(new Reminder(itemsJSON.getLong("id"), itemsJSON.getString("name"),
                                URLDecoder.decode(itemsJSON.getString("description"), "UTF-8"),
                                itemsJSON.getString("thumb"), setImage(itemsJSON.getString("thumb")),
                                itemsJSON.getString("time").substring(0, 10).replace("/", "."), null));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so a
                // list that is null or half-built is never looped over.
                cancel(true);
            } catch (SocketTimeoutException e) {
                // ConnectException and SocketTimeoutException are subclasses of IOException, so
                // they must be caught before the generic IOException clause.
                cancel(true);
            } catch (ConnectException e) {
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }
            return remindersList;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(ArrayList<Reminder> list) {
            super.onPostExecute(list);
            for (int i = 0;i< list.size(); i++){
                try {
                    Reminder reminder = list.get(i);
                    Date date = dateFormatter.parse(reminder.getTime().substring(0,10).replace(".", "/"));
                    // The first five characters of the description are read as the "HH:mm" start
                    // time.
                    String startTime = reminder.getDescription().substring(0,5);
                    boolean isReminder = isReminder(date, startTime);
                    // The preference key check keeps a reminder from being scheduled twice when
                    // the list is fetched again after each new addition.
                    if (isReminder && !prefs.contains("Reminder:" + reminder.getId())){
                        // Each alarm intent is also saved as a URI string under its
                        // "Reminder:<id>" key.
                        Intent intent = setReminder(reminder.getMovieLink(), channelPosition, channelImage, "Reminder:" + reminder.getId(),reminder.getName(), reminder.getDescription(), date, startTime);
                        saveIntent("Reminder:" + reminder.getId(), intent);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Closes the wait dialog if it is still up after the alarms are scheduled.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Returns true when the event's start plus the two-hour offset is still ahead of now. If
     * parsing fails, result stays 0 (the epoch), which is never after now, so the answer is false.
     */
    private boolean isReminder(Date date, String startTime) {
        long result = 0,
                dateNow = 0;
        try {
            dateNow = System.currentTimeMillis();
            // The date is cut to local midnight. Parsing "HH:mm" alone yields that clock time on 1
            // Jan 1970 in the default time zone, in epoch milliseconds, and the two hours are
            // added on top. In UTC, "20:00" gives 72000000 + 7200000 ms past the day's midnight.
            result = dateFormatter.parse(dateFormatter.format(date)).getTime() + new SimpleDateFormat("HH:mm").parse(startTime).getTime() + (1000 * 60 * 60 * 2); //2 hours in millis
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new Date(result).after(new Date(dateNow));
    }

    /**
     * Sends one add-reminder request with a blocking progress dialog, and on success starts
     * SetReminders to reschedule alarms from the server's full list.
     */
    private class AddReminder extends AsyncTask<String, Void, String> {
        long reminderId;
        String channelName, eventFullTitle, startTime;
        Date date;

        String url;

        AddReminder(long reminderId, String channelName, int channelImage, int channelPosition, String eventFullTitle, Date date, String startTime) {
            this.reminderId = reminderId;
            this.channelName = channelName;
            this.eventFullTitle = eventFullTitle;
            this.date = date;
            this.startTime = startTime;
            // These go into the fragment's fields, not the task's, because SetReminders reads them
            // there after this task finishes.
            TvProgramFragment.this.channelImage = channelImage;
            TvProgramFragment.this.channelPosition = channelPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            // Non-cancelable, so the user cannot leave while the request is running; only
            // onPostExecute or onCancelled closes it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Моля, изчакайте...");
            if (!progressDialog.isShowing())
                progressDialog.show();
        }

        @Override
        protected String doInBackground(String... uri) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(uri[0]).build();
            url = uri[0];

            try {
                // Returns the raw body. Connection failures and timeouts show a toast through
                // runOnUiThread, because this runs off the UI thread, and then cancel the task.
                // Other IOExceptions return null, so onPostExecute still runs.
                return client.newCall(request).execute().body().string();
            } catch (ConnectException e) {
                final Activity activity = getActivity();
                // getActivity() is null once the fragment is detached, and the toast is skipped in
                // that case.
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);

            } catch (SocketTimeoutException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            try {
                // A missing response is treated as a failed request
                JSONObject jsonObject = new JSONObject(response != null ? response : "");
                // Success requires the "result" field to equal "success". Only then is the whole
                // reminder list fetched again to schedule alarms.
                if (jsonObject.has("result") && jsonObject.getString("result").equals("success"))
                    new SetReminders().execute("https://portal.iptv.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=remainders&for=tv", channelImage);
                else
                    Toast.makeText(getActivity(), "Неуспешно добавяне!", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Неуспешно добавяне!", Toast.LENGTH_LONG).show();
            }
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Schedules a one-shot wake-up alarm that broadcasts to AlarmReceiver and returns the intent
     * so the caller can store it. The time uses the same formula as isReminder, and if parsing
     * fails it stays 0.
     */
    private Intent setReminder(String movieLink, int position, int channelImageId, String id, String channelName, String eventFullTitle, Date date, String startTime) {
        long timeInMillis = 0;
        try {
            timeInMillis = dateFormatter.parse(dateFormatter.format(date)).getTime() + new SimpleDateFormat("HH:mm").parse(startTime).getTime() + (1000 * 60 * 60 * 2); //2 hours in millis
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getActivity(), AlarmReceiver.class);
        intent.putExtra("id", id);
        intent.putExtra("channel_name", channelName);
        intent.putExtra("event_full_title", eventFullTitle);
        intent.putExtra("movieLink", movieLink);

        // "Reminder:" is nine characters, so substring(9) leaves the numeric id; "Reminder:123"
        // gives request code 123, which keeps reminders' PendingIntents apart. An id beyond int
        // range makes Integer.valueOf throw NumberFormatException.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), Integer.valueOf(id.substring(9)), intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time, waking the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        // Returned only so saveIntent can store it; the scheduling itself is already done.
        return intent;
    }

    public void saveIntent(String id, Intent intent) {
        // toUri(0) turns the intent and its extras into a string. SetReminders only checks whether
        // the key exists.
        prefs.edit().putString(id, intent.toUri(0)).apply();
    }

    /**
     * Resets all three day tabs to the unselected look before one is highlighted again.
     */
    private void deselectDays() {
        yesterday.setBackgroundColor(Color.WHITE);
        today.setBackgroundColor(Color.WHITE);
        tomorrow.setBackgroundColor(Color.WHITE);

        yesterday.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
        today.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
        tomorrow.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));
    }

    private void selectDay(View textView) {
        // The cast holds because the only views passed in are the three day TextViews.
        textView.setBackgroundResource(R.drawable.textview_background);
        ((TextView) textView).setTextColor(Color.WHITE);
    }

    @Override
    public void onClick(View v) {
        // Views other than the three day tabs are ignored.
        if (v.getId() == R.id.textView_yesterday ||  v.getId() == R.id.textView_today ||  v.getId() == R.id.textView_tomorrow) {
            deselectDays();
            selectDay(v);

            // Replaces the EPG data and its day tag together, because the click branches in
            // onEventClicked depend on that tag.
            if (v.getId() ==  R.id.textView_yesterday)
                epg.setEPGData(new EPGDataImpl(MainActivity.epgDataYesterday), "YESTERDAY");
            else if (v.getId() ==  R.id.textView_tomorrow)
                epg.setEPGData(new EPGDataImpl(MainActivity.epgDataTomorrow), "TOMORROW");
            else if (v.getId() ==  R.id.textView_today)
                epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday), "TODAY");

            // Called after the data swap so the guide lays out the new day's channels and events.
            epg.recalculateAndRedraw(false);
        }
    }

    /**
     * Plays an HLS timeshift link in a fullscreen dialog stored in the dialog field. The player
     * lives only as long as the dialog: dismissing it releases the player and restores
     * orientation.
     */
    public void getExoPlayerTimeShiftDialog(String link, final Context context, String title, String thumb, EPGChannel epgChannel){

        // Stops radio playback first so the two streams do not play at the same time.
        if (RadioFragment.player != null && RadioFragment.player.isPlaying())
            RadioFragment.stopPlaying();

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exoplayer_timeshift_dialog_layout);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Orientation is unlocked while the player is showing; the dismiss listener locks
                // portrait again when R.bool.portrait_only is set.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
        dialog.show();

        // Adaptive track selection with default parameters lets ExoPlayer switch HLS variants as
        // bandwidth changes.
        DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder(context).build();
        RenderersFactory renderersFactory = new DefaultRenderersFactory(context);
        ExoTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, adaptiveTrackSelectionFactory);
        trackSelector.setParameters(trackSelectorParameters);


        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context, renderersFactory).setTrackSelector(trackSelector).build();
        PlayerView playerView = dialog.findViewById(R.id.exoplayer_timeshift);
        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);

        // The user agent string includes MainActivity.DEVICE_UUID on every segment request.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, com.google.android.exoplayer2.util.Util.getUserAgent(context, "PocketTV/Net1/Live/" + MainActivity.DEVICE_UUID));
        Log.e("TIMESHIFT: ", link);

        HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(
                link));


        playerView.setPlayer(player);
        playerView.setKeepScreenOn(true);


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

            // The error dialog's title and message depend on connectivity. Its OK button closes
            // both the alert and the player dialog field, and that dismissal releases the player.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (!isConnected()){
                    builder.setTitle("Проблем с интернет!");
                    builder.setMessage(context.getString(R.string.no_internet));
                }else{
                    builder.setTitle("Грешка!");
                    builder.setMessage("Възникна грешка.\nМоля, опитайте отново.");
                }

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        // The source must be prepared before playback; playWhenReady starts it as soon as enough
        // has buffered.
        player.prepare(hlsMediaSource);
        playerView.requestFocus();
        player.setPlayWhenReady(true);


        Bundle bundle = new Bundle();
        bundle.putString("name", epgChannel.getName());
        bundle.putString("title", title);
        // Logs a "Timeshift" analytics event with the channel name and event title.
        HomeActivity.mFirebaseAnalytics.logEvent("Timeshift", bundle);

        final LinearLayout header = dialog.findViewById(R.id.header);

        ImageView channelImage = dialog.findViewById(R.id.imageView_logo);
        HomeActivity.imageLoader.displayImage(thumb, channelImage, HomeActivity.imageOptions);

        final ExpandableTextView eventTitle = dialog.findViewById(R.id.textView_event_title);
        // Tapping the title toggles between the collapsed and expanded text.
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

        // The header with logo and title hides and shows together with the player controls.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility == View.GONE)
                    header.setVisibility(View.GONE);
                else
                    header.setVisibility(View.VISIBLE);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss (DialogInterface di){
                // Releasing here frees the decoder and network resources, since the player is
                // created anew for each dialog.
                player.release();
                if (getResources().getBoolean(R.bool.portrait_only))
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // Redraws the guide on return so it shows the current time again.
                epg.redraw();
            }
        });
    }


}

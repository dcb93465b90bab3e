/*
 * Handles a reminder alarm broadcast. It copies the id, channel name, event title and link from
 * the intent extras into fields, and reopens the main screen when asked to. If the reminder is
 * still recorded in preferences, it posts a notification that opens the player and asks the server
 * on a background task to drop the reminder.
 */
package bg.dtp.ott.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.ExoPlayerActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static bg.dtp.ott.models.Constants.PREF_DEVICE_NAME;
import static bg.dtp.ott.models.Constants.PREF_DEVICE_UUID;
import static bg.dtp.ott.models.Constants.PREF_EMAIL;
import static bg.dtp.ott.models.Constants.PREF_PASSWORD;
import static bg.dtp.ott.models.Constants.PREF_TOKEN;
import static bg.dtp.ott.models.Constants.SERVER;

/**
 * Class receiver for notifications about broadcast
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only the characters from index 9 on are used below, parsed as a long and joined to the
        // 'Reminder:' preference key; for example a value 'Reminder:42' yields id 42. A value
        // shorter than nine characters makes substring throw.
        reminderId = intent.getStringExtra("id");
        channelName = intent.getStringExtra("channel_name");
        eventFullTitle = intent.getStringExtra("event_full_title");
        movieLink = intent.getStringExtra("movieLink");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // MainActivity is started only when the GetEPG extra is true, the app-running flag is set
        // and a token, email and password are all stored; NEW_TASK is needed because a receiver
        // context has no activity task.
        if (MainActivity.isAppRunning&&prefs.contains(PREF_TOKEN)&&prefs.contains(PREF_EMAIL)&&prefs.contains(PREF_PASSWORD)) {
            if (intent.getBooleanExtra("GetEPG", false)) {
                context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        //notify, then remove the reminder from the server
        if (prefs.contains(PREF_TOKEN)) {
            if (reminderId != null) {
                // A reminder whose 'Reminder:<id>' key is gone from preferences is ignored: no
                // notification and no removal request.
                if(prefs.contains("Reminder:"+reminderId.substring(9))) {
                    // Long.valueOf throws NumberFormatException when the text after index 9 is not
                    // a number; the resulting long becomes the notification id.
                    getNotification(context, Long.valueOf(reminderId.substring(9)),   channelName, eventFullTitle, movieLink,image);
                    new DownloadWebPageTask().execute(SERVER + "token=" + prefs.getString(PREF_TOKEN, "") + "&device_uuid=" + prefs.getString(PREF_DEVICE_UUID, "") + "&device_name=" + prefs.getString(PREF_DEVICE_NAME, "") + "&cmd=remainders&for=remove&id=" + reminderId.substring(9));
                }
            }
        }
    }

    /**
     * Filled from the intent extras at the start of onReceive and then handed on to
     * getNotification.
     */
    String reminderId, channelName, eventFullTitle, movieLink;
    int position, image;

    //runs the request off the main thread
    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
        /**
         * Returns the response body, or an empty string when the call fails; connect and timeout
         * failures also mark the task cancelled. The caller never reads the result.
         */
        @Override
        protected String doInBackground(String... urls) {
            String response = "";
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();

            try {
                response = client.newCall(request).execute().body().string();

            } catch (ConnectException e) {
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }
    }

    //create notification
    public void getNotification(Context context, long id, String channelName, String eventFullTitle, String movieLink, int image) {

        /** Creating an Intent and set the class which will execute when Notification is clicked*/
        Intent intent_notification = new Intent(context, ExoPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("movieLink", movieLink).putExtra("event_full_title", eventFullTitle);

        // The reminder id serves as both notification id and request code, so each reminder gets
        // its own entry; (int) keeps only the low 32 bits. An id of 0 falls back to the current
        // time in milliseconds, while for example id 42 gives notification 42.
        int notificationId = (int) (id == 0 ? System.currentTimeMillis() : id);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a repeat for the same id opens the newest link and title.
        PendingIntent pending_intent_notification = PendingIntent.getActivity(context, notificationId, intent_notification, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is the title and the event is the text; the vibration pattern waits 0 ms and
        // then vibrates for 500 ms.
        Notification notification = new Notification.Builder(context).setContentText(eventFullTitle).setVibrate(new long[]{0, 500}).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentTitle(channelName).setSmallIcon(R.mipmap.pockettv).setContentIntent(pending_intent_notification).build();

        // The notification is removed once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notificationId, notification);
    }

}

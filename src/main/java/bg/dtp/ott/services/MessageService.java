/*
 * Runs in the background and polls the server for messages every half hour. For each message id
 * not seen before, it raises a notification, records the id in preferences and increases the
 * unread count shown on the launcher badge. onStartCommand schedules a Timer whose task starts
 * CheckForMessage. That task fetches and parses messages off the main thread and handles the new
 * ones in onPostExecute. Because seen ids are kept as preference keys, an id already stored is not
 * notified again.
 */
package bg.dtp.ott.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.fragments.MessagesFragment;
import bg.dtp.ott.models.Message;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import static bg.dtp.ott.models.Constants.PREF_DEVICE_NAME;
import static bg.dtp.ott.models.Constants.PREF_DEVICE_UUID;
import static bg.dtp.ott.models.Constants.PREF_TOKEN;
import static bg.dtp.ott.models.Constants.SERVER;

/**
 * Service that periodically checks the message box for new messages
 */
public class MessageService extends Service {
    private Timer timer;
    private SharedPreferences prefs;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding throws, so the service can only be started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    //create notification
    public void getNotification(long id, String from, String message) {
        /** Creating an Intent and set the class which will execute when Notification is clicked*/
        Intent intent_notification = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity at the top of the task instead
        // of stacking a new one.
        intent_notification.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 and no flags, so every message notification shares one PendingIntent to
        // MainActivity.
        PendingIntent pending_intent_notification = PendingIntent.getActivity(this, 0, intent_notification, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(this).setContentText(message).setVibrate(new long[]{0, 500}).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentTitle(from).setSmallIcon(R.mipmap.pockettv).setContentIntent(pending_intent_notification).build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // The message id cast to int is the notification id, so each message gets its own entry
        // and a repeated id replaces the earlier one.
        notificationManager.notify((int) id, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further checks; timer is created in onStartCommand.
        timer.cancel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be set before the timer task first reads it, since that task builds its query from
        // these preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(MessageService.this);

        // The first check runs at once (delay 0), then every 1,800,000 ms, which is 30 minutes. A
        // new start replaces the earlier timer.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Reads the token, device uuid and name on each run, so a changed token is used
                // from the next check on.
                new CheckForMessage().execute(SERVER + "token=" + prefs.getString(PREF_TOKEN, "") + "&device_uuid=" + prefs.getString(PREF_DEVICE_UUID, "") + "&device_name=" + prefs.getString(PREF_DEVICE_NAME, "") + "&cmd=messages");
            }
        }, 0, 1800000); //every 30min

        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then runs again and reschedules the timer.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        //on API 19 the service is restarted by hand so it keeps running
        //after the app is closed or swiped away
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            Intent restartService = new Intent(this, this.getClass());
            restartService.setPackage(getPackageName());
            startService(restartService);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * list is created fresh in onPreExecute, so each run handles only what that download returned.
     */
    class CheckForMessage extends AsyncTask<String, Void, Void> {
        ArrayList<Message> list;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            list = new ArrayList<>();
        }

        // main logic starts here
        @Override
        protected Void doInBackground(String... url) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url[0])
                    .build();
            try {
                response = client.newCall(request).execute().body().string();

                JSONObject json = new JSONObject(response);
                JSONArray messages = json.getJSONArray("messages");

                for (int i = 0; i < messages.length(); i++) {
                    JSONObject obj = messages.getJSONObject(i);
                    list.add(new Message(obj.getLong("id"), obj.getString("subject"), obj.getString("message"), obj.getString("date"), obj.getInt("read")));
                }
            } catch (Exception e) {
                // Any failure, such as a missing field, cancels the task; onPostExecute and the
                // badge update are then skipped and messages parsed before the failure are
                // dropped.
                e.printStackTrace();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            for (Message message : list) {
                // The key is the bare id text; for example id 42 stores key and value '42'.
                if (!prefs.contains(String.valueOf(message.getId()))) {
                    // COUNT is a static shared with MessagesFragment, and only ids not stored
                    // before increase it.
                    MessagesFragment.COUNT++;
                    prefs.edit().putString(String.valueOf(message.getId()), String.valueOf(message.getId())).apply();
                    getNotification(message.getId(), message.getSubject(), message.getMessage());
                }
            }
            // The badge is set to the running count after every successful check, even when no new
            // message arrived.
            ShortcutBadger.applyCount(getApplicationContext(), MessagesFragment.COUNT);
        }
    }
}

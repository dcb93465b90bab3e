/*
 * After the device boots, fetches the user's reminder list and re-arms an alarm for each reminder
 * that is still ahead and still saved in preferences, and asks the server to remove those whose
 * time has passed. onReceive stores the alarm manager and preferences in fields that SetReminders
 * reads later. SetReminders downloads and parses the list in doInBackground, then schedules or
 * removes reminders in onPostExecute on the main thread. Each alarm intent is rebuilt from a URI
 * string stored under its 'Reminder:<id>' key.
 */
package bg.dtp.ott.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.models.Reminder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static bg.dtp.ott.models.Constants.PREF_DEVICE_NAME;
import static bg.dtp.ott.models.Constants.PREF_DEVICE_UUID;
import static bg.dtp.ott.models.Constants.PREF_TOKEN;
import static bg.dtp.ott.models.Constants.SERVER;

/**
 * Class receiver for boot completed, setting up the reminders again
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private AlarmManager alarmManager;
    private SharedPreferences prefs;
    /**
     * A date-only pattern, used both to parse reminder dates and, by formatting then parsing, to
     * cut a Date back to local midnight.
     */
    private final SimpleDateFormat formatterDate = new SimpleDateFormat("dd/MM/yyyy");

    @Override
    public void onReceive(Context context, Intent intent) {
        // initialize the alarm
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Runs only for the boot broadcast and only when a login token is stored; it asks for the
        // for=tv reminder list.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && prefs.contains(PREF_TOKEN)) {
            new SetReminders(context).execute(SERVER + "token=" + prefs.getString(PREF_TOKEN, "") + "&device_uuid=" + prefs.getString(PREF_DEVICE_UUID, "") + "&device_name=" + prefs.getString(PREF_DEVICE_NAME, "") + "&cmd=remainders&for=tv");
        }

    }

    //check if we really need to set a reminder for the reminder that is in the reminderlist
    private boolean isReminder(Date eventDate, String eventTime) {

        // Stays 0 if either parse fails, so the comparison at the end returns false and an
        // unparsable reminder counts as already past.
        long reminderDateInMillis = 0;

        long dateNowInMillis = 0;

        try {

            dateNowInMillis = System.currentTimeMillis();

            // Formatting then parsing drops the time of day, leaving local midnight of the event
            // date.
            Date eventD = formatterDate.parse(formatterDate.format(eventDate));
            long eventDMillis = eventD.getTime();
            SimpleDateFormat parseTime = new SimpleDateFormat("HH:mm");
            // Parsing HH:mm alone gives a Date on the epoch day in the default zone, so its millis
            // equal that clock time minus the zone's offset on that day; in UTC, for example,
            // 20:30 gives 73,800,000.
            Date eventDT = parseTime.parse(eventTime);
            long eventDTMillis = eventDT.getTime();
            //add 2 hours to the reminder
            reminderDateInMillis = eventDMillis + eventDTMillis + (2 * 60 * 60000);

        } catch (ParseException e) {
            e.printStackTrace();
        }
        // True only when the event moment plus 7,200,000 ms lies strictly after now.
        return new Date(reminderDateInMillis).after(new Date(dateNowInMillis));
    }

    /**
     * Rebuilds the alarm Intent saved as a URI string under the given key; returns null when that
     * text is not a valid intent URI.
     */
    public Intent getIntent(String key){
        Intent intent = null;
        try {
            intent = Intent.parseUri(prefs.getString(key, ""), 0);
        }catch(URISyntaxException e){
            e.printStackTrace();
        }
        return intent;
    }

    //loads the reminder list off the main thread and sets the alarms
    private class SetReminders extends AsyncTask<String, Void, ArrayList<Reminder>> {
        String response;
        ArrayList<Reminder> list;
        Context context;

        /**
         * Keeps the context used to look up drawables and to create PendingIntents.
         */
        public SetReminders(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            // Sets today, yesterday and tomorrow on MainActivity.
            super.onPreExecute();

            //getDate today
            MainActivity.dateToday = new Date();

            //getDate yesterday
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - DateUtils.DAY_IN_MILLIS);

            //getDate tomorrow
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + DateUtils.DAY_IN_MILLIS);
        }

        /**
         * Turns a thumb path into a drawable resource name and returns its id, or R.drawable.stop
         * when no drawable has that name.
         */
        private int setImage(String thumb) {

            // Keeps the file name after the last '/', up to its last '.'. For example,
            // a/b/news-thumb.png gives news-thumb, then andr_tvlogo_news-thumb, and after the
            // steps below andr_tvlogo_news.
            thumb = thumb.substring(thumb.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
            thumb = "andr_tvlogo_" + thumb;

            //removing 'thumb' from res
            if (thumb.contains("_thumb")) {
                // The suffixed forms go first so their separator is removed with them; removing
                // bare 'thumb' first would turn news-thumb into news-, and later news_.
                thumb = thumb.replace("_thumb", "");
            }
            if (thumb.contains("-thumb")) {
                thumb = thumb.replace("-thumb", "");
            }
            // By this point the '_thumb' and '-thumb' forms are gone, so this drops any remaining
            // 'thumb', even in the middle of a word.
            if (thumb.contains("thumb")) {
                thumb = thumb.replace("thumb", "");
            }
            // Strips encoded spaces.
            if (thumb.contains("%20")) {
                thumb = thumb.replace("%20", "");
            }

            // Hyphens become underscores, because Android resource names cannot contain '-'.
            if (thumb.contains("-")) {
                thumb = thumb.replace("-", "_");
            }

            // getIdentifier returns 0 when no resource matches, which the next check replaces with
            // the fallback.
            int pic = context.getResources().getIdentifier(thumb,
                    "drawable", context.getPackageName());
            if (pic == 0) {
                pic = R.drawable.stop;
            }

            return pic;
        }

        /**
         * Downloads the list and builds one Reminder per item; the description is URL-decoded as
         * UTF-8 and the time keeps only its first ten characters, so dd/MM/yyyy becomes
         * dd.MM.yyyy.
         */
        @Override
        protected ArrayList<Reminder> doInBackground(String... urls) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urls[0])
                    .build();

            try {
                response = client.newCall(request).execute().body().string();

                JSONObject json = new JSONObject(response);
                JSONArray items = json.getJSONArray("items");

                list = new ArrayList<>();

                for (int i = 0; i < items.length(); i++) {
                    JSONObject obj = items.getJSONObject(i);
                    // movie_link is optional; an item without it gets a null link.
                    if (obj.has("movie_link")) {
                        Reminder reminder = new Reminder(obj.getLong("id"), obj.getString("name"), URLDecoder.decode(obj.getString("description"), "UTF-8"), obj.getString("thumb"), setImage(obj.getString("thumb")), obj.getString("time").substring(0, 10).replace("/", "."), obj.getString("movie_link"));
                        list.add(reminder);
                    } else {
                        Reminder reminder = new Reminder(obj.getLong("id"), obj.getString("name"), URLDecoder.decode(obj.getString("description"), "UTF-8"), obj.getString("thumb"), setImage(obj.getString("thumb")), obj.getString("time").substring(0, 10).replace("/", "."), null);
                        list.add(reminder);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A cancelled AsyncTask skips onPostExecute, so a failed download or parse sets no
                // alarms at all.
                cancel(true);
            } catch (SocketTimeoutException | ConnectException e) {
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<Reminder> reminderList) {
            super.onPostExecute(reminderList);

            // The list is non-null here because onPostExecute runs only when doInBackground
            // finished without cancelling.
            for (int i = 0; i < reminderList.size(); i++) {

                try {
                    Reminder event = reminderList.get(i);
                    // Turns the stored dd.MM.yyyy back into dd/MM/yyyy so that formatterDate can
                    // parse it.
                    Date reminderDate = formatterDate.parse(event.getTime().substring(0, 10).replace(".", "/"));
                    // The description must begin with HH:mm; for example '20:30 News' gives 20:30.
                    String rTime = event.getDescription().substring(0, 5);

                    //if reminder is not yet gone
                    if(isReminder(reminderDate, rTime) && prefs.contains("Reminder:" + event.getId())) {
                        // Request code is the id cast to int and FLAG_ONE_SHOT lets the intent
                        // fire once. A future reminder with no preference key gets neither an
                        // alarm nor a removal request, and only past ones are removed.
                        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, (int) event.getId(), getIntent("Reminder:" + event.getId()), PendingIntent.FLAG_ONE_SHOT);

                        Date eventD = formatterDate.parse(formatterDate.format(reminderDate));
                        long eventDMillis = eventD.getTime();
                        SimpleDateFormat parseTime = new SimpleDateFormat("HH:mm");
                        Date eventDT = parseTime.parse(rTime);
                        long eventDTMillis = eventDT.getTime();
                        // Same arithmetic as isReminder: local midnight, plus the parsed HH:mm
                        // millis, plus 7,200,000 ms.
                        long finalTimeInMillis = eventDMillis + eventDTMillis + (2 * 60 * 60000);

                        //set the alarm
                        alarmManager.set(AlarmManager.RTC_WAKEUP, finalTimeInMillis, pendingAlarmIntent);
                    } else if(!isReminder(reminderDate, rTime)){
                        //if reminder time has passed, then we need to remove the reminder from our live list with reminders
                        new DownloadWebPageTask().execute(SERVER + "token=" + prefs.getString(PREF_TOKEN, "") + "&device_uuid=" + prefs.getString(PREF_DEVICE_UUID, "") + "&device_name=" + prefs.getString(PREF_DEVICE_NAME, "") + "&cmd=remainders&for=remove&id=" + event.getId());
                    }

                } catch (ParseException e) {
                    // A bad date or time skips only this reminder; the loop goes on to the next.
                    e.printStackTrace();
                }
            }
        }
    }

    //runs the request off the main thread
    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
        /**
         * Same request helper as in the alarm receiver; the result is ignored and failures only
         * cancel the task or print the trace.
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
}

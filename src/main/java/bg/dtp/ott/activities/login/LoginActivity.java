/*
 * Signs a user in, then loads the TV program and schedules saved reminders before opening the home
 * screen. Three background tasks run in a chain, each started from the previous one's
 * onPostExecute. Login sends the email and an MD5 hex of the password, and on success stores the
 * credentials and token in default shared preferences. GetEPG uses the static TOKEN to download
 * channels and builds yesterday, today and tomorrow program maps in MainActivity's static fields.
 * SetReminders schedules alarms for future reminders and asks the backend to remove past ones. The
 * progress dialog is created by Login and reused by the later tasks, so they depend on Login
 * having run first.
 */
package bg.dtp.ott.activities.login;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.epg.misc.EPGDataImpl;
import bg.dtp.ott.models.Reminder;
import bg.dtp.ott.models.Util;
import bg.dtp.ott.services.AlarmReceiver;
import bg.dtp.ott.services.MessageService;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login form activity; pressing back moves the whole task to the background rather than finishing
 * the activity.
 */
public class LoginActivity extends AppCompatActivity {

    EditText email, password;
    /**
     * Progress dialog shared by all three tasks; Login.onPreExecute creates it,
     * GetEPG.onPreExecute changes its text without a null check, and it is dismissed on
     * cancellation or at the end of the chain.
     */
    ProgressDialog dialog;
    /**
     * Token from the login response, static so that GetEPG and SetReminders can put it in their
     * request URLs after Login has finished.
     */
    public static String TOKEN;
    RelativeLayout relative;
    LinearLayout linear;
    /**
     * Parses reminder dates, and in isReminder and setReminder a format-then-parse round trip with
     * it drops the time of day, leaving local midnight.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A resource flag, so only configurations that set it to true are locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must be set before any task runs, because Login.onPostExecute and saveIntent write
        // through this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        relative = findViewById(R.id.relative);
        linear = findViewById(R.id.linear);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);

        TextView register = findViewById(R.id.register);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });

        TextView forgottenPassword = findViewById(R.id.forgotten_password);

        forgottenPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, ForgottenPasswordActivity.class));
            }
        });

        Button button = findViewById(R.id.button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new Login task; the email is URI-encoded, the password is
                // sent as 32 hex characters from md5, and the device UUID and name come from
                // MainActivity's static fields.
                new Login().execute("https://ott-backend.example/?token=&user=" + Uri.encode(email.getText().toString()) + "&PASSWORD=" + md5(password.getText().toString()) + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=login");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void setLayout (Configuration config) {
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                relative.setPadding(0, 30, 0, 0);
            }
            else if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                relative.setPadding(0, 100, 0, 0);
            }
            linear.setVisibility(View.GONE);
        }
        else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            relative.setPadding(0, 0 ,0 ,0);
            linear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends the login request and branches on the response's "result" field: it either stores the
     * credentials and starts GetEPG, or tells the user why login failed.
     */
    private class Login extends AsyncTask<String, Void, Void> {

        /**
         * Raw response body and its "result" value; both stay null when the request or parsing
         * fails, but the task is then cancelled, so onPostExecute does not read them.
         */
        String JSON, result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(LoginActivity.this);
            // Not cancelable, so the user cannot interact with the form while the chain of tasks
            // is running.
            dialog.setCancelable(false);
            dialog.setMessage("Моля, изчакайте...");
            if(!dialog.isShowing()) dialog.show();
        }

        @Override
        protected Void doInBackground(String... strings) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).build();

			try {
                // A blocking OkHttp call, allowed here because doInBackground runs off the UI
                // thread.
                JSON = client.newCall(request).execute().body().string();

                JSONObject jsonObject = new JSONObject(JSON);

                // getString throws JSONException if "result" or "token" is missing, and that leads
                // to cancel, so onCancelled dismisses the dialog instead of onPostExecute running.
                result = jsonObject.getString("result");
                TOKEN = jsonObject.getString("token");
			} catch (JSONException e) {
				e.printStackTrace();
                cancel(true);
			} catch (java.net.SocketException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (java.net.SocketTimeoutException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (IOException e) {
				e.printStackTrace();
                cancel(true);
			}
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // The dialog is left showing on success because GetEPG reuses it; the other two
            // branches dismiss it.
            if(result.equals("success")) {
                // Stores the password hash rather than the plain text; PREF_TOKEN is read again
                // later when SetReminders sends its removal requests.
                prefs.edit().putString("PREF_EMAIL", email.getText().toString()).putString("PREF_PASSWORD", md5(password.getText().toString())).putString("PREF_TOKEN", TOKEN).apply();

                new GetEPG().execute("https://ott-backend.example/?token=" + TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=tv");
            }
            else if(result.equals("error") && (JSON.contains("Your account reach Device limit !") || JSON.contains("Вашият акаунт достига ограничение за устройството"))) {
                Toast.makeText(LoginActivity.this, "Профилът Ви достигна ограничението за устройствата! Премахнете едно от Вашите записани устройства.", Toast.LENGTH_LONG).show();

                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
            else {
                // Any other result, including an "error" without the device-limit message, is
                // shown as invalid email or password.
                getOkDialog("Невалидни данни", "Въведените имейл или парола са неправилни.");

                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        }
    }

    /**
     * Downloads the channel list with its program and fills MainActivity's Genres and its three
     * per-day maps, then starts SetReminders, opens HomeActivity and starts MessageService.
     */
    private class GetEPG extends AsyncTask<String, Void, Void> {

        String JSON;
        /**
         * counter is incremented once per channel, per accepted day group and per event; start and
         * end hold the wall-clock times when parsing begins and ends.
         */
        int counter;
        long start, end;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.setMessage("Зарежда се ТВ Програма...");

            // Dates are recomputed on every run; yesterday and tomorrow are the current instant
            // minus and plus exactly 24 hours.
            MainActivity.dateToday = new Date();
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - DateUtils.DAY_IN_MILLIS);
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + DateUtils.DAY_IN_MILLIS);

            MainActivity.todayStr = new SimpleDateFormat("dd.MM.yyyy").format(MainActivity.dateToday);
            MainActivity.yesterStr = new SimpleDateFormat("dd.MM.yyyy").format(MainActivity.dateYesterday);
            MainActivity.tomorrowStr = new SimpleDateFormat("dd.MM.yyyy").format(MainActivity.dateTomorrow);

            // The yyyyMMdd strings are used as the keys of the placeholder day groups built in
            // doInBackground.
            MainActivity.todayStrNo = new SimpleDateFormat("yyyyMMdd").format(MainActivity.dateToday);
            MainActivity.yesterStrNo = new SimpleDateFormat("yyyyMMdd").format(MainActivity.dateYesterday);
            MainActivity.tomorrowStrNo = new SimpleDateFormat("yyyyMMdd").format(MainActivity.dateTomorrow);
        }

        /**
         * Turns a thumbnail URL into a drawable resource id. For example, ".../news-1_thumb.png"
         * gives "news-1_thumb", then "andr_tvlogo_news-1_thumb", then "andr_tvlogo_news-1", and
         * finally "andr_tvlogo_news_1".
         */
        private int setImage (String thumb) {

            // The regex removes the last dot and everything after it; a URL with no '/' gives
            // lastIndexOf -1, so the whole string is used.
            String imageName = "andr_tvlogo_" + thumb.substring(thumb.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");

            if (imageName.contains("_thumb")) imageName = imageName.replace("_thumb", "");
            if (imageName.contains("-thumb")) imageName = imageName.replace("-thumb", "");

            // After the specific "_thumb" and "-thumb" forms, any other "thumb" is removed,
            // encoded spaces are dropped, and hyphens become underscores, because Android resource
            // names cannot contain hyphens.
            if (imageName.contains("thumb")) imageName = imageName.replace("thumb", "");
            if (imageName.contains("%20")) imageName = imageName.replace("%20", "");
            if (imageName.contains("-")) imageName = imageName.replace("-", "_");

            int id = getResources().getIdentifier(imageName, "drawable", LoginActivity.this.getPackageName());

            // getIdentifier returns 0 when no drawable has that name, so the stop drawable is used
            // as the fallback logo.
            if(id == 0) {
                id = R.drawable.stop;
            }

            return id;
        }

        @Override
        protected Void doInBackground(String... strings) {

            start = System.currentTimeMillis();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(strings[0]).build();

            try {
                JSON = client.newCall(request).execute().body().string();

                JSONObject jsonObject = new JSONObject(JSON);

                JSONArray jsonArray = jsonObject.getJSONArray("items");

                // The categories array is stored as it is, without being parsed into objects.
                MainActivity.Genres = jsonObject.getJSONArray("categories");

                // New maps are made on each run, so channels from an earlier load do not remain;
                // LinkedHashMap keeps the channels in the same order as the "items" array.
                MainActivity.epgDataToday = new LinkedHashMap<>();
                MainActivity.epgDataTomorrow = new LinkedHashMap<>();
                MainActivity.epgDataYesterday = new LinkedHashMap<>();

                for (int i = 0 ; i < jsonArray.length() ; i++) {
                    counter++;

                    JSONObject object = jsonArray.getJSONObject(i);

                    long id = object.getLong("id");
                    long serial = object.getLong("serial");

                    String title = object.getString("name");
                    String image = object.getString("image");
                    String thumb = object.getString("thumb");
                    int resId = setImage(thumb);
                    String types = object.getString("types");
                    String description = object.getString("description");
                    String country = object.getString("country");
                    String sound = object.getString("sound");
                    int favorite = object.getInt("favorite");
                    String codProgram = object.getString("cod_program");
                    String movie_link = null;
                    // movie_link is optional and stays null when the key is absent.
                    if(object.has("movie_link")) movie_link = object.getString("movie_link");

                    HashMap<String, ArrayList<EPGEvent>> weekProgram = new HashMap<>();

                    JSONArray array = object.getJSONArray("program");

                    // Without a full program, fill yesterday, today and tomorrow with hourly placeholder events; a day it holds keeps its own
                    if(array.length() < 3) {
                        try {
                            JSONArray placeholderEvents = new JSONArray();

                            JSONObject groupJYesterday = new JSONObject();
                            JSONObject groupJToday = new JSONObject();
                            JSONObject groupJTomorrow = new JSONObject();

                            // The same 24-entry array is shared by all three day groups. For x=9
                            // the entry runs from "09:00" to "10:00"; for x=23 the end "24" is
                            // rewritten as "00".
                            for(int x = 0; x < 24; x++) {
                                JSONObject jsonTemplate = new JSONObject();

                                jsonTemplate.put("title", title);
                                jsonTemplate.put("chunk", "");
                                jsonTemplate.put("sub-title", title);
                                String hrStart = String.valueOf(x);
                                if (hrStart.length() < 2)
                                    hrStart = "0" + hrStart;
                                String hrFinish = String.valueOf(x + 1);
                                if (hrFinish.length() < 2)
                                    hrFinish = "0" + hrFinish;
                                jsonTemplate.put("hour", hrStart + ":00");
                                if(hrFinish.equals("24")) {
                                    hrFinish = "00";
                                }

                                jsonTemplate.put("hour_end", hrFinish + ":00");
                                placeholderEvents.put(jsonTemplate);
                            }

                            groupJYesterday.put(MainActivity.yesterStrNo, placeholderEvents);
                            groupJToday.put(MainActivity.todayStrNo, placeholderEvents);
                            groupJTomorrow.put(MainActivity.tomorrowStrNo, placeholderEvents);

                            // The placeholder groups are appended after the program's own entries,
                            // so any day that already appears in the array is read first.
                            array.put(groupJYesterday);
                            array.put(groupJToday);
                            array.put(groupJTomorrow);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    for (int j = 0; j < array.length(); j++) {

                        JSONObject prog = array.getJSONObject(j);

                        // Only the first key of each program entry is read
                        String key = prog.keys().next();
                        // A group is accepted only when its key equals keyFormatter's output for
                        // yesterday, today or tomorrow and that key was not already stored, so the
                        // first group for a day wins.
                        if(!weekProgram.containsKey(key) && (key.equals(MainActivity.keyFormatter.format(MainActivity.dateToday))
                            || key.equals(MainActivity.keyFormatter.format(MainActivity.dateYesterday))
                            || key.equals(MainActivity.keyFormatter.format(MainActivity.dateTomorrow)))) {
                            counter++;
                            JSONArray group = prog.getJSONArray(key);

                            ArrayList<EPGEvent> events = new ArrayList<>();

                            for(int k = 0; k < group.length(); k++) {
                                counter++;
                                JSONObject ev = group.getJSONObject(k);

                                // If the first event starts after midnight, a filler event titled
                                // with the channel name covers the gap; for example, a first event
                                // at "06:00" adds a filler from "00:00" to "06:00".
                                if (events.size() == 0 && !ev.getString("hour").equals("00:00"))
                                    events.add(new EPGEvent("00:00", ev.getString("hour"), title, title, "", ""));

                                // sub-title, category and chunk are optional and default to an
                                // empty string; hour, hour_end and title are required and throw
                                // JSONException if missing.
                                events.add(new EPGEvent(ev.getString("hour"), ev.getString("hour_end"), ev.getString("title"), ev.has("sub-title") ? ev.getString("sub-title") : "", ev.has("category") ? ev.getString("category") : "", ev.has("chunk") ? ev.getString("chunk") : ""));
                            }
                            // Forces the day to cover its full range: the first event starts at
                            // 00:00 and the last ends at 23:59, so the placeholder's last entry
                            // "23:00"–"00:00" becomes "23:00"–"23:59".
                            if (events.size() > 0) {
                                events.get(0).setStart("00:00");
                                events.get(events.size() - 1).setEnd("23:59");
                            }
                            weekProgram.put(key, events);
                        }
                    }

                    boolean isLocked = Util.isLocked(LoginActivity.this, id);

                    // The channel's position i in the items array is passed as its first
                    // constructor argument.
                    EPGChannel epgChannel = new EPGChannel(i, title, id, serial, resId, types, thumb, description, country, sound, codProgram, movie_link, favorite, weekProgram, isLocked);

                    // get returns null for a day that had no accepted group, so a channel can map
                    // to a null event list.
                    MainActivity.epgDataToday.put(epgChannel, epgChannel.getWeekProgram().get(MainActivity.keyFormatter.format(MainActivity.dateToday)));
                    MainActivity.epgDataYesterday.put(epgChannel, epgChannel.getWeekProgram().get(MainActivity.keyFormatter.format(MainActivity.dateYesterday)));
                    MainActivity.epgDataTomorrow.put(epgChannel, epgChannel.getWeekProgram().get(MainActivity.keyFormatter.format(MainActivity.dateTomorrow)));
		        }

                end = System.currentTimeMillis();
            }
            catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }
            catch (ConnectException e) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
            catch (SocketTimeoutException e) {
                LoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LoginActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            }
            catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);

            // Reminders are fetched only after the program has loaded; HomeActivity is started and
            // this activity finished straight after, without waiting for that task.
            new SetReminders().execute("https://ott-backend.example/?token=" + TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=remainders&for=tv");

            startActivity(new Intent(LoginActivity.this, HomeActivity.class));

            LoginActivity.this.finish();

            // The EPG view is given only today's map, labelled "TODAY".
            MainActivity.epg.setEPGData(new EPGDataImpl(MainActivity.epgDataToday), "TODAY");

            startService(new Intent(LoginActivity.this, MessageService.class));

            if(dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * Fetches the user's reminders and passes them to onPostExecute, which schedules alarms for
     * future ones and asks the backend to delete past ones.
     */
    private class SetReminders extends AsyncTask<String, Void, ArrayList<Reminder>> {

        /**
         * list is still null if an exception happens before it is created; the task is then
         * cancelled, so onPostExecute never receives null.
         */
        ArrayList<Reminder> list;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity.dateToday = new Date();
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - DateUtils.DAY_IN_MILLIS);
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + DateUtils.DAY_IN_MILLIS);
        }

        /**
         * Same thumbnail-to-drawable mapping as GetEPG.setImage, including the stop fallback.
         */
        private int setImage (String thumb) {

            String imageName = "andr_tvlogo_" + thumb.substring(thumb.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");

            if (imageName.contains("_thumb")) imageName = imageName.replace("_thumb", "");
            if (imageName.contains("-thumb")) imageName = imageName.replace("-thumb", "");

            if (imageName.contains("thumb")) imageName = imageName.replace("thumb", "");
            if (imageName.contains("%20")) imageName = imageName.replace("%20", "");
            if (imageName.contains("-")) imageName = imageName.replace("-", "_");

            int id = getResources().getIdentifier(imageName, "drawable", LoginActivity.this.getPackageName());

            if(id == 0) {
                id = R.drawable.stop;
            }

            return id;
        }

        @Override
        protected ArrayList<Reminder> doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(params[0]).build();

            try {
                this.response = client.newCall(request).execute().body().string();

                JSONObject jsonObject = new JSONObject(this.response);
                JSONArray array = jsonObject.getJSONArray("items");

                list = new ArrayList<>();

                for(int i=0; i<array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);

                    if (object.has("movie_link")) {
                        // The description is URL-decoded as UTF-8, and the first ten characters of
                        // "time" in dd/MM/yyyy form are stored as dd.MM.yyyy.
                        list.add(new Reminder(object.getLong("id"), object.getString("name"), URLDecoder.decode(object.getString("description"), "UTF-8"), object.getString("thumb"), setImage(object.getString("thumb")), object.getString("time").substring(0, 10).replace("/", "."), object.getString("movie_link")));
                    } else {
                        list.add(new Reminder(object.getLong("id"), object.getString("name"), URLDecoder.decode(object.getString("description"), "UTF-8"), object.getString("thumb"), setImage(object.getString("thumb")), object.getString("time").substring(0, 10).replace("/", "."), null));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            } catch (SocketTimeoutException e) {
                cancel(true);
            } catch (ConnectException e) {
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }

            return list;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }

        @Override
        protected void onPostExecute(ArrayList<Reminder> rem) {
            super.onPostExecute(rem);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);

            // Each reminder's date is turned back into dd/MM/yyyy, and its start time is taken
            // from the first five characters of the description as HH:mm.
            for(int i=0; i<rem.size(); i++) {
                try {
                    Reminder reminder = rem.get(i);

                    Date date = dateFormatter.parse(reminder.getTime().substring(0, 10).replace(".", "/"));
                    String time = reminder.getDescription().substring(0, 5);

                    // The preference key "Reminder:<id>" prevents duplicates, because an alarm is
                    // set only when no intent has been saved under that key yet.
                    if(isReminder(date, time) && !prefs.contains("Reminder:" + reminder.getId())) {
                        saveIntent("Reminder:" + reminder.getId(), setReminder(reminder.getMovieLink(), 0, 0, "Reminder:" + reminder.getId(), reminder.getName(), reminder.getDescription(), date, time));
                    }
                    else if(!isReminder(date, time)) {
                        // Reminders already in the past trigger a removal request whose response
                        // is ignored; it reads the token and device details from preferences
                        // rather than from the static fields.
                        new AsyncTask<String, Void, String>() {

                            @Override
                            protected String doInBackground(String... params) {

                                OkHttpClient client = new OkHttpClient();
                                Request request = new Request.Builder().url(params[0]).build();

                                try {
                                    return client.newCall(request).execute().body().string();
                                } catch (ConnectException e) {
                                    cancel(true);
                                } catch (SocketTimeoutException e) {
                                    cancel(true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                return "";
                            }

                        }.execute("https://ott-backend.example/?token=" + prefs.getString("PREF_TOKEN", "") + "&device_uuid=" + prefs.getString("PREF_DEVICE_UUID", "") + "&device_name=" + prefs.getString("PREF_DEVICE_NAME", "") + "&cmd=remainders&for=remove&id=" + reminder.getId());
                    }
                }
                catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. Each
     * byte is masked with 0xFF to make it unsigned and padded to two characters, so 0x0A becomes
     * "0a" and the result is 32 characters long.
     */
    private String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable, in which case an empty string is sent or stored
        // instead of a hash.
        return "";
    }

    private void getOkDialog (String header, String body) {

        // This local dialog hides the field of the same name, so the progress dialog is not
        // touched here.
        final Dialog dialog = new Dialog(LoginActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(android.view.WindowManager.LayoutParams.WRAP_CONTENT, android.view.WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets the ok_dialog layout supply its own shape; the OK
        // button only closes the dialog.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView textHeader = dialog.findViewById(R.id.header);
        TextView textBody = dialog.findViewById(R.id.body);
        textHeader.setText(header);
        textBody.setText(body);

        Button button = dialog.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    };

    /**
     * Returns true when the reminder time is still in the future. The time is the date's local
     * midnight plus the milliseconds parsed from "HH:mm", plus 7,200,000 ms (two hours).
     */
    private boolean isReminder(Date date, String time) {

        long dateLong = 0;
        long currentTimeMillis = System.currentTimeMillis();

        try {
            dateLong = dateFormatter.parse(dateFormatter.format(date)).getTime() + new SimpleDateFormat("HH:mm").parse(time).getTime() + 7200000L;
        }
        catch (ParseException e) {
            // If parsing fails, dateLong stays 0 (the epoch), so the method returns false and the
            // reminder is treated as past.
            e.printStackTrace();
        }
        return new Date(dateLong).after(new Date(currentTimeMillis));
    }

    /**
     * Computes the same instant as isReminder and sets a one-shot wake-up alarm that broadcasts to
     * AlarmReceiver with the reminder's id, title and link. It returns the plain Intent so the
     * caller can save it.
     */
    private Intent setReminder (String movieLink, int days, int time, String id, String channelName, String eventFullTitle, Date date, String startTime) {

        long dateLong = 0;

        try {
            dateLong = dateFormatter.parse(dateFormatter.format(date)).getTime() + new SimpleDateFormat("HH:mm").parse(startTime).getTime() + 7200000L;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }

        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(LoginActivity.this, AlarmReceiver.class).putExtra("id", id).putExtra("channel_name", channelName).putExtra("event_full_title", eventFullTitle).putExtra("movieLink", movieLink);
        // The request code is the numeric part after the "Reminder:" prefix
        PendingIntent sender = PendingIntent.getBroadcast(this, Integer.valueOf(id.substring(9)), intent, PendingIntent.FLAG_ONE_SHOT);
        // RTC_WAKEUP fires at that wall-clock time and wakes the device if it is asleep.
        manager.set(AlarmManager.RTC_WAKEUP, dateLong, sender);

        return intent;
    }

    public void saveIntent(String key, Intent intent) {
        // Serializes the intent with toUri(0) under the reminder's key; SetReminders later checks
        // whether that key exists to skip reminders that are already scheduled.
        prefs.edit().putString(key, intent.toUri(0)).apply();
    }
}

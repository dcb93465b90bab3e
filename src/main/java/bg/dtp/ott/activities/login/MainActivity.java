/*
 * Runs the startup splash: if saved credentials exist it logs in over HTTP, downloads the channel
 * list with its programmes, and opens HomeActivity; otherwise it sends the user to LoginActivity.
 * The Login task chains into GetEPG from its onPostExecute. GetEPG relies on the dates that
 * Login.onPreExecute stores in static fields, and it fills static per-day maps of channel to
 * events that other screens read. On connection failures both tasks stop the pulsing logo and show
 * a message, and tapping the layout retries the login. It also schedules a one-shot broadcast to
 * AlarmReceiver at the next local midnight.
 */
package bg.dtp.ott.activities.login;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.EPG;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.epg.misc.EPGDataImpl;
import bg.dtp.ott.models.Util;
import bg.dtp.ott.services.AlarmReceiver;
import bg.dtp.ott.services.MessageService;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private RelativeLayout layout;
    private TextView message;
    private ImageView imageView;
    private SharedPreferences prefs;
    Animation fadeIn, fadeOut;
    /**
     * Static values shared with other screens. DEVICE_UUID and DEVICE_NAME are read back from
     * preferences in onCreate and sent with every request.
     */
    public static String todayStr, yesterStr, tomorrowStr, DEVICE_UUID, DEVICE_NAME;
    /**
     * yyyyMMdd forms of the three days, matching the date keys used inside each channel's
     * programme JSON.
     */
    public static String todayStrNo, yesterStrNo, tomorrowStrNo;
    /**
     * Set in Login.onPreExecute as the current instant and that instant 24 hours earlier and
     * later, so they stay fixed for the whole load.
     */
    public static Date dateToday, dateYesterday, dateTomorrow;
    /**
     * Built by GetEPG in server channel order. A value is null when a channel's programme has no
     * entry for that day.
     */
    public static LinkedHashMap<EPGChannel,List<EPGEvent>> epgDataToday, epgDataTomorrow, epgDataYesterday;
    public static String versionCode;
    public static EPG epg;
    public static JSONArray Genres;
    /**
     * Same pattern as the *StrNo fields, used to look up a day's events in each channel's week
     * programme map.
     */
    public static final SimpleDateFormat keyFormatter = new SimpleDateFormat("yyyyMMdd");
    public static boolean isAppRunning;
    /**
     * Set by a task's onCancelled after a connection failure; only then does a tap on the layout
     * start a new login.
     */
    private boolean isCancelled;
    public static String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The resource flag decides whether this screen is locked to portrait.
        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isAppRunning = true;

        message = findViewById(R.id.message);
        layout = findViewById(R.id.layout);
        epg = new EPG(MainActivity.this);

        imageView = findViewById(R.id.logo);

        // Start of tomorrow in local time: 24 hours are added, then hour, minute and second are
        // zeroed. For example, 15:30 today becomes 00:00:00 tomorrow; milliseconds are left as
        // they were.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(new Date().getTime() + 1*24*60*60*1000);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND, 0);

        // Carries the boolean extra GetEPG = true for AlarmReceiver.
        Intent notificationIntent = new Intent(this, AlarmReceiver.class).putExtra("GetEPG",true);

        // The request code is the current time cut to an int, so each launch creates a distinct
        // PendingIntent instead of matching an earlier one. FLAG_ONE_SHOT lets it be sent only
        // once.
        PendingIntent broadcast = PendingIntent.getBroadcast(
                this,
                (int) System.currentTimeMillis(),
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        // RTC does not wake the device; if the device is asleep at midnight, the broadcast is
        // delivered when it next wakes.
        alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), broadcast);

        //UUID in sharedPref
        if(prefs.getString("PREF_DEVICE_UUID","").equals("")){
            // The stored device identifier is the platform ANDROID_ID. Once stored, it is reused
            // on later launches.
            prefs.edit().putString("PREF_DEVICE_UUID", getANDROID_ID()).apply();
        }
        //Device Model in sharedPref as name
        if(prefs.getString("PREF_DEVICE_NAME","").equals("")){
            // Spaces become hyphens because DEVICE_NAME is put into request URLs without encoding.
            // For example, maker "Acme Co" and model "X 1" give "Acme-Co_X-1".
            String manufacturer = Build.MANUFACTURER.replace(" ", "-");
            String model = Build.MODEL.replace(" ", "-");
            prefs.edit().putString("PREF_DEVICE_NAME", manufacturer + "_" + model).apply();
        }
        // Read back after the possible writes; apply() updates the in-memory preferences at once,
        // so these reads see the new values.
        DEVICE_UUID = prefs.getString("PREF_DEVICE_UUID","");
        DEVICE_NAME = prefs.getString("PREF_DEVICE_NAME","");

        // All three keys must be present. Email and password are URI-encoded into the query, while
        // the device values are appended as they are.
        if (prefs.contains("PREF_EMAIL") && prefs.contains("PREF_PASSWORD") && prefs.contains("PREF_TOKEN")){
            //Do login action
            new Login().execute("https://tv-service.example/?token=" + "&user=" + Uri.encode(prefs.getString("PREF_EMAIL","")) + "&PASSWORD=" +
                    Uri.encode(prefs.getString("PREF_PASSWORD","")) + "&device_uuid=" + DEVICE_UUID + "&device_name=" + DEVICE_NAME + "&cmd=login");

            // Stopping before starting makes sure a new MessageService instance is started.
            stopService(new Intent(MainActivity.this, MessageService.class));
            startService(new Intent(this, MessageService.class));

        }else {
            // finish() removes the splash, so Back from the login screen does not return here.
            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }

        // A tap only has an effect after a connection-failure cancellation. Clearing the flag
        // afterwards keeps repeated taps from starting parallel logins.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isCancelled) {
                    message.setVisibility(View.GONE);
                    //Do login action
                    new Login().execute("https://tv-service.example/?token=" + "&user=" + Uri.encode(prefs.getString("PREF_EMAIL","")) + "&PASSWORD=" +
                            Uri.encode(prefs.getString("PREF_PASSWORD","")) + "&device_uuid=" + DEVICE_UUID + "&device_name=" + DEVICE_NAME + "&cmd=login");
                    isCancelled = false;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Chooses the splash image for the current orientation every time the screen returns to
        // the foreground.
        setLayout(this.getResources().getConfiguration());
    }

    /**
     * Any orientation other than landscape or portrait leaves the current image unchanged.
     */
    private void setLayout(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageView.setImageResource(R.drawable.landscape_splash);
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            imageView.setImageResource(R.drawable.portrait_splash);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Updates the splash image when the orientation changes without the activity being
        // recreated.
        setLayout(newConfig);
    }
    /**
     * Builds two one-second alpha animations whose end listeners start each other, so the logo
     * keeps pulsing until onCancelled clears it. Each login attempt builds a new pair and replaces
     * the fields.
     */
    private void setFadeAnimation(){
        fadeIn = new AlphaAnimation(0.0f, 1f);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeIn.setDuration(1000);

        fadeOut = new AlphaAnimation(1f, 0.0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(1000);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageView.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The pulse starts with the fade-in.
        imageView.setAnimation(fadeIn);
        imageView.startAnimation(fadeIn);
    }
    /**
     * Sends the login request in the background and stores the returned token in
     * LoginActivity.TOKEN. On success it persists the token and starts GetEPG.
     */
    private class Login extends AsyncTask<String, Void, Void> {

        String JSON;
        String result, token;
        boolean noConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Get current, yesterday and tomorrow dates
            dateToday = new Date();
            dateYesterday = new Date(dateToday.getTime() - 1*24*60*60*1000);
            dateTomorrow = new Date(dateToday.getTime() + 1*24*60*60*1000);

            // The logo starts pulsing before the network call. It is stopped only by onCancelled
            // after a connection failure.
            setFadeAnimation();
        }

        @Override
        protected Void doInBackground(String... strings) {

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .build();
            try {
                // The call blocks this background thread, and body().string() reads the whole
                // response body.
                JSON = client.newCall(request).execute().body().string();

                JSONObject js = new JSONObject(JSON);

                // Both keys are required. If either is missing, a JSONException sends the user
                // back to the login screen.
                result = js.getString("result");
                LoginActivity.TOKEN = js.getString("token");

            } catch (JSONException e) {
                // Parse failure: shows an error toast and opens LoginActivity on the UI thread.
                // cancel(true) keeps onPostExecute from running, and onCancelled does nothing
                // because noConnection is false.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Възникна грешка при зареждането!", Toast.LENGTH_LONG).show();
                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                        finish();
                    }
                });
                cancel(true);
                e.printStackTrace();
            }catch (SocketException e) {
                noConnection = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                e.printStackTrace();
            }catch (SocketTimeoutException e){
                noConnection = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Възникна грешка при зареждането!", Toast.LENGTH_LONG).show();
                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                        finish();
                    }
                });
                cancel(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (noConnection){
                fadeIn.reset();
                fadeIn.cancel();

                fadeOut.reset();
                fadeOut.cancel();

                imageView.clearAnimation();
                imageView.setAnimation(fadeOut);

                isCancelled = true;
                noConnection = false;
                message.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Any result other than "success" shows an error toast and returns to the login
            // screen.
            if (result.equals("success")){
                // The freshly returned token replaces the stored one and is used for the channel
                // request.
                prefs.edit().putString("PREF_TOKEN", LoginActivity.TOKEN).apply();

                new GetEPG().execute("https://tv-service.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + DEVICE_UUID + "&device_name=" + DEVICE_NAME + "&cmd=tv");

            }else {

                Toast.makeText(MainActivity.this, "Възникна грешка!", Toast.LENGTH_LONG).show();
                Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                finish();

            }

        }
    }

    /**
     * Downloads the channels and their programmes. It builds an EPGChannel for each channel,
     * keeping only yesterday's, today's and tomorrow's schedules, and fills the three static
     * per-day maps.
     */
    private class GetEPG extends AsyncTask<String, Void, Void> {

        String JSON;
        int counter;
        boolean noConnection;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // dd.MM.yyyy strings for display and yyyyMMdd strings that match the programme's date
            // keys, both derived from the dates set by Login.
            todayStr = new SimpleDateFormat("dd.MM.yyyy").format(dateToday);
            yesterStr = new SimpleDateFormat("dd.MM.yyyy").format(dateYesterday);
            tomorrowStr = new SimpleDateFormat("dd.MM.yyyy").format(dateTomorrow);

            todayStrNo = new SimpleDateFormat("yyyyMMdd").format(dateToday);
            yesterStrNo = new SimpleDateFormat("yyyyMMdd").format(dateYesterday);
            tomorrowStrNo = new SimpleDateFormat("yyyyMMdd").format(dateTomorrow);
        }

        /**
         * Turns a logo URL into a drawable resource id; 0 from getIdentifier falls back to
         * R.drawable.stop. For example, ".../news-channel_thumb.png" becomes "news-channel_thumb",
         * then "andr_tvlogo_news-channel_thumb", then "andr_tvlogo_news-channel" after "_thumb" is
         * removed, and finally "andr_tvlogo_news_channel". The regex drops everything from the
         * last dot, and a name with no '/' is used whole.
         */
        private int setImage(String source) {
            String prefix = "andr_tvlogo_";
            String name = source.substring(source.lastIndexOf('/')+1).replaceFirst("\\.[^.]*$", "");
            String newImageName = prefix + name;
            if (newImageName.contains("_thumb")) {
                newImageName = newImageName.replace("_thumb", "");
            }
            if (newImageName.contains("-thumb")) {
                newImageName = newImageName.replace("-thumb", "");
            }
            // Runs after the "_thumb" and "-thumb" removals and removes any "thumb" still left
            // anywhere in the name.
            if (newImageName.contains("thumb")) {
                newImageName = newImageName.replace("thumb", "");
            }
            if (newImageName.contains("%20")) {
                newImageName = newImageName.replace("%20", "");
            }
            if (newImageName.contains("-")) {
                newImageName = newImageName.replace("-", "_");
            }

            int result = MainActivity.this.getResources().getIdentifier(newImageName, "drawable", MainActivity.this.getPackageName());
            if (result == 0){
                return R.drawable.stop;
            }else {
                return result;
            }
        }

        @Override
        protected Void doInBackground(String... strings) {

            long id, serial;
            String name, thumb, types, description, country, sound, codProgram, movie_link;
            int foundByLogo, favorite;
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(strings[0])
                    .build();

            try {
                JSON = client.newCall(request).execute().body().string();

                // Get & parse JSON message to java objects
                JSONObject js = new JSONObject(JSON);
                // Both "items" and "categories" are required; Genres keeps the raw categories
                // array.
                JSONArray channels = js.getJSONArray("items");
                Genres = js.getJSONArray("categories");

                //Fill HashMap to maintain order of TV channels
                epgDataToday = new LinkedHashMap<>();
                epgDataTomorrow = new LinkedHashMap<>();
                epgDataYesterday = new LinkedHashMap<>();

                //Create EPG data by date yesterday, today and tomorrow
                for(int i=0; i < channels.length(); i++) {
                    counter++;
                    //Get channel
                    JSONObject tvChannel = channels.getJSONObject(i);

                    //Take all channel data
                    //<editor-fold desc="channels data">
                    id = tvChannel.getLong("id");
                    serial = tvChannel.getLong("serial");
                    name = tvChannel.getString("name");
                    tvChannel.getString("image");
                    thumb = tvChannel.getString("thumb");
                    foundByLogo = setImage(thumb);
                    types = tvChannel.getString("types");
                    description = tvChannel.getString("description");
                    country = tvChannel.getString("country");
                    sound = tvChannel.getString("sound");
                    favorite = tvChannel.getInt("favorite");
                    codProgram = tvChannel.getString("cod_program");
                    // movie_link is optional and stays null when absent.
                    movie_link = null;
                    if (tvChannel.has("movie_link"))
                        movie_link = tvChannel.getString("movie_link");
                    //</editor-fold>

                    //Add placeholder hourly events when the program has fewer than 3 days; a day it holds keeps its own
                    HashMap<String, ArrayList<EPGEvent>> weekProgram = new HashMap<>();
                    JSONArray weekProgramArray = tvChannel.getJSONArray("program");
                    // One shared list of 24 hourly entries is appended under the yesterday, today
                    // and tomorrow keys. Entry j covers j:00 to j+1:00, so it runs from
                    // "00:00"-"01:00" to "23:00"-"00:00", because 24 is written as 00.
                    if (weekProgramArray.length() < 3) {
                        try {
                            JSONObject obj;
                            JSONArray arr = new JSONArray();
                            JSONObject yesterDayObj = new JSONObject();
                            JSONObject dayObj = new JSONObject();
                            JSONObject tomorrowObj = new JSONObject();
                            for (int j = 0; j < 24; ) {
                                obj = new JSONObject();
                                obj.put("title", name);
                                obj.put("chunk", "");
                                obj.put("sub-title", name);

                                String hour = String.valueOf(j);
                                if (hour.length() < 2)
                                    hour = "0" + hour;

                                j++;
                                String hourEnd = String.valueOf(j);
                                if (hourEnd.length() < 2)
                                    hourEnd = "0" + hourEnd;

                                obj.put("hour", hour + ":00");
                                if (hourEnd.equals("24"))
                                    hourEnd = "00";

                                obj.put("hour_end", hourEnd + ":00");
                                arr.put(obj);
                            }
                            yesterDayObj.put(yesterStrNo, arr);
                            dayObj.put(todayStrNo, arr);
                            tomorrowObj.put(tomorrowStrNo, arr);
                            weekProgramArray.put(yesterDayObj);
                            weekProgramArray.put(dayObj);
                            weekProgramArray.put(tomorrowObj);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only the first key of each day object is taken as its date.
                    for (int j = 0; j < weekProgramArray.length(); j++) {
                        JSONObject day = weekProgramArray.getJSONObject(j);
                        Iterator<String> iterator = day.keys();
                        String programDate = iterator.next();

                        // A day is kept only if it is one of the three loaded dates and has not
                        // been seen earlier in the array, so earlier entries win over later
                        // duplicates.
                        if (!weekProgram.containsKey(programDate) && (programDate.equals(keyFormatter.format(dateToday)) ||
                                programDate.equals(keyFormatter.format(dateYesterday)) ||
                                programDate.equals(keyFormatter.format(dateTomorrow)))) {

                            counter++;

                            JSONArray daySchedule = day.getJSONArray(programDate);
                            ArrayList<EPGEvent> events = new ArrayList<>();
                            for (int k = 0; k < daySchedule.length(); k++) {
                                counter++;
                                JSONObject epgEventObj = daySchedule.getJSONObject(k);

                                // If the first event does not start at midnight, a filler event
                                // from 00:00 to its start, titled with the channel name, is
                                // inserted first.
                                if(events.size() == 0 && !epgEventObj.getString("hour").equals("00:00")) {
                                    EPGEvent first = new EPGEvent("00:00", epgEventObj.getString("hour"), name, name, "", "");
                                    events.add(first);
                                }
                                // "hour" and "hour_end" are required; a missing title becomes "-",
                                // and the other fields become empty.
                                EPGEvent epgEvent = new EPGEvent(epgEventObj.getString("hour"),
                                        epgEventObj.getString("hour_end"),
                                        epgEventObj.has("title") ? epgEventObj.getString("title") : "-",
                                        epgEventObj.has("sub-title") ? epgEventObj.getString("sub-title") : "",
                                        epgEventObj.has("category") ? epgEventObj.getString("category") : "",
                                        epgEventObj.has("chunk") ? epgEventObj.getString("chunk") : "");

                                events.add(epgEvent);

                            }
                            // The day is stretched to cover the whole grid. For example, the
                            // placeholder's last entry "23:00"-"00:00" ends at "23:59" instead.
                            if (events.size() > 0) {
                                events.get(0).setStart("00:00");
                                events.get(events.size()-1).setEnd("23:59");
                            }
                            weekProgram.put(programDate, events);
                        }
                    }

                    //Get locked tvChannel data values
                    boolean locked = Util.isLocked(MainActivity.this, id);
                    EPGChannel epgChannel = new EPGChannel(i, name, id, serial, foundByLogo, types, thumb, description, country, sound, codProgram, movie_link, favorite, weekProgram, locked);

                    // Each map gets the channel's list for that day, or null if the channel has
                    // none.
                    epgDataToday.put(epgChannel, epgChannel.getWeekProgram().get(keyFormatter.format(dateToday)));
                    epgDataYesterday.put(epgChannel, epgChannel.getWeekProgram().get(keyFormatter.format(dateYesterday)));
                    epgDataTomorrow.put(epgChannel, epgChannel.getWeekProgram().get(keyFormatter.format(dateTomorrow)));
                }

            } catch (JSONException e) {
                // Error handling matches Login: parse and other I/O errors return to the login
                // screen, and socket errors arm the retry message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Възникна грешка при зареждането!", Toast.LENGTH_LONG).show();
                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                        finish();
                    }
                });
                cancel(true);
                e.printStackTrace();
            }catch (SocketException e) {
                noConnection = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
                e.printStackTrace();
            }catch (SocketTimeoutException e){
                noConnection = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, "Възникна грешка при зареждането!", Toast.LENGTH_LONG).show();
                        Intent loginIntent = new Intent(MainActivity.this, LoginActivity.class);
                        startActivity(loginIntent);
                        finish();
                    }
                });
                cancel(true);
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (noConnection){
                fadeIn.reset();
                fadeIn.cancel();

                fadeOut.reset();
                fadeOut.cancel();

                imageView.clearAnimation();
                imageView.setAnimation(fadeOut);

                isCancelled = true;
                noConnection = false;
                message.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Intent homeIntent = new Intent(MainActivity.this, HomeActivity.class);
            startActivity(homeIntent);
            finish();
            epg.setEPGData(new EPGDataImpl(epgDataToday), "TODAY");
        }
    }

    /**
     * Returns a new random UUID string on every call.
     */
    public String getUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Reads the platform's ANDROID_ID from the secure settings.
     */
    public String getANDROID_ID(){
        return Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

}

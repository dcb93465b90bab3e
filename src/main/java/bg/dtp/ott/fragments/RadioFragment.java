/*
 * Shows a list of radio stations fetched from the server and plays one stream at a time through a
 * MediaPlayer shared by every instance. onCreateView swaps in a fresh player and wires the stop
 * button. onResume hides the footer when nothing is playing, clears the "now listening"
 * notification and starts the Radios task, whose onPostExecute hands the parsed list to a new
 * RadioAdapter. onPause posts notification id 1 only while the player is playing, and onResume and
 * onDestroy cancel that same id. The static startPlaying and stopPlaying act on the shared player.
 */
package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.adapters.RadioAdapter;
import bg.dtp.ott.models.Radio;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player and manager are static, so all instances share them. onCreateView releases the
 * player and puts a new MediaPlayer in its place each time the view is built.
 */
public class RadioFragment extends Fragment {

    // MediaPlayer
    public static MediaPlayer player;

    // Име на пуснатото радио
    public TextView textViewRadioName;

    // Бутон за спиране на радиото
    public ImageView imageViewStopRadio;

    // Нотифи мениджър
    public static NotificationManager manager;

    // Радио футер
    public LinearLayout footer;

    // ArrayList лист радиа
    ArrayList<Radio> list;

    // Радио листвю
    ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radio, container, false);

        // The old player is released before being replaced, so any stream it was playing stops and
        // a rebuilt view always starts silent.
        if (player != null) player.release();
        player = new MediaPlayer();
        listView = view.findViewById(R.id.listView_radios);
        footer = view.findViewById(R.id.footer);
        textViewRadioName = view.findViewById(R.id.textView_radio_name);
        imageViewStopRadio = view.findViewById(R.id.imageView_stop_radio);
        imageViewStopRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // stopPlaying leaves the shared player idle, so a later startPlaying can give it a
                // new data source.
                stopPlaying();

                // Скриване на футера при спиране
                footer.setVisibility(View.GONE);

                // Скриване на футара от адаптера при спиране
                RadioAdapter.oldPosition = 0;
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Връщане върху футара при отварянне и ако слуша на нула го скриваме
        if (player != null && !player.isPlaying()) {
            // This is the same reset the stop button performs, so the adapter state matches a
            // hidden footer after returning to a silent player.
            RadioAdapter.oldPosition = 0;
            footer.setVisibility(View.GONE);
        }

        if(manager != null){
            // Id 1 is the id onPause notifies with, so the notification posted when the fragment
            // was left disappears on return.
            manager.cancel(1);
        }

        // The list is fetched again on every resume; the query carries the login token, the device
        // uuid and name, and cmd=radio.
        new Radios().execute("https://ott-api.example/?token="+ LoginActivity.TOKEN+"&device_uuid="+ MainActivity.DEVICE_UUID+"&device_name="+ MainActivity.DEVICE_NAME+"&cmd=radio");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(manager != null) {
            manager.cancel(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Пускаме нотифи само ако радиото слуша
        if (player != null){
            if(player.isPlaying()){
                // The manager is kept in a static field so onResume or onDestroy of any instance
                // can cancel the notification later.
                manager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification;
                // setShowWhen is used only on API 17 and up, where the builder has it; the older
                // branch builds the same notification without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    notification = new Notification.Builder(getActivity())
                            .setOngoing(true)
                            .setShowWhen(false)
                            .setContentText(textViewRadioName.getText().toString())
                            .setContentTitle("В момента слушате:")
                            .setSmallIcon(R.mipmap.pockettv)
                            .setPriority(Notification.PRIORITY_MAX)
                            .build();
                }
                else {
                    notification = new Notification.Builder(getActivity())
                            .setOngoing(true)
                            .setContentText(textViewRadioName.getText().toString())
                            .setContentTitle("В момента слушате:")
                            .setSmallIcon(R.mipmap.pockettv)
                            .setPriority(Notification.PRIORITY_MAX)
                            .build();
                }
                // FLAG_AUTO_CANCEL removes the notification when it is tapped, while setOngoing
                // keeps it from being swiped away.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                manager.notify(1, notification);
            }
        }
    }

    public static void startPlaying(String streamURL){
        // A reset is needed first because setDataSource only works on an idle player; one that
        // already has a source would throw IllegalStateException.
        stopPlaying();
        try {
            // On IOException the player stays reset and the method returns before preparing, so
            // nothing plays.
            player.setDataSource(streamURL);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // prepareAsync returns at once and buffers in the background; playback begins from the
        // onPrepared callback.
        player.prepareAsync();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                player.start();
            }
        });
    }

    public static void stopPlaying(){
        // reset drops the data source and puts the player back in the idle state.
        player.reset();
        if (player == null)
            player = new MediaPlayer();
    }

    // Взимане на инфо за радио програми от сървъра
    private class Radios extends AsyncTask<String, Void, Void> {

        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {

            // OkHttpClient (библиотека за връзка сървър)
            OkHttpClient client = new OkHttpClient();
            // params[0] is the request URL built in onResume.
            Request request = new Request.Builder().url(params[0]).build();

            try {

                // execute blocks until the response arrives, which is allowed because
                // doInBackground runs on a worker thread.
                Response response = client.newCall(request).execute();
                JSONObject json = new JSONObject(response.body().string());

                result = json.toString();

                // JSONArray за всички изброени радио програми
                JSONArray jArray = json.getJSONArray("items");
                // The fragment's list field is replaced on each run, and onPostExecute reads that
                // field rather than a return value.
                list = new ArrayList<>();

                // Every item becomes a Radio; items without movie_link get a null link. A missing
                // id, serial, name or other read key throws JSONException and ends the loop,
                // leaving the items parsed so far.
                for (int i = 0; i < jArray.length(); i++) {

                    // JSONObject с един масив от радио програма
                    JSONObject object = jArray.getJSONObject(i);

                    // Проверка дали тази радио програма има линк
                    if (object.has("movie_link")) {
                        list.add(new Radio(object.getLong("id"), object.getLong("serial"), object.getString("name"), object.getString("image"), object.getString("thumb"), object.getString("description"), object.getString("country"), object.getString("sound"), object.getString("movie_link")));
                    } else {
                        list.add(new Radio(object.getLong("id"), object.getLong("serial"), object.getString("name"), object.getString("image"), object.getString("thumb"), object.getString("description"), object.getString("country"), object.getString("sound"), null));
                    }
                }

            } catch (JSONException ex) {
                // If parsing fails before list is reassigned, list keeps its value from the
                // previous run, which is null on the first run; onPostExecute still runs.
                ex.printStackTrace();
            }
            catch (SocketTimeoutException ex) {
                // getActivity returns null once the fragment is detached, and the toast is posted
                // to the UI thread because this code runs on a worker.
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so the
                // list view keeps its previous adapter.
                cancel(true);
            }
            catch (ConnectException ex) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                // Same handling as the timeout case, with the no-internet message.
                cancel(true);
            } catch (IOException e) {
                // Other I/O errors are only logged, and onPostExecute still builds an adapter from
                // whatever list holds.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void s) {
            super.onPostExecute(s);

            // A new adapter is built after each completed fetch, and the fragment itself is passed
            // along with the list.
            RadioAdapter adapter = new RadioAdapter(getActivity(), R.layout.radio_item_layout, list, RadioFragment.this);
            listView.setAdapter(adapter);
        }
    }
}

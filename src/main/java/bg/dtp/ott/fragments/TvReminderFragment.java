/*
 * Loads the TV reminders from a remote API and shows them in a RecyclerView. onCreateView sets up
 * the list with a vertical layout and a custom divider. Each onResume builds the request URL from
 * LoginActivity.TOKEN and the MainActivity device fields, then runs GetReminders. That task shows
 * a blocking progress dialog and fetches and parses JSON on a background thread. On success it
 * hands the parsed list and the noReminders view to a new ReminderAdapter; on any caught failure
 * it cancels itself, so only the dialog is dismissed.
 */
package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.adapters.ReminderAdapter;
import bg.dtp.ott.models.Reminder;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TvReminderFragment extends Fragment {
    private RecyclerView listView;
    private ReminderAdapter adapter;
    /**
     * Rebuilt by each GetReminders run on its background thread and returned as the task result.
     */
    private ArrayList<Reminder> list;

    private TextView noReminders;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_reminder, container, false);
        noReminders = view.findViewById(R.id.textView_no_reminder);
        listView = view.findViewById(R.id.listView_tv_reminder);

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        // Replaces the default divider drawable, so rows are separated by R.drawable.divider.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        listView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.e("GET REMinder", "https://ott-api.example/?token=***" + "&device_uuid=" + MainActivity.DEVICE_UUID +
                "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=remainders&for=tv");
        // execute() uses AsyncTask's serial executor, so this load waits behind any other task
        // queued that way.
        new GetReminders().execute("https://ott-api.example/?token=" + LoginActivity.TOKEN +
                "&device_uuid=" + MainActivity.DEVICE_UUID +
                "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=remainders&for=tv");
    }

    /**
     * Callbacks run in this order: onPreExecute, then doInBackground, then onPostExecute on
     * success or onCancelled after cancel(true). Both end paths dismiss the dialog.
     */
    private class GetReminders extends AsyncTask<String, Void, ArrayList<Reminder>> {
        ProgressDialog dialog;
        String response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            // Because it is not cancelable, the back button cannot close it while the request
            // runs; only the task's end callbacks do.
            dialog.setCancelable(false);
            dialog.setMessage("Моля, изчакайте...");
            if (!dialog.isShowing()) {
                dialog.show();
            }

            // Refreshes the shared MainActivity dates, set one day (86,400,000 ms) apart, before
            // loading.
            MainActivity.dateToday = new Date();
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - 24 * 60 * 60 * 1000);
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + 24 * 60 * 60 * 1000);
        }

        // Maps a logo URL to a bundled drawable, falling back to R.drawable.stop
        private int setImage(String url) {
            // Same mapping as in the list fragment: e.g. ".../bnt-1_thumb.png" ends up as
            // "andr_tvlogo_bnt_1", and a name with no drawable falls back to R.drawable.stop.
            String imageName = "andr_tvlogo_" + url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");

            if (imageName.contains("_thumb")) {
                imageName = imageName.replace("_thumb", "");
            }
            if (imageName.contains("-thumb")) {
                imageName = imageName.replace("-thumb", "");
            }
            if (imageName.contains("thumb")) {
                imageName = imageName.replace("thumb", "");
            }
            if (imageName.contains("%20")) {
                imageName = imageName.replace("%20", "");
            }
            if (imageName.contains("-")) {
                imageName = imageName.replace("-", "_");
            }

            int id = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());

            if (id == 0) {
                id = R.drawable.stop;
            }
            return id;
        }

        @Override
        protected ArrayList<Reminder> doInBackground(String[] params) {
            try {
                OkHttpClient okHttpClient = new OkHttpClient();
                Request request = new Request.Builder().url(params[0]).build();
                // A blocking network call, which is allowed here because doInBackground runs off
                // the main thread.
                response = okHttpClient.newCall(request).execute().body().string();

                JSONObject reminderJSON = new JSONObject(response);
                // The response must be an object with an "items" array; a missing key throws
                // JSONException, which cancels the task.
                JSONArray jsonArray = reminderJSON.getJSONArray("items");
                list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                     // "movie_link" is optional and becomes null when absent, while every other
                     // key is required. The description is URL-decoded as UTF-8, and the time
                     // keeps only its first ten characters, with each '/' turned into '.'.
                     if(jsonObject.has("movie_link")){
                         list.add(new Reminder(jsonObject.getLong("id"),
                                 jsonObject.getString("name"),
                                 URLDecoder.decode(jsonObject.getString("description"), "UTF-8"),
                                 jsonObject.getString("thumb"),
                                 1,
                                 jsonObject.getString("time").substring(0, 10).replace("/", "."),
                                 jsonObject.getString("movie_link")));
                     }
                     else {
                         list.add(new Reminder(jsonObject.getLong("id"),
                                 jsonObject.getString("name"),
                                 URLDecoder.decode(jsonObject.getString("description"), "UTF-8"),
                                 jsonObject.getString("thumb"),
                                 1,
                                 jsonObject.getString("time").substring(0, 10).replace("/", "."),null));
                     }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            }catch (final SocketTimeoutException e){
                // doInBackground runs off the main thread, so the toast is posted through
                // runOnUiThread. A detached fragment has no activity, and nothing is shown.
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                // Cancelling skips onPostExecute and lets onCancelled close the dialog, so the
                // list keeps whatever adapter it had before.
                cancel(true);
            } catch (final ConnectException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();
                              }
                          });
                cancel(true);
            }catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            }
            // After cancel(true), AsyncTask passes this value to onCancelled's overload instead of
            // onPostExecute.
            return list;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Reminder> result) {
            super.onPostExecute(result);
            // A new adapter is built on each successful load; noReminders is passed in so the
            // adapter can use it.
            adapter = new ReminderAdapter(getActivity(), R.layout.tv_reminder_item_layout, result ,noReminders);
            listView.setAdapter(adapter);

            // The dialog is always created in onPreExecute, so it is non-null here.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}

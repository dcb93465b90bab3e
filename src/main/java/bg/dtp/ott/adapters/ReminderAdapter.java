/*
 * Adapts a list of reminders to RecyclerView rows that show each reminder's description, time and
 * thumbnail. Tapping a row's trash icon sends a removal GET request on an AsyncTask while a modal
 * progress dialog is shown. Only a request that completes without an exception removes the
 * reminder: its "Reminder:" preference entry is deleted, it is taken out of the shared list, and
 * the row is animated away. The adapter works on the caller's list directly, and updateList must
 * run after every change so the empty text and the index-to-id map stay in step with it.
 */
package bg.dtp.ott.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.models.Reminder;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {
    /**
     * Layout resource that is inflated for every row in onCreateViewHolder.
     */
    private int resource;
    private Context context;
    private ArrayList<Reminder> reminders;
    private TextView emptyText;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    /**
     * Maps each list index to its reminder id. updateList rebuilds it from the current list.
     */
    private HashMap<Integer, Long> IDs;
    private SharedPreferences prefs;

    public ReminderAdapter(Context context, int resource, ArrayList<Reminder> reminders, TextView emptyText) {
        this.resource = resource;
        this.context = context;
        this.reminders = reminders;
        this.emptyText = emptyText;
        inflater = LayoutInflater.from(context);
        IDs = new HashMap<>();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // Runs once at construction so the empty text is correct before the first bind.
        updateList();
    }

    /**
     * Shows emptyText only when the list is empty and records each reminder's id under its index.
     * Call it after any change to reminders.
     */
    private void updateList() {
        // show the empty text only when there are no reminders
        if (reminders.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        } else {
            emptyText.setVisibility(View.GONE);
        }

        Reminder reminder;
        for (int i = 0; i < reminders.size(); i++) {
            reminder = reminders.get(i);
            IDs.put(i, reminder.getId());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = inflater.inflate(resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Reads the holder's current adapter position instead of the position argument. The
        // reminder is final so the click listener below deletes exactly this item.
        final Reminder reminder = reminders.get(holder.getAdapterPosition());

        holder.description.setText(reminder.getDescription());
        holder.date.setText(reminder.getTime());

        // The thumbnail loads asynchronously and is cached in memory and on disk by imageOptions.
        imageLoader.displayImage(reminder.getThumb(), holder.image, imageOptions);

        holder.trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request carries the login token, the device id and name, and the reminder's
                // id with the remove command.
                String url = "https://backend.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=remainders&for=remove&id=" + reminder.getId();
                new AsyncTask<String, Void, String>() {
                    ProgressDialog dialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        dialog = new ProgressDialog(context);
                        // Not cancelable, so the user cannot dismiss the dialog while the request
                        // is still running.
                        dialog.setCancelable(false);
                        dialog.setMessage("Моля, изчакайте...");
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    protected String doInBackground(String... urls) {
                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(urls[0]).build();
                        try {
                            // Runs off the main thread, so the toasts below are posted with
                            // runOnUiThread, which needs the context to be a FragmentActivity.
                            return client.newCall(request).execute().body().string();
                        } catch (ConnectException e) {
                            ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                                }
                            });
                            // cancel(true) makes AsyncTask call onCancelled instead of
                            // onPostExecute, so the reminder stays both in the list and in the
                            // preferences.
                            cancel(true);
                        } catch (SocketTimeoutException e) {
                            ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.slow_internet, Toast.LENGTH_LONG).show();
                                }
                            });
                            cancel(true);
                        } catch (IOException e) {
                            // Other I/O errors cancel too, and the reminder stays.
                            e.printStackTrace();
                            cancel(true);
                        }
                        // Reached only after one of the caught exceptions, and the task has
                        // already been cancelled by then.
                        return "";
                    }

                    @Override
                    protected void onCancelled() {
                        super.onCancelled();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(String response) {
                        super.onPostExecute(response);
                        // remove stored reminder
                        prefs.edit().remove("Reminder:" + reminder.getId()).apply();
                        // Update with the latest reminders
                        reminders.remove(holder.getAdapterPosition());
                        updateList();
                        notifyItemRemoved(holder.getAdapterPosition());

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }.execute(url);
            }
        });
    }

    /**
     * Parses the preference string stored under key as an Intent URI. Returns null if it cannot be
     * parsed.
     */
    public Intent getIntent(String key) {
        Intent intent = null;
        try {
            intent = Intent.parseUri(prefs.getString(key, ""), 0);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return intent;
    }

    @Override
    public int getItemCount() {
        return reminders.size();
    }

    /**
     * Looks up the row's views once, so binding does not have to search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image, trash;
        TextView description, date;
        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);

            description = itemView.findViewById(R.id.description);
            date = itemView.findViewById(R.id.date);

            trash = itemView.findViewById(R.id.imageView_trash);
            image = itemView.findViewById(R.id.imageView_image);
        }
    }
}

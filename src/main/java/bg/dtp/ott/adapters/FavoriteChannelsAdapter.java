/*
 * Binds favourite channels to RecyclerView rows showing a thumbnail, the title of the event
 * current at the adapter's fixed date, a filled star and a lock icon, and keeps an empty-list
 * message in step with the list. Tapping and long-pressing a row run the same connectivity,
 * subscription and lock checks as the channel list, leading to playback or to a PIN dialog that
 * can store a new lock state. Tapping the star sends a remove-favourite request on an AsyncTask; a
 * completed request clears the favourite flag, removes the channel from the shared list and
 * notifies the RecyclerView, while a failed request cancels the task and only dismisses the
 * progress dialog.
 */
package bg.dtp.ott.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.models.Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Rows are read straight from the channels list passed in, so removing an item from that list
 * changes what getItemCount and onBindViewHolder see.
 */
@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class FavoriteChannelsAdapter extends RecyclerView.Adapter<FavoriteChannelsAdapter.ViewHolder> {

    private final Context context;
    private final Date date;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;
    // A view owned by the caller, shown while channels is empty and hidden otherwise; updateList
    // keeps it in step.
    private final TextView emptyText;
    // Maps each list index to the id of the channel at that index, filled by updateList.
    private final HashMap<Integer, Long> IDs;
    private final ArrayList<EPGChannel> channels;
    private final int resource;

    public FavoriteChannelsAdapter(Context context, int layoutResourceId, ArrayList<EPGChannel> channels, Date date, TextView emptyText) {
        this.resource = layoutResourceId;
        this.context = context;
        this.channels = channels;
        this.date = date;
        this.emptyText = emptyText;
        inflater = LayoutInflater.from(context);
        IDs = new HashMap<>();

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));

        // Called here so the empty message matches the initial list before any row is bound.
        updateList();
    }

    // Must run after every change to channels: it toggles the empty message and writes the
    // index-to-id map, e.g. a list of three channels puts keys 0, 1 and 2.
    private void updateList() {
        if (channels.isEmpty()) {
            this.emptyText.setVisibility(View.VISIBLE);
        } else {
            this.emptyText.setVisibility(View.GONE);
        }

        for (int i = 0; i < channels.size(); i++) {
            EPGChannel channel = channels.get(i);
            IDs.put(i, channel.getId());
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates the row without attaching it, since RecyclerView attaches it; the ViewHolder
        // constructor then caches the child views.
        View view = inflater.inflate(resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        // Reads the channel at the holder's adapter position; the event found below is captured by
        // the tap listener, which checks it for null and looks the title up again.
        final EPGChannel channel = channels.get(holder.getAdapterPosition());
        // The click listener below checks it for null and looks the title up again.
        final EPGEvent event = channel.getCurrentEvent(MainActivity.keyFormatter.format(date));
        if (event == null) {
            holder.description.setText("Няма информация");
        } else {
            holder.description.setText(event.getFullTitle());
        }

        imageLoader.displayImage(channel.getThumb(), holder.image, imageOptions);

        // Checks run in order: no network shows a toast, a null movie link shows the
        // no-subscription dialog, a locked channel needs the PIN, otherwise the player opens with
        // the current title or the fixed fallback text.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Resources resources = context.getResources();

                if (!isConnected()) {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                } else {
                    if (channel.getMovieLink() == null) {
                        getOkDialog("Нямате активен абонамент!");
                    } else {
                        if (channel.isLocked()) {
                            // With lock=false the header asks to unlock, and with
                            // isLongClick=false a correct PIN plays the channel without changing
                            // its lock state.
                            getLockChannelDialog(channel, holder, !channel.isLocked(), false);
                        } else {
                            if (event == null) {
                                HomeActivity.getExoPlayerDialog(
                                        channel.getMovieLink(),
                                        channel.getPosition(),
                                        context,
                                        "Няма информация",
                                        channel.getThumb(),
                                        resources);
                            } else {
                                HomeActivity.getExoPlayerDialog(
                                        channel.getMovieLink(),
                                        channel.getPosition(),
                                        context,
                                        channel.getCurrentEvent(MainActivity.keyFormatter.format(date)).getFullTitle(),
                                        channel.getThumb(),
                                        resources);
                            }
                        }
                    }
                }
            }
        });

        // Passing !isLocked() toggles the state, e.g. an unlocked channel gives lock=true and the
        // lock header; returning true consumes the long press so the tap listener does not also
        // run.
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getLockChannelDialog(channel, holder, !channel.isLocked(), true);
                return true;
            }
        });

        // remove from favorites
        holder.star.setImageResource(R.drawable.star_full);
        // Each star tap starts a new AsyncTask that sends a removal request built from the login
        // token, the device fields and the channel id; the list changes only after the request
        // returns.
        holder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AsyncTask<String, Void, String>() {
                    ProgressDialog dialog;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();

                        // The user cannot dismiss it; the task dismisses it in onCancelled or
                        // onPostExecute.
                        dialog = new ProgressDialog(context);
                        dialog.setCancelable(false);
                        dialog.setMessage("Моля, изчакайте...");
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // Runs off the main thread, so the error toasts below go through
                        // runOnUiThread, which needs context to be a FragmentActivity for the cast
                        // to succeed.
                        OkHttpClient client = new OkHttpClient();

                        Request request = new Request.Builder().url(params[0]).build();

                        try {
                            // The body is returned but onPostExecute never reads it, so any
                            // completed response leads to local removal; a failed request cancels.
                            return client.newCall(request).execute().body().string();
                        } catch (ConnectException ex) {
                            ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                                }
                            });
                            // cancel(true) makes AsyncTask call onCancelled instead of
                            // onPostExecute, so after a failed request the channel stays in the
                            // list and only the progress dialog closes.
                            cancel(true);
                        } catch (SocketTimeoutException ex) {
                            ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, R.string.slow_internet, Toast.LENGTH_LONG).show();
                                }
                            });
                            cancel(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancel(true);
                        }

                        // Reached only after a caught exception has cancelled the task, so this
                        // value never reaches onPostExecute.
                        return "";
                    }

                    @Override
                    protected void onCancelled() {
                        // Dismisses the progress dialog when a failed request cancelled the
                        // task.
                        super.onCancelled();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    protected void onPostExecute(String res) {
                        super.onPostExecute(res);

                        // The star shows empty and the channel's favourite flag is cleared before
                        // the row leaves the list; the tag records which drawable is shown.
                        holder.star.setImageResource(R.drawable.star_empty);
                        holder.star.setTag(R.drawable.star_empty);
                        channel.setFavorite(false);

                        // The adapter position is read before the RecyclerView is notified, so
                        // remove and notifyItemRemoved use the same index; e.g. removing index 1
                        // of three leaves two channels, updateList rewrites keys 0 and 1, and row
                        // 1 is removed from the view.
                        channels.remove(holder.getAdapterPosition());
                        updateList();
                        notifyItemRemoved(holder.getAdapterPosition());

                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }.execute(
                        "https://backend.example" +
                                "/?token=" + LoginActivity.TOKEN +
                                "&device_uuid=" + MainActivity.DEVICE_UUID +
                                "&device_name=" + MainActivity.DEVICE_NAME +
                                "&cmd=favorite" +
                                "&id=" + channel.getId() +
                                "&for=remove" +
                                "&from=tv"
                );
            }
        });

        // show the lock icon for locked channels
        if (channel.isLocked()) {
            holder.lock.setVisibility(View.VISIBLE);
        } else {
            holder.lock.setVisibility(View.GONE);
        }
    }

    // True only when an active network exists and reports itself connected; no active network
    // gives false.
    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    // PIN prompt: lock picks the header text and, for a long press, the state to store, while
    // isLongClick chooses between storing that state and starting playback.
    private void getLockChannelDialog(
            final EPGChannel channel,
            final ViewHolder holder,
            final boolean lock,
            final boolean isLongClick
    ) {
        // A titleless dialog sized to its content, centred, with a transparent window background
        // so only the layout's own background shows.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView header = dialog.findViewById(R.id.header);
        if (lock) {
            header.setText("Моля, въведете пин за заключване на канала!");
        } else {
            header.setText("Моля, въведете пин за отключване на канала!");
        }

        final Button button = dialog.findViewById(R.id.ok);
        final EditText pin = dialog.findViewById(R.id.pin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the PIN is checked, so a wrong PIN ends with a toast
                // alone and the prompt must be opened again.
                dialog.dismiss();

                final Resources resources = context.getResources();

                // With a correct PIN, a long press stores the lock state through Util, then
                // updates the channel and the row icon so the list matches without a rebind; a tap
                // looks up the current event again and opens the player, using the fixed text when
                // it is null.
                if (Util.isCorrectPin(context, pin.getText().toString())) {
                    if (isLongClick) {
                        if (lock) {
                            Util.lockChannel(context, channel.getId());
                        } else {
                            Util.unlockChannel(context, channel.getId());
                        }

                        channel.setLocked(lock);
                        holder.lock.setVisibility(lock ? View.VISIBLE : View.GONE);
                    } else {
                        if (channel.getCurrentEvent(MainActivity.keyFormatter.format(date)) == null) {
                            HomeActivity.getExoPlayerDialog(
                                    channel.getMovieLink(),
                                    channel.getPosition(),
                                    context,
                                    "Няма информация",
                                    channel.getThumb(),
                                    resources);
                        } else {
                            HomeActivity.getExoPlayerDialog(
                                    channel.getMovieLink(),
                                    channel.getPosition(),
                                    context,
                                    channel.getCurrentEvent(MainActivity.keyFormatter.format(date)).getFullTitle(),
                                    channel.getThumb(),
                                    resources);
                        }
                    }
                } else {
                    Toast.makeText(context, "Грешен пин!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // White text while the button has focus and the red colour resource otherwise, so the
        // focused button stands out.
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(Color.WHITE);
                } else {
                    ((Button) v).setTextColor(ContextCompat.getColor(context, R.color.red));
                }
            }
        });

        dialog.show();
    }

    // Shows a single-message dialog: the text goes in the header, the body view is hidden, and the
    // OK button only dismisses it.
    private void getOkDialog(String infoText) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TextView header = dialog.findViewById(R.id.header);
        final TextView body = dialog.findViewById(R.id.body);
        body.setVisibility(View.GONE);
        header.setText(infoText);
        final Button button = dialog.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // Counts the live list, so the count drops by one as soon as onPostExecute removes a
        // channel.
        return channels.size();
    }

    // Looks up the row's child views once at creation; the inflated layout must contain each of
    // these ids, including the star.
    public static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView description;
        ImageView star;
        ImageView image;
        ImageView lock;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout);
            description = itemView.findViewById(R.id.description);
            star = itemView.findViewById(R.id.imageView_star);
            image = itemView.findViewById(R.id.imageView_image);
            lock = itemView.findViewById(R.id.imageView_lock);
        }
    }
}

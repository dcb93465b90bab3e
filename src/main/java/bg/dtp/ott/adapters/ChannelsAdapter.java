/*
 * Binds each EPG channel to a list row that shows its current programme title, favourite star,
 * lock icon and thumbnail, and it wires the row's taps. A tap checks connectivity, then the stream
 * link, then the lock state, and then calls HomeActivity.getExoPlayerDialog. A locked channel
 * first goes through the PIN dialog, which a long press also uses to toggle the lock. The star
 * sends a favourite add or remove request on an AsyncTask, and it updates the channel flag and the
 * star's tag only once the request finishes. The date given at construction is the one point in
 * time used for every event lookup.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.fragments.TvListFragment;
import bg.dtp.ott.models.Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * An ArrayAdapter over the caller's channel list. Rows are recycled through ViewHolder, and every
 * listener captures the channel and holder of the current bind.
 */
public class ChannelsAdapter extends ArrayAdapter<EPGChannel> {

    private final Context context;
    private final ArrayList<EPGChannel> channels;
    /**
     * Fixed at construction. Every current-event lookup formats this same date with
     * MainActivity.keyFormatter, so the shown titles do not move on as time passes.
     */
    private final Date date;
    private final LayoutInflater inflater;
    /**
     * The layout inflated for each new row. It must contain the ids read in getView, or
     * findViewById returns null and the first setText or setImageResource fails.
     */
    private final int resource;
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;
    private final TvListFragment fragment;

    public ChannelsAdapter(Context context, int resource, ArrayList<EPGChannel> channels, Date date, TvListFragment fragment) {
        super(context, resource, channels);
        this.resource = resource;
        this.context = context;
        this.channels = channels;
        this.date = date;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
        // Thumbnails are cached both in memory and on disk, so scrolling back to a row does not
        // download its image again.
        imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so this call touches the shared instance and
        // not one owned by this adapter.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        // The item comes from the list passed to the constructor, so changes to that list show
        // here after notifyDataSetChanged.
        final EPGChannel channel = getItem(position);
        final ViewHolder viewHolder;

        View row;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // child views are looked up once. A recycled row reuses the holder stored in its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            row = inflater.inflate(resource, parent, false);
            viewHolder.layout = row.findViewById(R.id.layout);
            viewHolder.description = row.findViewById(R.id.description);
            viewHolder.star = row.findViewById(R.id.imageView_star);
            viewHolder.image = row.findViewById(R.id.imageView_image);
            viewHolder.lock = row.findViewById(R.id.imageView_lock);
            // The holder is stored as the row tag, and the else branch casts it back. Any row
            // passed in as convertView must therefore come from this adapter.
            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        // The event is looked up once per bind, from the fixed date formatted by keyFormatter. The
        // click handler checks it for null and looks the title up again.
        final EPGEvent event = channel.getCurrentEvent(MainActivity.keyFormatter.format(date));
        // A channel with no event at the bind date shows a fixed placeholder text in place of a
        // title.
        if (event == null) {
            viewHolder.description.setText("Няма информация");
        } else {
            viewHolder.description.setText(event.getFullTitle());
        }
        // The favourite flag is read as an int, where 1 means favourite. Any other value shows the
        // empty star.
        if (channel.isFavorite() == 1) {
            viewHolder.star.setImageResource(R.drawable.star_full);
            // The tag holds the drawable id shown, so the star click can tell which state is on
            // screen without reading the image.
            viewHolder.star.setTag(R.drawable.star_full);
        } else {
            viewHolder.star.setImageResource(R.drawable.star_empty);
            viewHolder.star.setTag(R.drawable.star_empty);
        }

        // GONE, not INVISIBLE, is used here, so an unlocked row gives up the icon's space.
        if (channel.isLocked()) {
            viewHolder.lock.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lock.setVisibility(View.GONE);
        }

        // Every bind reassigns the image, so a recycled row has its old thumbnail replaced by the
        // one for this channel's URL.
        imageLoader.displayImage(channel.getThumb(), viewHolder.image, imageOptions);

        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Resources resources = context.getResources();

                // With no active network, a toast is shown and nothing else happens. No dialog or
                // player opens.
                if (!isConnected()) {
                    Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                } else {
                    // The checks run in order. A missing stream link shows the subscription
                    // message even for a locked channel, and only channels with a link reach the
                    // PIN prompt or the player.
                    if (channel.getMovieLink() == null) {
                        getOkDialog("Нямате активен абонамент!");
                    } else if (channel.isLocked()) {
                        // For a locked channel, lock is false, so the prompt asks for the unlock
                        // PIN. Because isLongClick is false, a correct PIN only plays the stream
                        // and the lock state stays as it is.
                        getLockChannelDialog(channel, viewHolder, !channel.isLocked(), false);
                    } else {
                        // A null event captured at bind time plays with the placeholder title.
                        // Otherwise the current event is looked up again from the same date for
                        // its title.
                        if (event == null) {
                            HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), context, "Няма информация", channel.getThumb(), resources);
                        } else
                            HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), context, channel.getCurrentEvent(MainActivity.keyFormatter.format(date)).getFullTitle(), channel.getThumb(), resources);
                    }
                }

            }
        });
        // A long press opens the PIN dialog in toggle mode. For an unlocked channel, lock is true,
        // so a correct PIN locks it. For a locked one, lock is false, so a correct PIN unlocks it.
        viewHolder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getLockChannelDialog(channel, viewHolder, !channel.isLocked(), true);
                // Returning true consumes the long press, so the normal click handler does not
                // also fire.
                return true;
            }
        });

        viewHolder.star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Adds only when the model says not favourite and the star is showing empty. Every
                // other case sends the remove request. For example, isFavorite() returning 1
                // always removes.
                if (channel.isFavorite() == 0 && viewHolder.star.getTag().equals(R.drawable.star_empty)) {

                    AsyncTask<String, Void, String> addToFavoriteAsyncTask = new AsyncTask<String, Void, String>() {

                        private ProgressDialog dialog;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            dialog = new ProgressDialog(context);
                            // The dialog cannot be cancelled, so the back key cannot dismiss it.
                            // It closes only in onCancelled or onPostExecute.
                            dialog.setCancelable(false);
                            dialog.setMessage("Моля, изчакайте...");
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }

                        @Override
                        protected String doInBackground(String... f_url) {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url(f_url[0])
                                    .build();

                            // ConnectException and SocketTimeoutException both extend IOException,
                            // so they must be caught before the general IOException clause or they
                            // would be unreachable.
                            try {
                                // The response body is read to a string only to finish the
                                // request. onPostExecute does not inspect it, so any completed
                                // HTTP reply counts as success.
                                return client.newCall(request).execute().body().string();
                            } catch (ConnectException e) {
                                ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // doInBackground runs off the main thread, so the toast is
                                        // posted through runOnUiThread. This cast needs the
                                        // adapter's context to be a FragmentActivity.
                                        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // Cancelling makes AsyncTask call onCancelled in place of
                                // onPostExecute. The star and the favourite flag therefore stay
                                // unchanged, and the progress dialog still closes.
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
                                e.printStackTrace();
                                cancel(true);
                            }

                            // This line is reached only after a caught exception. By then the task
                            // is cancelled, so this empty result is never delivered to
                            // onPostExecute.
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
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);

                            // The star image, its tag and the model flag are updated together, so
                            // the next tap sees a consistent state and sends a remove.
                            viewHolder.star.setImageResource(R.drawable.star_full);
                            viewHolder.star.setTag(R.drawable.star_full);

                            channel.setFavorite(true);

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        }
                    };
                    // The query carries the login token, device uuid and name, the favourite
                    // command and the channel id. The for value selects adding to the TV
                    // favourites.
                    addToFavoriteAsyncTask.execute("https://service.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=favorite&id=" + channel.getId() + "&for=tv");

                } else {

                    // Mirrors the add task step for step. The only differences are the request's
                    // for and from values and the final state: empty star, tag and false flag.
                    AsyncTask<String, Void, String> removeFromFavoriteAsyncTask = new AsyncTask<String, Void, String>() {

                        private ProgressDialog dialog;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            dialog = new ProgressDialog(context);
                            dialog.setCancelable(false);
                            dialog.setMessage("Моля, изчакайте...");
                            if (!dialog.isShowing()) {
                                dialog.show();
                            }
                        }

                        @Override
                        protected String doInBackground(String... f_url) {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url(f_url[0])
                                    .build();

                            try {
                                return client.newCall(request).execute().body().string();
                            } catch (ConnectException e) {
                                ((FragmentActivity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
                                    }
                                });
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
                                e.printStackTrace();
                                cancel(true);
                            }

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
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);

                            viewHolder.star.setImageResource(R.drawable.star_empty);
                            viewHolder.star.setTag(R.drawable.star_empty);

                            channel.setFavorite(false);

                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    };
                    // The same favourite command as the add request, but with a remove value and a
                    // from value that names the TV list.
                    removeFromFavoriteAsyncTask.execute("https://service.example/?token=" + LoginActivity.TOKEN + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=favorite&id=" + channel.getId() + "&for=remove&from=tv");

                }
            }
        });

        return row;
    }

    /**
     * Returns false when there is no active network, because getActiveNetworkInfo returns null in
     * that case. It also returns false when a network exists but is not connected.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows the PIN prompt. With isLongClick it sets the lock state to lock. Without it, a correct
     * PIN plays the channel.
     */
    private void getLockChannelDialog(EPGChannel channel, ViewHolder holder, boolean lock, boolean isLongClick) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);

        // Wrap-content size, a centred position and a transparent background let the dialog layout
        // draw its own frame.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView header = dialog.findViewById(R.id.header);
        // The header only reflects the lock argument. Tap handling reads isLongClick to decide
        // between toggling the lock and playing the channel.
        if (lock)
            header.setText("Моля, въведете пин за заключване на канала!");
        else
            header.setText("Моля, въведете пин за отключване на канала!");

        final Button button = dialog.findViewById(R.id.ok);
        final EditText pin = dialog.findViewById(R.id.pin);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the PIN is checked, so after a wrong PIN the user has
                // to start again with a new tap or long press.
                dialog.dismiss();

                Resources resources = context.getResources();

                // Any PIN that Util.isCorrectPin rejects only shows the wrong-PIN toast, with no
                // change to the lock or playback.
                if (Util.isCorrectPin(context, pin.getText().toString())) {
                    if (isLongClick) {
                        if (lock)
                            Util.lockChannel(context, channel.getId());
                        else
                            Util.unlockChannel(context, channel.getId());

                        // The stored lock, the model flag and the row's icon are all updated, so
                        // the current row matches without a rebind.
                        channel.setLocked(lock);
                        holder.lock.setVisibility(lock ? View.VISIBLE : View.GONE);
                    } else {
                        // The event is looked up from the adapter's fixed date at the moment of
                        // the tap, with the same placeholder title used when there is none.
                        if (channel.getCurrentEvent(MainActivity.keyFormatter.format(date)) == null)
                            HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), context, "Няма информация", channel.getThumb(), resources);
                        else
                            HomeActivity.getExoPlayerDialog(channel.getMovieLink(), channel.getPosition(), context, channel.getCurrentEvent(MainActivity.keyFormatter.format(date)).getFullTitle(), channel.getThumb(), resources);
                    }
                } else {
                    Toast.makeText(context, "Грешен пин!", Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.show();


    }

    /**
     * A one-button notice. The body view is hidden, so only the message in the header shows, and
     * OK just dismisses the dialog.
     */
    private void getOkDialog(String message){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView header = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);
        body.setVisibility(View.GONE);
        header.setText(message);

        final Button button = dialog.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();

    }

    /**
     * Caches the row's child views so that recycled rows skip findViewById. The click listeners
     * capture the holder so they can update the star and lock icons in place.
     */
    private class ViewHolder {
        LinearLayout layout;
        TextView description;
        ImageView star;
        ImageView image;
        ImageView lock;
    }
}

/*
 * Binds each EPG channel to a list row showing its thumbnail, the title of the event current at
 * the adapter's fixed date, and a lock icon, and turns taps on the row into playback or PIN
 * prompts. getView reuses rows through a ViewHolder stored as the row tag and installs fresh click
 * and long-click listeners on every bind. A tap checks connectivity, then the movie link, then the
 * lock flag before handing the stream to HomeActivity.getExoPlayerDialog, and a locked channel
 * first goes through getLockChannelDialog. A long press opens the same PIN dialog to toggle the
 * lock, which is stored through Util and mirrored on the channel object and its row.
 */
package bg.dtp.ott.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import androidx.core.content.ContextCompat;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.epg.domain.EPGChannel;
import bg.dtp.ott.epg.domain.EPGEvent;
import bg.dtp.ott.models.Util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.Date;

/**
 * The base ArrayAdapter holds the same list passed to the constructor, and getItem reads rows from
 * it.
 */
public class ExoPlayerListAdapter extends ArrayAdapter<EPGChannel> {

    private final Context context;
    /**
     * Its formatted key selects each channel's current event; it is set once, so rows keep showing
     * the same event until a new adapter is built.
     */
    private final Date date;
    private final LayoutInflater inflater;
    private final ArrayList<EPGChannel> channels;
    private final int resource;
    /**
     * The shared Universal Image Loader instance, used with options that cache thumbnails in
     * memory and on disk so rebinding a row does not refetch its image.
     */
    private final ImageLoader imageLoader;
    private final DisplayImageOptions imageOptions;

    public ExoPlayerListAdapter(Context context, int layoutResourceId, ArrayList<EPGChannel> channels, Date date) {
        super(context, layoutResourceId, channels);
        this.resource = layoutResourceId;
        this.context = context;
        this.channels = channels;
        this.date = date;
        inflater = LayoutInflater.from(context);

        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // Initialises the process-wide loader with default settings from this context before
        // getView calls displayImage.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EPGChannel channel = getItem(position);
        final ViewHolder holder;
        final View result;

        // A null convertView means there is no row to recycle: inflate one without attaching it,
        // since the list attaches it, and cache its child views in a holder set as the tag;
        // otherwise the recycled row's tag supplies the views.
        if (convertView == null) {
            holder = new ViewHolder();
            result = inflater.inflate(resource, parent, false);
            holder.layout = result.findViewById(R.id.layout);
            holder.description = result.findViewById(R.id.description);
            holder.image = result.findViewById(R.id.imageView_image);
            holder.lock = result.findViewById(R.id.imageView_lock);
            result.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        // Looked up once per bind; the click listener checks it for null and looks the title up
        // again. The key is the date formatted with keyFormatter, and null means no
        // event.
        final EPGEvent event = channel.getCurrentEvent(MainActivity.keyFormatter.format(date));
        if (event == null) {
            holder.description.setText("Няма информация");
        } else {
            holder.description.setText(event.getFullTitle());
        }

        // Visibility is set in both branches because a recycled row may still show the icon state
        // of a different channel.
        if (channel.isLocked()) {
            holder.lock.setVisibility(View.VISIBLE);
        } else {
            holder.lock.setVisibility(View.GONE);
        }

        imageLoader.displayImage(channel.getThumb(), holder.image, imageOptions);

        // The listener is replaced on every bind so it captures this position's channel, holder
        // and event instead of those of the row's earlier channel.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Resources resources = context.getResources();

                // Checks run in order: no network shows a toast, a null movie link shows the
                // no-subscription dialog, a locked channel needs the PIN, and only then does
                // playback start.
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
                            // Both branches open the player with the same link, position, thumb
                            // and resources; only the shown title differs, falling back to the
                            // fixed text when there is no current event.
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

        // Passing !isLocked() asks to lock an unlocked channel and unlock a locked one, e.g.
        // isLocked()=true gives lock=false and the unlock header; returning true consumes the long
        // press so the tap listener does not also run.
        holder.layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                getLockChannelDialog(channel, holder, !channel.isLocked(), true);
                return true;
            }
        });

        return result;
    }

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        return (activeNetwork != null && activeNetwork.isConnected());
    }

    /**
     * Holds the row's child views, found once at inflation, so each bind skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        LinearLayout layout;
        TextView description;
        ImageView image;
        ImageView lock;
    }

    /**
     * PIN prompt. lock picks the header text and, for a long press, the state to store.
     * isLongClick selects between storing the lock state and starting playback.
     */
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
                // alone and the user must open the prompt again.
                dialog.dismiss();

                final Resources resources = context.getResources();

                // With a correct PIN, a long press stores the new lock state through Util, then
                // updates the channel object and the row icon so the list matches without a
                // rebind; a tap instead starts playback.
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
                        // The current event is looked up again at the adapter's date, and null
                        // falls back to the fixed text as in the tap listener.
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

    /**
     * Shows a single-message dialog: the text goes in the header, the body view is hidden, and the
     * OK button only dismisses it.
     */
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
}

package bg.dtp.ott.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.fragments.RadioFragment;
import bg.dtp.ott.models.Radio;

import java.util.ArrayList;

/**
 * Lists the radio stations of RadioFragment with logo, name and description. A tap plays the
 * station and shows the fragment's footer with its name.
 */
public class RadioAdapter extends ArrayAdapter<Radio> {

    /**
     * The playing row as position + 1, so 0 means nothing plays. RadioFragment and
     * ExoPlayerActivity set it back to 0 when they stop the player.
     */
    public static int oldPosition;

    private final Context context;
    private final LayoutInflater inflater;
    private final int resource;
    private final RadioFragment fragment;

    public RadioAdapter(Context context, int resource, ArrayList<Radio> radios, RadioFragment fragment) {
        super(context, resource, radios);
        this.resource = resource;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final Radio radio = getItem(position);
        final ViewHolder viewHolder;

        View row;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            row = inflater.inflate(resource, parent, false);
            viewHolder.layout = row.findViewById(R.id.layout);
            viewHolder.image = row.findViewById(R.id.imageView_image);
            viewHolder.name = row.findViewById(R.id.textView_name);
            viewHolder.description = row.findViewById(R.id.description);
            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        viewHolder.name.setText(radio.getName());
        viewHolder.description.setText(radio.getDescription());

        HomeActivity.imageLoader.displayImage(radio.getThumb(), viewHolder.image, HomeActivity.imageOptions);

        // Set on every bind so a recycled row plays its own station.
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A station without a link (no or empty movie_link) means no active subscription.
                if (radio.getMovieLink() == null || radio.getMovieLink().equals("")) {
                    getOkDialog("Нямате активен абонамент!");
                    return;
                }

                // A tap on the station already playing leaves it playing.
                if (oldPosition != position + 1) {
                    RadioFragment.startPlaying(radio.getMovieLink());
                    oldPosition = position + 1;
                }

                // Показване на футера с името на радиото
                fragment.textViewRadioName.setText(radio.getName());
                fragment.footer.setVisibility(View.VISIBLE);
            }
        });

        return row;
    }

    private void getOkDialog(String message){

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);

        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView header = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);
        // Only the header carries the message. The body view is hidden.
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
     * Caches the row's child views and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        LinearLayout layout;
        ImageView image;
        TextView name;
        TextView description;
    }
}

package bg.dtp.ott.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dtp.ott.R;
import bg.dtp.ott.fragments.TvFragment;
import bg.dtp.ott.fragments.TvListFragment;
import bg.dtp.ott.models.Genres;

import java.util.ArrayList;

/**
 * Lists the genres in TvFragment's filter dialog. A tap closes the dialog and shows the channel
 * list of that genre, or of all channels for "Всички" (id 0).
 */
public class GenresAdapter extends ArrayAdapter<Genres> {

    private final LayoutInflater inflater;
    private final int resource;
    private final TvFragment fragment;

    public GenresAdapter(Context context, int resource, ArrayList<Genres> genres, TvFragment fragment) {
        super(context, resource, genres);
        this.resource = resource;
        this.inflater = LayoutInflater.from(context);
        this.fragment = fragment;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        final Genres genre = getItem(position);
        final ViewHolder viewHolder;

        View row;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            row = inflater.inflate(resource, parent, false);
            viewHolder.name = row.findViewById(R.id.textView_genre);
            row.setTag(viewHolder);
        } else {
            row = convertView;
            viewHolder = (ViewHolder) row.getTag();
        }

        viewHolder.name.setText(genre.getName());

        // Set on every bind so a recycled row opens its own genre.
        viewHolder.name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.myDialog.dismiss();

                // TvListFragment drops the first five characters ("Жанр:") and compares the rest
                // with EPGChannel.getType(); "" lists every channel.
                Bundle bundle = new Bundle();
                bundle.putString("genre", genre.getId() == 0 ? "" : "Жанр:" + genre.getName());
                TvListFragment tvListFragment = new TvListFragment();
                tvListFragment.setArguments(bundle);
                fragment.replaceFragment(tvListFragment);
            }
        });

        return row;
    }

    /**
     * Caches the row's name view and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    private class ViewHolder {
        TextView name;
    }
}

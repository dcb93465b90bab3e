/*
 * Shows the channels marked as favorite, taken from EPG data already held in
 * MainActivity.epgDataToday rather than from a new request. Each onResume starts GetFavorites. Its
 * onPreExecute shows a progress dialog unless the fragment is returning from a pause, then resets
 * the static today, yesterday and tomorrow dates on MainActivity. Its doInBackground keeps the
 * channels whose isFavorite() is 1. Its onPostExecute gives them, with today's date and the
 * noFavorites view, to a new FavoriteChannelsAdapter. isPaused is set in onPause and cleared by
 * the next onPreExecute.
 */
package bg.dtp.ott.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.adapters.FavoriteChannelsAdapter;
import bg.dtp.ott.epg.domain.EPGChannel;

import java.util.ArrayList;
import java.util.Date;

public class TvFavoritesFragment extends Fragment {

    private RecyclerView listView;

    private TextView noFavorites;

    /**
     * Starts false, so the first load shows the dialog; every later resume follows an onPause and
     * loads silently.
     */
    private boolean isPaused;

    // Адаптер за канали
    private FavoriteChannelsAdapter adapter;

    // ArrayList лист канали
    private ArrayList<EPGChannel> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_favorites, container, false);

        noFavorites = view.findViewById(R.id.textView_no_favorites);
        listView = view.findViewById(R.id.listView_tv_favorites);
        // A vertical divider drawable is placed between rows.
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.divider));
        listView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        new GetFavorites().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    class GetFavorites extends AsyncTask<String, Void, ArrayList<EPGChannel>> {

        // Дефиниране на ProgressDialog за показване на съобщителен прозорец
        // по време на зареждане
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The flag is cleared here, so only the resume right after a pause skips the dialog.
            if (isPaused) {
                isPaused = false;
            } else {
                dialog = new ProgressDialog(getActivity());
                dialog.setCancelable(false);
                dialog.setMessage("Моля, изчакайте...");
                if (!dialog.isShowing())
                    dialog.show();
            }

            // Дата днес
            MainActivity.dateToday = new Date();
            // Дата вчера
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - 24 * 60 * 60 * 1000);
            // Дата утре
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + 24 * 60 * 60 * 1000);
        }

        /**
         * Maps a logo URL to a drawable name. Example: ".../news-1_thumb.png" gives
         * "andr_tvlogo_news-1_thumb", then "andr_tvlogo_news-1", then "andr_tvlogo_news_1".
         * "_thumb" and "-thumb" go before the bare "thumb", so no separator is left behind.
         * Hyphens are replaced last, after "-thumb" has been matched. A name without a '.' is
         * taken whole.
         */
        private int setImage(String url){
            // Text after the last '/' is kept, then only the final extension is removed, e.g.
            // "logo.v2.png" gives "logo.v2".
            String filename = url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
            String ch_name = "andr_tvlogo_" + filename;

            if (ch_name.contains("_thumb")){
                ch_name = ch_name.replace("_thumb", "");
            }
            if (ch_name.contains("-thumb")){
                ch_name = ch_name.replace("-thumb", "");
            }
            // This catches "thumb" with no separator, e.g. "andr_tvlogo_newsthumb" becomes
            // "andr_tvlogo_news".
            if (ch_name.contains("thumb")){
                ch_name = ch_name.replace("thumb", "");
            }
            // Encoded spaces are dropped, e.g. "my%20tv" becomes "mytv".
            if(ch_name.contains("%20")){
                ch_name = ch_name.replace("%20", "");
            }
            if(ch_name.contains("-")) {
                ch_name = ch_name.replace("-", "_");
            }

            // getIdentifier returns 0 when no drawable in the app package has that name.
            final int id = getResources().getIdentifier(ch_name, "drawable", getActivity().getPackageName());

            if(id ==0){
                // When no logo matches, the stop drawable is used in its place.
                return R.drawable.stop;
            }else{
                return id;
            }
        }

        @Override
        protected ArrayList<EPGChannel> doInBackground(String... params) {

            // The list field is replaced on each run. Its order follows the key iteration of
            // epgDataToday, which is read here on the worker thread.
            list = new ArrayList<>();

            for (EPGChannel channel : MainActivity.epgDataToday.keySet()) {
                // Only the exact value 1 counts as favorite.
                if (channel.isFavorite() == 1)
                    list.add(channel);
            }

            return list;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // dialog is null when the run skipped it after a pause.
            if(dialog != null){
                if(dialog.isShowing())
                    dialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<EPGChannel> result) {
            super.onPostExecute(result);

            // The adapter gets the date just set in onPreExecute and the empty-state text view, to
            // which it alone has access here.
            adapter = new FavoriteChannelsAdapter(getActivity(), R.layout.tv_favorites_item_layout, result, MainActivity.dateToday, noFavorites);
            listView.setAdapter(adapter);

            if(dialog != null){
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }
    }
}

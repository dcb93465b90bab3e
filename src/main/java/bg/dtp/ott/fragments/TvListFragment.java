/*
 * Shows the TV channel list, optionally narrowed to one channel type, with a search bar that can
 * be toggled to filter it. onCreateView reads the "genre" argument and wires the host
 * HomeActivity's search button and the text field. Each onResume starts a GetList task, which
 * refreshes the shared MainActivity dates, collects channels from MainActivity.epgDataToday off
 * the main thread and then, back on it, builds a ChannelsAdapter for the ListView. The search
 * watcher filters through that adapter, so it works on whatever the most recent load produced.
 */
package bg.dtp.ott.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.adapters.ChannelsAdapter;
import bg.dtp.ott.epg.domain.EPGChannel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class TvListFragment extends Fragment {
    private ListView listView;
    private ChannelsAdapter adapter;
    /**
     * Filled on the background thread by GetList and handed to the adapter as the task result.
     */
    private ArrayList<EPGChannel> list;
    /**
     * An empty string means no type filter; it is never null once onCreateView has run.
     */
    private String genre;

    private boolean isPaused;
    /**
     * Tracks whether the search bar is open; the search button's click listener flips it on each
     * press.
     */
    boolean isVisible;

    public LinearLayout searchBar;
    public EditText search;
    public InputMethodManager imm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_list, container, false);
        listView = view.findViewById(R.id.listView_tv_list);

        if (getArguments() != null) {
            // A missing "genre" argument and a null value both become "", which GetList treats as
            // "all channels".
            genre = getArguments().getString("genre") != null ? getArguments().getString("genre") : "";
        } else {
            genre = "";
        }

        search = view.findViewById(R.id.search);
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        searchBar = view.findViewById(R.id.searchbar);

        ((HomeActivity)getActivity()).searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening shows the bar, focuses the field and asks for the keyboard; closing
                // reverses each step and swaps the icon back.
                if (!isVisible) {
                    ((HomeActivity)getActivity()).searchButton.setImageResource(R.drawable.search_active);
                    searchBar.setVisibility(LinearLayout.VISIBLE);
                    search.requestFocus();
                    imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                    isVisible = true;
                }
                else {
                    ((HomeActivity)getActivity()).searchButton.setImageResource(R.drawable.search_unactive);
                    searchBar.setVisibility(LinearLayout.GONE);
                    imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                    isVisible = false;
                }
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // A query starting with a space is wiped. setText("") fires this callback again
                // with empty text, which then reaches the filter branch and clears any filtering.
                if (charSequence.toString().startsWith(" ")) {
                    search.setText("");
                }
                else {
                    adapter.getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The icon is reset only while the bar is hidden, so an open search keeps its active icon
        // across a resume.
        if (searchBar.getVisibility() == LinearLayout.GONE) {
            ((HomeActivity)getActivity()).searchButton.setImageResource(R.drawable.search_unactive);
        }

        // Runs on the thread pool instead of AsyncTask's serial default, so it is not queued
        // behind other tasks.
        new GetList().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides the keyboard in case the search field still held it when the fragment is
        // destroyed.
        imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }

    class GetList extends AsyncTask<String, Void, ArrayList<EPGChannel>> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            MainActivity.dateToday = new Date();
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which still fits in an int before
            // being added to the long time.
            MainActivity.dateYesterday = new Date(MainActivity.dateToday.getTime() - 24 * 60 * 60 * 1000);
            MainActivity.dateTomorrow = new Date(MainActivity.dateToday.getTime() + 24 * 60 * 60 * 1000);
        }

        // Maps a logo URL to a bundled drawable, falling back to R.drawable.stop
        private int setImage(String url) {
            // A name without a '.' after the last '/' is taken whole. For example,
            // ".../bnt-1_thumb.png" becomes "andr_tvlogo_bnt_1".
            String imageName = "andr_tvlogo_" + url.substring(url.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");

            // Order matters: "_thumb" and "-thumb" are removed first so their separator goes too,
            // and the bare "thumb" pass then catches any other form. E.g. "nova%20tv-thumb" gives
            // "andr_tvlogo_nova%20tv", then "andr_tvlogo_novatv".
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
            // Hyphens become underscores last, after "-thumb" has already been stripped whole.
            if (imageName.contains("-")) {
                imageName = imageName.replace("-", "_");
            }

            // getIdentifier returns 0 when no drawable has that name, which triggers the fallback
            // below.
            int id = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());

            if (id == 0) {
                id = R.drawable.stop;
            }
            return id;
        }

        @Override
        protected ArrayList<EPGChannel> doInBackground(String[] params) {
            list = new ArrayList<EPGChannel>();
            // Takes every key of epgDataToday, in the map's iteration order.
            if (genre.equals("")) {
                Iterator<EPGChannel> it = MainActivity.epgDataToday.keySet().iterator();
                while (it.hasNext()) {
                    EPGChannel channel = it.next();
                    list.add(channel);
                }
            }
            else if (!genre.equals("")) {
                // A non-empty genre carries five leading characters before the type name; e.g.
                // "abcdeNews" keeps the channels whose getType() equals "News".
                String genreStr = genre.substring(5);
                Iterator<EPGChannel> it = MainActivity.epgDataToday.keySet().iterator();
                while (it.hasNext()) {
                    EPGChannel channel = it.next();
                    if (channel.getType().equals(genreStr))
                        list.add(channel);
                }
            }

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
        protected void onPostExecute(ArrayList<EPGChannel> result) {
            super.onPostExecute(result);
            // A fresh adapter replaces the old one on every resume, built against the dateToday
            // just set in onPreExecute.
            adapter = new ChannelsAdapter(getActivity(), R.layout.tv_list_item_layout, result, MainActivity.dateToday, TvListFragment.this);
            listView.setAdapter(adapter);

            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}

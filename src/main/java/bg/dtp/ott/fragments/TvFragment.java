/*
 * Hosts the TV section's row of five buttons and swaps the matching screen into
 * framelayout_tv_content. onCreateView loads a TvListFragment by default and creates one
 * TvProgramFragment that every press of the program button reuses. onClick re-enables all buttons,
 * restyles them, marks the pressed one active, then replaces the content or, for the filter
 * button, opens a genre dialog over it. replaceFragment hides HomeActivity's search button and
 * clears genre for any screen other than a TvListFragment. buttonList is a static field, reset on
 * each view creation.
 */
package bg.dtp.ott.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.MainActivity;
import bg.dtp.ott.activities.profile.HomeActivity;
import bg.dtp.ott.adapters.GenresAdapter;
import bg.dtp.ott.models.Genres;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class TvFragment extends Fragment implements View.OnClickListener{

    // Бутони за favorites, program, list, reminder и filter
    Button buttonFavorites, buttonProgram, buttonReminder, buttonFilter;
    /**
     * Static, so one reference is shared and is overwritten by each onCreateView.
     */
    public static Button buttonList;

    // TvProgramFragment
    TvProgramFragment tvProgramFragment;

    // Жанра
    private String genre;

    // Dialog за жанровете
    public Dialog myDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv, container, false);

        // Начало на фрагмент TvListFragment (по подразбиране)
        replaceFragment(new TvListFragment());

        // Дефиниране на фрагмент TvProgramFragment
        tvProgramFragment = new TvProgramFragment();

        // Хващане на бутоните
        buttonList = view.findViewById(R.id.button_list);
        buttonProgram = view.findViewById(R.id.button_program);
        buttonFavorites = view.findViewById(R.id.button_favorites);
        buttonReminder = view.findViewById(R.id.button_reminder);
        buttonFilter = view.findViewById(R.id.button_filter);

        // Поставяне слушател
        buttonList.setOnClickListener(this);
        // The list button starts as the active tab to match the default TvListFragment, so it
        // begins non-clickable.
        buttonList.setClickable(false);
        buttonProgram.setOnClickListener(this);
        buttonFavorites.setOnClickListener(this);
        buttonReminder.setOnClickListener(this);
        buttonFilter.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {

        ((HomeActivity)getActivity()).mViewPager.setSwipeable(true);
        // Every button is made clickable again first; the pressed one is disabled again below,
        // unless it is the filter button.
        buttonList.setClickable(true);
        buttonProgram.setClickable(true);
        buttonFavorites.setClickable(true);
        buttonReminder.setClickable(true);
        buttonFilter.setClickable(true);

        // The filter button is left out because it only opens a dialog: the current tab keeps its
        // active icon and the filter button stays clickable.
        if (view.getId() != R.id.button_filter) {
            buttonList.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_list_unactive), null, null);
            buttonProgram.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_epg_unactive), null, null);
            buttonFavorites.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_favorites_unactive), null, null);
            buttonReminder.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_reminder_unactive), null, null);
            buttonFilter.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_ganre_unactive), null, null);

            buttonList.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightGray));
            buttonProgram.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightGray));
            buttonFavorites.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightGray));
            buttonReminder.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightGray));
            buttonFilter.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightGray));

            // The active tab is disabled, so tapping it again does not replace the screen it
            // already shows.
            view.setClickable(false);
        }
        Button btn = (Button) view;
        // The pressed button, filter included, gets dark text; for filter, the dialog's dismiss
        // listener restores the light color.
        btn.setTextColor(ContextCompat.getColor(getActivity(), R.color.darkGray));

        switch (view.getId()) {
            case R.id.button_favorites:
                btn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_favorites_active), null, null);
                replaceFragment(new TvFavoritesFragment());
                break;
            case R.id.button_filter:
                btn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_ganre_active), null, null);
                getGenreDialog();
                break;
            case R.id.button_list:
                ((HomeActivity) getActivity()).searchButton.setVisibility(View.VISIBLE);
                btn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_list_active), null, null);
                Bundle bundle = new Bundle();
                // A null genre is passed as an empty string.
                bundle.putString("genre", genre == null ? "" : genre);
                TvListFragment fragment = new TvListFragment();
                fragment.setArguments(bundle);
                replaceFragment(fragment);
                break;
            case R.id.button_program:
                ((HomeActivity)getActivity()).mViewPager.setSwipeable(false);
                btn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_epg_active), null, null);
                // The same TvProgramFragment instance is used for every visit, unlike the other
                // tabs, which get a new fragment each time.
                replaceFragment(tvProgramFragment);
                break;
            case R.id.button_reminder:
                btn.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_reminder_active), null, null);
                replaceFragment(new TvReminderFragment());
                break;
        }
    }

    private void getGenreDialog(){

        // Дефинираме екрана
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.menu_layout);
        // The dialog window is sized to its content, anchored bottom-right and given a transparent
        // background.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Списък с genre
        ArrayList<Genres> genresList = new ArrayList<>();
        Map<String, String> genresMap = new HashMap<>();

        //All
        genresList.add(new Genres(0, "Всички"));

        // Each entry's text has its brackets removed and is split on commas; e.g. [3,"Sport"]
        // gives "3" and "\"Sport\"", which becomes a genre with id 3 named Sport once the outer
        // quotes are removed.
        for (int i = 0; i < MainActivity.Genres.length(); i++) {
            try {
                String g = MainActivity.Genres.get(i).toString();
                String[] gn = g.replaceAll("[\\[\\]]", "").split(",");
                genresMap.put(gn[0], gn[1]);
                genresList.add(new Genres(Integer.valueOf(gn[0]), gn[1].replaceAll("^\"|\"$", "")));
            } catch (JSONException ignored) {
            }
        }

        // Поставяне на адаптер
        ListView listView = dialog.findViewById(R.id.genres);
        // The adapter gets this fragment as well as the list, whose first row is the id 0 entry
        // added above.
        GenresAdapter genresAdapter = new GenresAdapter(getActivity(), R.layout.genre_item_layout, genresList, this);
        listView.setAdapter(genresAdapter);
        listView.setClickable(true);

        // myDialog points to the dialog that is currently open.
        myDialog = dialog;
        // Показване на екрана
        dialog.show();

        // The filter button is reset to its inactive icon and text however the dialog closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                buttonFilter.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(getActivity(), R.drawable.menutv_ganre_unactive), null, null);
                buttonFilter.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightGray));
            }
        });
    }

    // Извиква се когато се отваря фрагмент с параметър фрагмента, който ще се отвори
    public void replaceFragment(Fragment fragment){

        // Only a TvListFragment keeps the search button and the selected genre.
        if (!(fragment instanceof TvListFragment)){
            ((HomeActivity)getActivity()).searchButton.setImageResource(R.drawable.search_unactive);
            ((HomeActivity)getActivity()).searchButton.setVisibility(View.GONE);
            genre = "";
        }

        // The activity's fragment manager is used, with a container that sits inside this
        // fragment's layout.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout_tv_content, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commit schedules the replacement; it runs later on the main thread, not before this
        // method returns.
        fragmentTransaction.commit();
    }
}

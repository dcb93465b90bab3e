package bg.dtp.ott.fragments;

import androidx.fragment.app.Fragment;

/**
 * Holds the count of new messages. MessageService adds one for every message it notifies and puts
 * the total on the launcher badge; COUNT is the only member in use.
 */
public class MessagesFragment extends Fragment {

    // Брой нови съобщения
    public static int COUNT;
}

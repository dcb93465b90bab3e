package bg.dtp.ott.models;

import android.content.Context;
import android.preference.PreferenceManager;

public class Util {

    private static final String DEFAULT_PIN = "0000";

    /**
     * Tell us if a channel has been locked
     *
     * @param context Context
     * @param id Channel ID
     * @return Return true if the preferences have "LOCKED_CHANNEL(Channel ID)" key OR false otherwise.
     */
    public static boolean isLocked(Context context, long id) {
        // Only the key's presence matters; the stored value is never read here.
        return PreferenceManager.getDefaultSharedPreferences(context).contains("LOCKED_CHANNEL" + id);
    }

    /**
     * Lock a channel by adding "LOCKED_CHANNEL(Channel ID)" key to the preferences
     *
     * @param context Context
     * @param id Channel ID
     */
    public static void lockChannel(Context context, long id) {
        // The ID is stored as the value, but any value would do since only the key is checked.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("LOCKED_CHANNEL" + id, id).apply();
    }

    /**
     * Unlock a channel by removing "LOCKED_CHANNEL(Channel ID)" key from the preferences
     *
     * @param context Context
     * @param id Channel ID
     */
    public static void unlockChannel(Context context, long id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("LOCKED_CHANNEL" + id).apply();
    }

    /**
     * Set a Pin
     *
     * @param context Context
     * @param pin PIN
     */
    public static void setPin(Context context, String pin) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("POCKET_TV_PIN", pin).apply();
    }

    /**
     * Get a Pin
     *
     * @param context Context
     * @return Pin
     */
    private static String getPin(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("POCKET_TV_PIN", "");
    }

    /**
     * Check if a Pin has been entered
     *
     * @param context Context
     * @return Return true if the Pin has been entered and false otherwise
     */
    private static boolean hasPin(Context context) {
        // An empty stored PIN counts as no PIN, the same as a missing key.
        return !PreferenceManager.getDefaultSharedPreferences(context).getString("POCKET_TV_PIN", "").equals("");
    }

    /**
     * Check whether the entered PIN is correct
     *
     * @param context Context
     * @param pin Given PIN to check
     * @return Return true if it is correct OR false otherwise
     */
    public static boolean isCorrectPin(Context context, String pin) {
        // Until a non-empty PIN is stored, only DEFAULT_PIN matches; after that, only the stored
        // PIN does. pin must not be null, since equals is called on it.
        if (hasPin(context)) {
            return pin.equals(getPin(context));
        } else {
            return pin.equals(DEFAULT_PIN);
        }
    }

}

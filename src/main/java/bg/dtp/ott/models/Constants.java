/*
 * Holds the server request prefix and the preference key names that the receivers and services use
 * to build server requests.
 */
package bg.dtp.ott.models;

public class Constants {
    /**
     * Ends with '?', so callers append query parameters such as token=... straight after it.
     */
    public static final String SERVER = "https://ott.example/?";
    public static final String PREF_DEVICE_UUID = "PREF_DEVICE_UUID";
    public static final String PREF_DEVICE_NAME = "PREF_DEVICE_NAME";
    public static final String PREF_TOKEN = "PREF_TOKEN";
    public static final String PREF_EMAIL = "PREF_EMAIL";
    public static final String PREF_PASSWORD = "PREF_PASSWORD";
}

/*
 * Shows the signed-in user's profile. Creating the view requests user info from the service with
 * the login token and device identifiers, then fills the email, name and code fields and reveals
 * up to four device rows. Each of the three AsyncTask subclasses shows a non-cancelable progress
 * dialog before its GET request and dismisses it when it finishes or is cancelled; connection
 * failures and timeouts are reported by toast and then cancel the task. GetInfo also stores the
 * returned devices array in allDevices, which onClick reads to put a device's model into a removal
 * request. A delete tap hides its row only after the service answers success, and a submitted code
 * that succeeds ends with MainActivity being restarted.
 */
package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.ForgottenPasswordActivity;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Base endpoint for every request here; each call appends query parameters, choosing the
     * action with cmd and, for changes, with for.
     */
    private static final String BASE_URL = "https://service.example/";

    EditText email, name;
    /**
     * Filled with the code from the profile response; whatever text it holds when the enter button
     * is tapped is what gets submitted.
     */
    EditText code;

    /**
     * Rows map by position to entries 0 to 3 of the devices array; a row becomes visible only when
     * its entry has a non-empty model, and is hidden again after a successful removal.
     */
    LinearLayout layoutDevice1, layoutDevice2, layoutDevice3, layoutDevice4;
    TextView device1, device2, device3, device4;
    ImageView deleteDevice1, deleteDevice2, deleteDevice3, deleteDevice4;

    Button enter;
    TextView forgottenPassword;

    // Empty until the profile loads, so a tap before that (or offline) finds no models.
    JSONArray allDevices = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        email = view.findViewById(R.id.email);
        name = view.findViewById(R.id.name);
        code = view.findViewById(R.id.net1_code);

        device1 = view.findViewById(R.id.device1);
        device2 = view.findViewById(R.id.device2);
        device3 = view.findViewById(R.id.device3);
        device4 = view.findViewById(R.id.device4);

        layoutDevice1 = view.findViewById(R.id.layout_device1);
        layoutDevice2 = view.findViewById(R.id.layout_device2);
        layoutDevice3 = view.findViewById(R.id.layout_device3);
        layoutDevice4 = view.findViewById(R.id.layout_device4);

        deleteDevice1 = view.findViewById(R.id.delete1);
        deleteDevice2 = view.findViewById(R.id.delete2);
        deleteDevice3 = view.findViewById(R.id.delete3);
        deleteDevice4 = view.findViewById(R.id.delete4);

        enter = view.findViewById(R.id.button_enter);
        forgottenPassword = view.findViewById(R.id.forgotten_password);



        // The profile is fetched on every onCreateView, so each recreation of the view reloads it
        // and replaces allDevices.
        new GetInfo().execute(BASE_URL
                + "?token=" + LoginActivity.TOKEN
                + "&device_uuid=" + MainActivity.DEVICE_UUID
                + "&device_name=" + MainActivity.DEVICE_NAME
                + "&cmd=user_info");



        // A single listener, this fragment, serves all six clickable views; onClick tells them
        // apart by view id.
        deleteDevice1.setOnClickListener(this);
        deleteDevice2.setOnClickListener(this);
        deleteDevice3.setOnClickListener(this);
        deleteDevice4.setOnClickListener(this);

        enter.setOnClickListener(this);
        forgottenPassword.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {

        // Models default to empty, so a row with no matching entry sends an empty devices
        // parameter. For example, with two devices loaded, getJSONObject(2) throws, leaving the
        // third and fourth models as "".
        String device1Model = "";
        String device2Model = "";
        String device3Model = "";
        String device4Model = "";

        try {
            device1Model = allDevices.getJSONObject(0).getString("model");
            device2Model = allDevices.getJSONObject(1).getString("model");
            device3Model = allDevices.getJSONObject(2).getString("model");
            device4Model = allDevices.getJSONObject(3).getString("model");

        } catch (JSONException e) {
            // devices that are missing keep an empty model
        }

        switch (v.getId()) {
            case R.id.delete1:
                // The TextView and layout passed in are the ones cleared and hidden if the service
                // confirms the removal.
                new RemoveDevice(0, device1, layoutDevice1).execute(BASE_URL
                        + "?token=" + LoginActivity.TOKEN
                        + "&device_uuid=" + MainActivity.DEVICE_UUID
                        + "&device_name=" + MainActivity.DEVICE_NAME
                        + "&cmd=user_info&for=remove"
                        + "&devices=" + device1Model);
                break;

            case R.id.delete2:
                new RemoveDevice(1, device2, layoutDevice2).execute(BASE_URL
                        + "?token=" + LoginActivity.TOKEN
                        + "&device_uuid=" + MainActivity.DEVICE_UUID
                        + "&device_name=" + MainActivity.DEVICE_NAME
                        + "&cmd=user_info&for=remove"
                        + "&devices=" + device2Model);
                break;

            case R.id.delete3:
                new RemoveDevice(2, device3, layoutDevice3).execute(BASE_URL
                        + "?token=" + LoginActivity.TOKEN
                        + "&device_uuid=" + MainActivity.DEVICE_UUID
                        + "&device_name=" + MainActivity.DEVICE_NAME
                        + "&cmd=user_info&for=remove"
                        + "&devices=" + device3Model);
                break;

            case R.id.delete4:
                new RemoveDevice(3, device4, layoutDevice4).execute(BASE_URL
                        + "?token=" + LoginActivity.TOKEN
                        + "&device_uuid=" + MainActivity.DEVICE_UUID
                        + "&device_name=" + MainActivity.DEVICE_NAME
                        + "&cmd=user_info&for=remove"
                        + "&devices=" + device4Model);
                break;

            case R.id.forgotten_password:
                startActivity(new Intent(getActivity(), ForgottenPasswordActivity.class));
                break;

            case R.id.button_enter:

                // Blank or whitespace-only input sends nothing, but a non-blank code is appended
                // untrimmed, so " 123 " passes the check and is sent with its spaces.
                if (!code.getText().toString().trim().equals("")) {
                    new SetActCode().execute(BASE_URL
                            + "?token=" + LoginActivity.TOKEN
                            + "&device_uuid=" + MainActivity.DEVICE_UUID
                            + "&device_name=" + MainActivity.DEVICE_NAME
                            + "&cmd=user_info"
                            + "&for=add"
                            + "&code=" + code.getText().toString());
                }

                break;
        }
    }

    /**
     * Keeps the parsed response in fields because doInBackground returns Void; onPostExecute then
     * reads them on the UI thread.
     */
    private class GetInfo extends AsyncTask<String, Void, Void> {

        JSONObject json;
        String result;
        String JSON;
        JSONArray devices;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the back key cannot close it; it goes away only in onPostExecute
            // or onCancelled.
            dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.setMessage("Моля, изчакайте...");

            if (!dialog.isShowing())
                dialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            try {
                // execute() blocks this background thread until the response arrives, and string()
                // reads the whole body at once.
                JSON = client.newCall(request).execute().body().string();

                Log.e("Devices: ", JSON);

                json = new JSONObject(JSON);
                // If "devices" is missing, getJSONArray throws before result is read, so result
                // stays null and onPostExecute shows the error toast even when the server reported
                // success.
                devices = json.getJSONArray("devices");

                // Replaces the array onClick reads, so later delete taps use this response's
                // models.
                allDevices = devices;
                result = json.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }  catch (final ConnectException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();

                    }
                });
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so
                // only the progress dialog is closed and the fields stay unfilled.
                cancel(true);
            } catch (final SocketTimeoutException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();

                    }
                });
                cancel(true);
            } catch (IOException e) {
                // Other I/O failures are only logged; the task still reaches onPostExecute with
                // result null, which shows the generic error toast.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The literal comes first so a null result simply fails the check.
            if ("success".equals(result)) {

                try {
                    email.setText(json.getString("mail"));
                    name.setText(json.getString("name"));
                    code.setText(json.getString("code"));

                    // These run in one try block, so the first missing entry skips the rest
                    // and any later rows are left as they were.
                    getDevice(devices.getJSONObject(0).getString("model"), device1, layoutDevice1);
                    getDevice(devices.getJSONObject(1).getString("model"), device2, layoutDevice2);
                    getDevice(devices.getJSONObject(2).getString("model"), device3, layoutDevice3);
                    getDevice(devices.getJSONObject(3).getString("model"), device4, layoutDevice4);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (getActivity() != null) {
                // getActivity() is null once the fragment is detached, and the toast needs a
                // context.
                Toast.makeText(getActivity(), "Възникна грешка, моля опитайте отново!", Toast.LENGTH_LONG).show();
            }

            // Runs after both branches so the dialog closes whether or not the profile loaded.
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

        }

        /**
         * Shows a row only for a non-empty model; an empty model leaves the row's text and
         * visibility as they were.
         */
        private void getDevice(String model, TextView deviceTxt, LinearLayout deviceLayout) {
            if (!model.equals("")) {
                deviceTxt.setText(model);

                deviceLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the raw body so onPostExecute can decide success; on any failure doInBackground
     * returns null instead.
     */
    private class RemoveDevice extends AsyncTask<String, Void, String> {

        int index;
        TextView device;
        LinearLayout layout;

        String url;

        ProgressDialog dialog;

        RemoveDevice(int index, TextView device, LinearLayout layout) {
            this.index = index;
            this.device = device;
            this.layout = layout;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.setMessage("Моля, изчакайте...");

            if (!dialog.isShowing())
                dialog.show();

        }

        @Override
        protected String doInBackground(String... params) {

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            url = params[0];

            try {
                // The body is handed straight to onPostExecute, which parses it on the UI thread.
                return client.newCall(request).execute().body().string();
            } catch (final ConnectException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();

                    }
                });
                // With the task cancelled, onPostExecute is skipped, so no failure toast follows
                // the connection toast.
                cancel(true);
            } catch (final SocketTimeoutException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();

                    }
                });
                cancel(true);
            } catch (IOException e) {
                // A plain I/O error falls through to return null, which onPostExecute parses as ""
                // and turns into the failure toast.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try {
                // a missing response is treated like an unparsable one
                JSONObject object = new JSONObject(s != null ? s : "");
                // has() is checked first because getString throws on a missing key; a reply
                // without result counts as a failure and shows the toast.
                if (object.has("result") && object.getString("result").equals("success")) {
                    // allDevices is left as loaded, so after a removal each row keeps its mapping
                    // to the same array index.
                    device.setText("");
                    layout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(getActivity(), "Неуспешно премахване на устройство!", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Неуспешно премахване на устройство!", Toast.LENGTH_LONG).show();
            }

            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }
    }

    /**
     * Submits an activation code and reports the outcome in a custom dialog; like GetInfo, it
     * keeps the parsed result in fields for onPostExecute.
     */
    private class SetActCode extends AsyncTask<String, Void, Void> {

        JSONObject json;
        String result;
        String JSON;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(false);
            dialog.setMessage("Моля, изчакайте...");

            if (!dialog.isShowing())
                dialog.show();

        }

        @Override
        protected Void doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(params[0])
                    .build();

            try {
                // JSON is assigned before parsing, so even when result cannot be read the raw body
                // stays available for the check in onPostExecute.
                JSON = client.newCall(request).execute().body().string();

                json = new JSONObject(JSON);

                result = json.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
            }  catch (final ConnectException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();

                    }
                });
                // Cancelling routes the task to onCancelled, so no result dialog appears after the
                // connection toast.
                cancel(true);
                e.printStackTrace();
            } catch (final SocketTimeoutException e) {
                final Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();

                    }
                });
                cancel(true);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The progress dialog is closed before any result dialog is built, so the two never
            // show together.
            if (dialog != null) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }

            // The specific check on the raw body must come before the general error branch, or
            // every error would get the generic message. A result that is neither "success" nor
            // "error", or null, shows no dialog at all.
            if ("success".equals(result)) {
                getOkDialog("Вашият абонамент е активиран.", "Валиден ID номер", true);
            } else if ("error".equals(result) && JSON.contains("Този код вече се използва")) {
                getOkDialog("Този код вече се използва.", "Невалиден ID номер", false);
            } else if ("error".equals(result)){
                getOkDialog("Опитайте отново или се свържете с оператор.", "Невалиден ID номер", false);
            }
        }

        /**
         * reload is true only for the success case, so only a successful activation restarts
         * MainActivity when the dialog closes.
         */
        private void getOkDialog(String text, String header, final boolean reload) {
            // This local Dialog shadows the task's progress dialog field inside this method.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.ok_dialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setGravity(Gravity.CENTER);
            // A transparent window background lets the ok_dialog layout draw its own shape without
            // the default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView headerText = dialog.findViewById(R.id.header);
            TextView bodyText = dialog.findViewById(R.id.body);
            bodyText.setText(text);
            headerText.setText(header);

            Button ok = dialog.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // The dismiss listener fires for the OK button and for any other way the dialog
            // closes, so the reload happens however it is dismissed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (reload) {
                        // After starting a fresh MainActivity, the current activity is finished,
                        // so the new one reloads the profile with the new subscription.
                        startActivity(new Intent(getActivity(), MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        getActivity().finish();
                    }
                }
            });

            dialog.show();
        }
    }
}

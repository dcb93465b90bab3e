/*
 * Loads the terms text from the server each time the view is created and shows it as HTML.
 * onCreateView starts an anonymous AsyncTask. Its onPreExecute shows a progress dialog. Its
 * doInBackground requests cmd=terms and keeps the body, the parsed object and its "result" field.
 * Its onPostExecute renders "content" through fromHtml when result is "success" and otherwise
 * shows an error toast. Connection errors cancel the task, so onCancelled closes the dialog
 * instead. fromHtml chooses the Html.fromHtml overload by API level.
 */
package bg.dtp.ott.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.login.LoginActivity;
import bg.dtp.ott.activities.login.MainActivity;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms, container, false);

        // The field is final so the anonymous task can fill it from onPostExecute.
        final TextView text = view.findViewById(R.id.textView_terms);

        new AsyncTask<String, Void, Void>() {

            private  ProgressDialog dialog;

            // String за JSON отговор от сървъра
            String JSON;
            // JSONObject за отговора от сървъра
            JSONObject json;
            // String за резултат от сървъра след заявка
            String result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = new ProgressDialog(getActivity());
                // The dialog cannot be dismissed with back; only onPostExecute or onCancelled
                // closes it.
                dialog.setCancelable(false);
                dialog.setMessage("Моля, изчакайте...");
                if (!dialog.isShowing())
                    dialog.show();
            }

            @Override
            protected Void doInBackground(String... params) {

                // OkHttpClient (библиотека за връзка сървър)
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(params[0]).build();

                try {
                    // The whole body is read into a string; execute blocks, which is allowed on
                    // the worker thread.
                    JSON = client.newCall(request).execute().body().string();
                    json = new JSONObject(JSON);
                    // A body that is not JSON, or one without "result", throws JSONException and
                    // leaves result null, so onPostExecute takes the error branch.
                    result = json.getString("result");

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ConnectException ex) {
                    // Изкарване на съобщение към потребителя
                    final Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.no_internet, Toast.LENGTH_LONG).show();
                        }
                    });
                    // cancel(true) sends completion to onCancelled, which closes the dialog;
                    // onPostExecute and its error toast do not run.
                    cancel(true);
                } catch (SocketTimeoutException ex){
                    // Изкарване на съобщение към потребителя
                    final Activity activity = getActivity();
                    if (activity != null) activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, R.string.slow_internet, Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                } catch (IOException e) {
                    // Other I/O errors leave result null, so the error toast is shown.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if(dialog != null){
                    if(dialog.isShowing())
                        dialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(Void result1) {
                super.onPostExecute(result1);

                // Calling equals on the literal keeps a null result from throwing; it simply
                // counts as failure.
                if ("success".equals(result)) {
                    try {
                        // json is non-null here because result was read from it; a missing
                        // "content" key is only logged, and the text view stays as it was.
                        text.setText(fromHtml(json.getString("content")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getActivity(), "Възникна грешка, моля опитайте отново!", Toast.LENGTH_LONG).show();
                }
                // The dialog is closed on both branches.
                dialog.dismiss();
            }
        }.execute("https://ott-api.example/?token="+ LoginActivity.TOKEN+"&device_uuid="+ MainActivity.DEVICE_UUID+"&device_name="+ MainActivity.DEVICE_NAME+"&cmd=terms");

        return view;
    }

    // Декодира от HTML;
    // Проверка за версия на API, за да се избегне deprecated метода в нови версии на API
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        // Android 7.0 (N) is where the flags overload appeared. FROM_HTML_MODE_LEGACY matches the
        // older one-argument behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }
}

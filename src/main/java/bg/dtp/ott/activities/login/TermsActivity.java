/*
 * Shows the terms of use fetched from the server. onCreate starts an anonymous task that sends the
 * terms command with MainActivity's device UUID and name. The task looks up the text view, shows a
 * progress dialog the user cannot dismiss, downloads and parses the JSON reply off the UI thread,
 * and keeps both the parsed object and its "result". When result is "success", onPostExecute
 * renders the "content" field as HTML through fromHtml; otherwise it shows an error toast.
 */
package bg.dtp.ott.activities.login;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class TermsActivity extends AppCompatActivity {
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        new AsyncTask<String, Void, Void>() {
            String JSON;
            JSONObject json;
            ProgressDialog dialog;
            String result;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The text view is looked up on the UI thread before the request starts, so
                // onPostExecute can fill it without looking it up again.
                TermsActivity.this.text = TermsActivity.this.findViewById(R.id.textView_terms);
                this.dialog = new ProgressDialog(TermsActivity.this);
                this.dialog.setCancelable(false);
                this.dialog.setMessage("Моля, изчакайте...");
                if (!this.dialog.isShowing()) {
                    this.dialog.show();
                }
            }

            @Override
            protected Void doInBackground(String... params) {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder().url(params[0]).build();
                try {
                    this.JSON = client.newCall(request).execute().body().string();
                    // The parsed object is kept in a field so that onPostExecute can read
                    // "content" later without parsing the reply again.
                    this.json = new JSONObject(this.JSON);
                    this.result = this.json.getString("result");
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply with no "result" key, or one that is not valid JSON, cancels the
                    // task. onCancelled then closes the progress dialog and shows no message.
                    cancel(true);
                } catch (ConnectException e) {
                    TermsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TermsActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                } catch (SocketTimeoutException e) {
                    TermsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(TermsActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                        }
                    });
                    cancel(true);
                } catch (IOException e) {
                    // Other IO failures do not cancel the task. result stays null, so
                    // onPostExecute shows the error toast.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if ("success".equals(this.result)) {
                    try {
                        // If "content" is missing, the JSONException is only logged and the text
                        // view keeps whatever the layout put in it.
                        TermsActivity.this.text.setText(TermsActivity.fromHtml(this.json.getString("content")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(TermsActivity.this, "Възникна грешка, моля опитайте отново!", Toast.LENGTH_LONG).show();
                }
                // dialog is always assigned in onPreExecute, so it needs no null check here.
                this.dialog.dismiss();
            }
        }.execute("https://api.example/?token=&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=terms");
    }

    /**
     * The two-argument Html.fromHtml exists from Android N (API 24) onward, and there
     * FROM_HTML_MODE_LEGACY is used. Older releases fall back to the one-argument form.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }
}

/*
 * Lets a user ask for a password reset by email. The button builds a reset request from the device
 * UUID held in MainActivity and the URL-encoded email field, then runs it on a GetNewPassword
 * task. That task shows a progress dialog the user cannot dismiss, fetches and parses the JSON
 * reply off the UI thread, and keeps its "result" string. Back on the UI thread it closes the
 * progress dialog and shows either a confirmation dialog from getOkDialog or an error toast. If
 * the task was cancelled, it only closes the progress dialog.
 */
package bg.dtp.ott.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class ForgottenPasswordActivity extends AppCompatActivity {
    Button button;
    EditText email;
    LinearLayout linear;
    LinearLayout linearPass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.linear = findViewById(R.id.linear);
        this.email = findViewById(R.id.email);
        this.button = findViewById(R.id.button);
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode keeps characters such as @ or & in the email from splitting the query
                // string. Each tap starts a new task, and the modal progress dialog covers the
                // screen while one is running.
                new GetNewPassword().execute("https://api.example/?token=&vendor=dtp&device_uuid=" + MainActivity.DEVICE_UUID + "&email=" + Uri.encode(ForgottenPasswordActivity.this.email.getText().toString()) + "&cmd=reset");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Landscape hides the linear container and portrait shows it again. Any other orientation
     * value leaves its visibility as it was.
     */
    private void setLayout(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.linear.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.linear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The body text comes first and the header second, which is the reverse of RegisterActivity's
     * getOkDialog. The dialog has no title bar, wraps its content, sits centred on a transparent
     * background and closes only through its OK button.
     */
    private void getOkDialog(String body, String headerText) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView textHeader = dialog.findViewById(R.id.header);
        TextView textBody = dialog.findViewById(R.id.body);
        textBody.setText(body);
        textHeader.setText(headerText);
        final Button button = dialog.findViewById(R.id.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Runs one reset request per execute call. The parsed "result" is held in a field so that
     * onPostExecute, on the UI thread, can read what doInBackground stored.
     */
    private class GetNewPassword extends AsyncTask<String, Void, Void> {
        String JSON;
        ProgressDialog dialog;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created here because onPreExecute runs on the UI thread before
            // doInBackground starts.
            this.dialog = new ProgressDialog(ForgottenPasswordActivity.this);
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
                // execute() blocks until the reply arrives, and body().string() reads the whole
                // body. getString throws JSONException if the reply has no "result" key.
                this.JSON = client.newCall(request).execute().body().string();
                JSONObject object = new JSONObject(this.JSON);
                this.result = object.getString("result");
            } catch (JSONException e) {
                e.printStackTrace();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so only
                // the progress dialog closes and no message is shown.
                cancel(true);
            } catch (ConnectException e) {
                // Toasts must be shown from the UI thread, so the background thread posts them
                // through runOnUiThread.
                ForgottenPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgottenPasswordActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (SocketTimeoutException e) {
                ForgottenPasswordActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ForgottenPasswordActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (IOException e) {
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
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            // The literal comes first, so a null result compares as false. A missing result and
            // any value other than "success" both lead to the error toast.
            if ("success".equals(this.result)) {
                ForgottenPasswordActivity.this.getOkDialog("Ще получите мейл с новата парола.", "Вашата парола е променена успешно");
            } else {
                Toast.makeText(ForgottenPasswordActivity.this, "Възникна грешка!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

/*
 * Registers a new account. onClick builds a register request from the URL-encoded email, the MD5
 * hex of the password, and the device UUID and name held in MainActivity, then runs it on a
 * Register task; the terms link opens TermsActivity instead. Register checks the form in
 * onPreExecute and cancels itself at the first failed check, so the request is not sent. The
 * background step parses the JSON reply, keeps "result" and writes "token" into the static
 * LoginActivity.TOKEN. On success, onPostExecute saves email, password hash and token in default
 * shared preferences, opens MainActivity and finishes; otherwise it shows a dialog through
 * getOkDialog.
 */
package bg.dtp.ott.activities.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {
    Button button;
    CheckBox checkBox;
    EditText email;
    LinearLayout linear;
    LinearLayout linearPass;
    EditText password;
    /**
     * These are the default shared preferences. After a successful registration they hold
     * PREF_EMAIL, PREF_PASSWORD (the MD5 hex) and PREF_TOKEN.
     */
    private SharedPreferences prefs;
    RelativeLayout relative;
    EditText repeatPassword;
    TextView terms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.relative = findViewById(R.id.relative);
        this.linear = findViewById(R.id.linear);
        this.linearPass = findViewById(R.id.linear_pass);
        this.email = findViewById(R.id.email);
        this.password = findViewById(R.id.password);
        this.repeatPassword = findViewById(R.id.repeat_password);
        this.checkBox = findViewById(R.id.checkbox);
        this.button = findViewById(R.id.button);
        this.terms = findViewById(R.id.terms);
        this.button.setOnClickListener(this);
        this.terms.setOnClickListener(this);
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
     * In landscape the top padding is set to 30 px on normal-size screens or 80 px on large ones;
     * other size classes keep their current padding. The password row also turns horizontal and
     * linear is hidden. Portrait resets the padding to 0, stacks the row vertically and shows
     * linear again.
     */
    private void setLayout(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                this.relative.setPadding(0, 30, 0, 0);
            } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                this.relative.setPadding(0, 80, 0, 0);
            }
            this.linearPass.setOrientation(LinearLayout.HORIZONTAL);
            this.linear.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.relative.setPadding(0, 0, 0, 0);
            this.linearPass.setOrientation(LinearLayout.VERTICAL);
            this.linear.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike ForgottenPasswordActivity's version, the title comes first and the body second.
     */
    private void getOkDialog(String titleText, String bodyText) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView title = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);
        title.setText(titleText);
        body.setText(bodyText);
        final Button dialogButton = dialog.findViewById(R.id.ok);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private class Register extends AsyncTask<String, Void, Void> {
        ProgressDialog dialog;
        String response;
        String result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The checks run in order: email, password, matching repeat, then the terms checkbox.
            // The first failure shows its own message, cancels the task and returns, so one tap
            // gives at most one message.
            if (!checkEditText(email)) {
                return;
            }
            if (!checkEditText(password)) {
                return;
            }
            if (!checkRepeatPassword(password, repeatPassword)) {
                return;
            }
            // cancel(true) is called here before the network step, so doInBackground does not run
            // and onCancelled closes nothing, since dialog is still null.
            if (!RegisterActivity.this.checkBox.isChecked()) {
                Toast.makeText(RegisterActivity.this, "Необходимо е да сте съгласни с условията за ползване, за да се регистрирате.", Toast.LENGTH_LONG).show();
                cancel(true);
                return;
            }
            // The progress dialog is created only after every check has passed. That is why
            // onCancelled and onPostExecute test dialog for null before dismissing it.
            this.dialog = new ProgressDialog(RegisterActivity.this);
            this.dialog.setCancelable(false);
            this.dialog.setMessage("Моля, изчакайте...");
            if (!this.dialog.isShowing()) {
                this.dialog.show();
            }
        }

        /**
         * An empty field takes focus, and the toast names the field by its hint in lower case; for
         * example, a hint of "Email" gives "email". The method also cancels the task and returns
         * false so onPreExecute can stop.
         */
        private boolean checkEditText(EditText editText) {
            if (editText.getText().toString().length() == 0) {
                editText.requestFocus();
                Toast.makeText(RegisterActivity.this, "Моля, въведете " + editText.getHint().toString().toLowerCase() + ".", Toast.LENGTH_LONG).show();
                cancel(true);
                return false;
            }
            return true;
        }

        /**
         * The comparison is exact and case-sensitive. Two empty fields would match, but
         * checkEditText has already rejected an empty password by the time this runs.
         */
        private boolean checkRepeatPassword(EditText editText, EditText repeatPass) {
            if (!editText.getText().toString().equals(repeatPass.getText().toString())) {
                repeatPass.requestFocus();
                Toast.makeText(RegisterActivity.this, "Повторената парола не съвпада!", Toast.LENGTH_LONG).show();
                cancel(true);
                return false;
            }
            return true;
        }

        @Override
        protected Void doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(params[0]).build();
            try {
                this.response = client.newCall(request).execute().body().string();
                JSONObject jsonObject = new JSONObject(this.response);
                this.result = jsonObject.getString("result");
                // The token is read after the result. A reply that has "result" but no "token"
                // throws JSONException and cancels the task, which ends silently like any other
                // cancellation.
                LoginActivity.TOKEN = jsonObject.getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
                cancel(true);
            } catch (ConnectException e) {
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, R.string.no_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (SocketTimeoutException e) {
                RegisterActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(RegisterActivity.this, R.string.slow_internet, Toast.LENGTH_LONG).show();
                    }
                });
                cancel(true);
            } catch (IOException e) {
                e.printStackTrace();
                // Here every IO failure cancels the task, so onPostExecute never shows the failure
                // dialog after a network error.
                cancel(true);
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
            // The saved hash is recomputed from the current password field, the same way onClick
            // computed the value it sent. apply() writes to storage in the background and does not
            // block the UI thread.
            if ("success".equals(this.result)) {
                RegisterActivity.this.prefs.edit().putString("PREF_EMAIL", RegisterActivity.this.email.getText().toString()).putString("PREF_PASSWORD", RegisterActivity.this.md5(RegisterActivity.this.password.getText().toString())).putString("PREF_TOKEN", LoginActivity.TOKEN).apply();
                RegisterActivity.this.startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                // Finishing the activity removes it from the back stack, so pressing Back in
                // MainActivity does not return to the registration form.
                RegisterActivity.this.finish();
            } else {
                // Every reply other than "success" gets the same dialog, which says the email
                // already exists.
                RegisterActivity.this.getOkDialog("Проблем с регистрацията", "Имейла, с който искате да се регистрирате вече съществува в нашата система.");
            }
            // The progress dialog is closed on both branches, after MainActivity has been started
            // or the dialog has been shown.
            if (this.dialog != null && this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        }
    }

    // Lowercase hex MD5 digest of the string, or "" if MD5 is unavailable.
    private String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so a non-ASCII password hashes
            // according to that charset.
            md.update(s.getBytes());
            byte[] hashedBytes = md.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : hashedBytes) {
                // Masking with 0xff turns the signed byte into 0–255; for example, -1 becomes 255
                // and then "ff". The loop below pads single digits, so 10 gives "a" and then "0a".
                // Sixteen digest bytes always give 32 hex characters.
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                stringBuilder.append(hex);
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            // Only the email is passed through Uri.encode. The password goes out as its MD5 hex,
            // and DEVICE_UUID and DEVICE_NAME are read from MainActivity's static fields and
            // inserted as they are.
            new Register().execute("https://api.example/?token=&user=" + Uri.encode(this.email.getText().toString()) + "&PASSWORD=" + md5(this.password.getText().toString()) + "&device_uuid=" + MainActivity.DEVICE_UUID + "&device_name=" + MainActivity.DEVICE_NAME + "&cmd=register&net=mobile");
        } else if (v.getId() == R.id.terms) {
            Intent intent = new Intent(this, TermsActivity.class);
            startActivity(intent);
        }
    }
}

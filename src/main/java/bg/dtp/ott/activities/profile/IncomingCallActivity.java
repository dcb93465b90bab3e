/*
 * Screen for an incoming SIP call held in the shared PhoneFragment.call. The answer button accepts
 * the call, starts audio on the speaker unmuted and starts a timer; the end button hangs up and
 * shows a closing message. The static current field lets other code reach the newest instance to
 * call showMessage, and onDestroy always tries to end the call.
 */
package bg.dtp.ott.activities.profile;

import android.net.sip.SipException;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;
import bg.dtp.ott.fragments.PhoneFragment;

import com.github.ybq.android.spinkit.SpinKitView;

public class IncomingCallActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The screen last created, which IncomingCallReceiver's listener tells when the call ends.
     */
    public static IncomingCallActivity current;

    private TextView message;
    private ImageButton call;
    private ImageButton callEnd;
    private SpinKitView animation;
    private TextView number;
    private TextView calling;
    private Chronometer chronometer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        // Replaced by each new instance. Nothing in this class clears it on destroy.
        current = this;

        message = findViewById(R.id.message);

        number = findViewById(R.id.number);
        animation = findViewById(R.id.spin_kit);
        calling = findViewById(R.id.calling);
        call = findViewById(R.id.imageButton_call);
        callEnd = findViewById(R.id.imageButton_call_end);

        call.setOnClickListener(this);
        callEnd.setOnClickListener(this);

        // The caller number comes from the "number" extra; a missing extra shows an empty label.
        String incomingNumber = getIntent().getStringExtra("number");
        number.setText(incomingNumber);
        chronometer = findViewById(R.id.chronometer);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageButton_call) {
            try {
                // The 30 is the answer timeout in seconds. After a SipException the call is not
                // answered, so the screen stays as it is.
                PhoneFragment.call.answerCall(30);
            } catch (SipException e) {
                e.printStackTrace();
                return;
            }
            // toggleMute flips the state, so it is called only when the call reports muted, which
            // leaves the call unmuted either way.
            PhoneFragment.call.startAudio();
            PhoneFragment.call.setSpeakerMode(true);
            if (PhoneFragment.call.isMuted()) {
                PhoneFragment.call.toggleMute();
            }
            // Hiding the answer button keeps a second answerCall from being made.
            call.setVisibility(View.GONE);
            showTimer();
        } else if (v.getId() == R.id.imageButton_call_end) {
            try {
                // If endCall throws, the chronometer keeps running and no message appears.
                PhoneFragment.call.endCall();
                chronometer.stop();
                showMessage("Край на разговор");
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Public so the static current reference can report a call ending from outside. Stopping the
     * chronometer here also covers calls that were never answered.
     */
    public void showMessage(String str) {
        calling.setVisibility(View.GONE);
        animation.setVisibility(View.GONE);
        chronometer.stop();
        message.setText(str);
        message.setVisibility(View.VISIBLE);
    }

    private void showTimer() {
        calling.setVisibility(View.GONE);
        animation.setVisibility(View.GONE);
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // PhoneFragment.call must be set whenever this screen exists, since the buttons and
            // this method call it without a null check.
            PhoneFragment.call.endCall();
        } catch (SipException se) {
            se.printStackTrace();
        }
    }
}

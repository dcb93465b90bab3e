/*
 * Places an outgoing SIP call to the number in the "number" extra and shows its progress. onCreate
 * prepares two tone players, builds the callee address from PhoneFragment.DOMAIN and stores the
 * new call in PhoneFragment.call. The listener then drives the screen: it loops a ringback tone
 * while the far end rings, switches to a timer once the call is established, and shows a message
 * when the call ends, is busy or fails. The end button only hangs up, leaving the screen update to
 * onCallEnded.
 */
package bg.dtp.ott.activities.profile;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import bg.dtp.ott.R;
import bg.dtp.ott.fragments.PhoneFragment;

import com.github.ybq.android.spinkit.SpinKitView;

import java.io.IOException;

public class OutgoingCallActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView message;
    private ImageButton callEnd;
    private SpinKitView animation;
    private TextView number;
    private TextView calling;
    private Chronometer chronometer;

    /**
     * Looped ringback tone, started in onRingingBack and stopped when the call is established,
     * ends, is busy, is held or fails.
     */
    private MediaPlayer mediaPlayerRinging;
    /**
     * Busy tone, played once from onCallBusy.
     */
    private MediaPlayer mediaPlayerBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_outgoing_call);
        chronometer = findViewById(R.id.chronometer);

        animation = findViewById(R.id.spin_kit);
        calling = findViewById(R.id.calling);
        message = findViewById(R.id.message);
        number = findViewById(R.id.number);
        callEnd = findViewById(R.id.imageButton_call_end);
        callEnd.setOnClickListener(this);
        String calledNumber = getIntent().getStringExtra("number");
        number.setText(calledNumber);

        mediaPlayerRinging = new MediaPlayer();
        mediaPlayerBusy = new MediaPlayer();
        try {
            // These URIs address the raw resources by their ids in this build's R class.
            mediaPlayerRinging.setDataSource(this, Uri.parse("android.resource://bg.dtp.ott/" + R.raw.ringing));
            mediaPlayerBusy.setDataSource(this, Uri.parse("android.resource://bg.dtp.ott/" + R.raw.busy));

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Both tones go to the voice-call audio stream, which follows the in-call volume rather
        // than the media volume.
        mediaPlayerRinging.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mediaPlayerBusy.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        // Only the ringback loops; it plays until a callback stops it.
        mediaPlayerRinging.setLooping(true);

        try {
            String sipAddress = "sip:" + calledNumber + "@" + PhoneFragment.DOMAIN;
            // The last argument, 30, is the call timeout in seconds. The listener methods may run
            // off the main thread, so each view change is posted with runOnUiThread, while tone
            // and audio calls run directly.
            PhoneFragment.call = PhoneFragment.mSipManager.makeAudioCall(PhoneFragment.mSipProfile.getUriString(), sipAddress, new SipAudioCall.Listener() {
                @Override
                public void onCallEstablished(SipAudioCall call) {
                    mediaPlayerRinging.stop();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showTimer();
                        }
                    });

                    // Audio starts on the speaker, and toggleMute runs only if the call reports
                    // muted, so the line ends unmuted.
                    call.startAudio();
                    call.setSpeakerMode(true);
                    if (call.isMuted()) {
                        call.toggleMute();
                    }
                }

                @Override
                public void onCallEnded(SipAudioCall call) {
                    mediaPlayerRinging.stop();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            chronometer.stop();
                            showMessage("Край на разговор");
                        }
                    });

                }

                @Override
                public void onReadyToCall(SipAudioCall call) {
                    mediaPlayerRinging.stop();
                }

                @Override
                public void onRingingBack(SipAudioCall call) {
                    // prepare is synchronous and must follow a stop before start can play again.
                    // Any failure is printed and the ringback stays silent.
                    try {
                        mediaPlayerRinging.prepare();
                        mediaPlayerRinging.start();
                    } catch (IllegalArgumentException | SecurityException | IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCallBusy(SipAudioCall call) {
                    mediaPlayerRinging.stop();
                    // An IOException from prepare is printed, and the busy message is still shown.
                    try {
                        mediaPlayerBusy.prepare();
                        mediaPlayerBusy.start();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showMessage("Абонатът е зает");
                        }
                    });
                }

                @Override
                public void onCallHeld(SipAudioCall call) {
                    mediaPlayerRinging.stop();
                }

                @Override
                public void onCalling(SipAudioCall call) {
                }

                @Override
                public void onError(SipAudioCall call, int errorCode, final String errorMessage) {
                    mediaPlayerRinging.stop();
                    if (mediaPlayerBusy != null) {
                        mediaPlayerBusy.stop();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {


                            // The text is matched exactly: only "Temporarily Not Available (480)"
                            // gives the first message, and every other error gives the second.
                            // errorMessage must be non-null, since equals is called on it.
                            if (errorMessage.equals("Temporarily Not Available (480)")) {
                                showMessage("Абонатът не отговаря");
                            } else {
                                showMessage("Телефонът на абоната е изключен или извън обхват");
                            }
                            Log.d("onError", errorMessage);
                        }
                    });
                }

                @Override
                public void onRinging(SipAudioCall call, SipProfile caller) {
                }


                @Override
                public void onChanged(SipAudioCall call) {
                }
            }, 30);
        } catch (SipException se) {
            se.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageButton_call_end) {
            try {
                // Only hangs up; the screen changes when the listener's onCallEnded runs.
                PhoneFragment.call.endCall();
            } catch (SipException e) {
                e.printStackTrace();
            }
        }
    }

    private void showTimer() {
        calling.setVisibility(View.GONE);
        animation.setVisibility(View.GONE);
        chronometer.setVisibility(View.VISIBLE);
        chronometer.setBase(SystemClock.elapsedRealtime());
        chronometer.start();
    }

    /**
     * Also used for busy calls and errors, where the chronometer never started; stopping it then
     * changes nothing on screen.
     */
    private void showMessage(String str) {
        calling.setVisibility(View.GONE);
        animation.setVisibility(View.GONE);
        chronometer.stop();
        message.setText(str);
        message.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Stops both tones, then ends the call even if it has already ended.
        super.onDestroy();
        if (mediaPlayerRinging != null) {
            mediaPlayerRinging.stop();
        }
        if (mediaPlayerBusy != null) {
            mediaPlayerBusy.stop();
        }
        try {
            PhoneFragment.call.endCall();
        } catch (SipException se) {
            se.printStackTrace();
        }
    }
}

/*
 * Shows a phone keypad that builds a dial string in a text view and, when the device supports the
 * SIP API, opens a SIP profile with the platform SipManager. onCreateView builds the profile from
 * the static credentials. It then either loads SIP at once or asks for USE_SIP and RECORD_AUDIO
 * and loads it from onRequestPermissionsResult. Keypad taps reach onClick, which turns each view's
 * tag into the character to append, and the call button hands the text to OutgoingCallActivity.
 * The manager and profile are static, so every instance of the fragment and other classes share
 * one session, which closeLocalProfile ends.
 */
package bg.dtp.ott.fragments;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipManager;
import android.net.sip.SipProfile;
import android.net.sip.SipRegistrationListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import bg.dtp.ott.R;
import bg.dtp.ott.activities.profile.OutgoingCallActivity;

import java.text.ParseException;
import java.util.ArrayList;

public class PhoneFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Static, so loadSIP creates it once and every instance of this fragment shares it;
     * closeLocalProfile reads the same value.
     */
    public static SipManager mSipManager;
    public static SipProfile mSipProfile;
    public static SipAudioCall call;

    /**
     * Read in onCreateView each time the profile is built, so a change takes effect on the next
     * view creation.
     */
    public static String USERNAME = "YOUR_SIP_USERNAME";
    public static String PASSWORD = "YOUR_SIP_PASSWORD";
    public static String DOMAIN = "sip.justcall.bg";

    TextView number;
    ImageView imageViewClear;
    ImageButton buttonCall;
    public String callTo = "+359000000000";
    public String callToEray = "0000000000";
    ArrayList<LinearLayout> buttons;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phone, container, false);

        /*
         * Check if the API of current device supports SIP API of Android or not
         */
        if (!SipManager.isApiSupported(getContext())) {
            // Returning here leaves the fragment without a view, and the view fields below stay
            // unset.
            return null;
        }

        try {
            // If parsing fails, mSipProfile keeps whatever it held before, which is null on first
            // use.
            SipProfile.Builder builder = new SipProfile.Builder(USERNAME, DOMAIN);
            builder.setPassword(PASSWORD);
            mSipProfile = builder.build();
        } catch (ParseException e) {
            e.printStackTrace();
        }


        if ( ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_SIP) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            loadSIP();
        }else{
            // request the permission; through the fragment, so its answer reaches onRequestPermissionsResult below
            requestPermissions(new String[]{Manifest.permission.USE_SIP, Manifest.permission.RECORD_AUDIO}, 0);
        }

        imageViewClear = view.findViewById(R.id.imageView_clear);
        imageViewClear.setOnClickListener(this);
        buttonCall = view.findViewById(R.id.button_call);
        buttonCall.setOnClickListener(this);
        number = view.findViewById(R.id.textView_number);
        buttons = new ArrayList<>();
        // Builds a list whose index matches the digit for 1 to 9, with a detached placeholder at
        // index 0. At i == 9 both the 9 and star views are added, at indices 9 and 10. At i == 10
        // the 0 view lands at index 11, and at i == 11 the square view is inserted at index 11,
        // pushing 0 to index 12. Each tag equals its view's id name, which onClick relies on.
        for (int i = 0; i < 12; i++){
            if (i == 0){
                buttons.add(new LinearLayout(getActivity()));
            }else if (i == 9){
                buttons.add(view.findViewById(R.id.linear_9));
                buttons.get(i).setTag("linear_" + i);
                buttons.get(i).setOnClickListener(this);
                buttons.add(view.findViewById(R.id.linear_star));
                buttons.get(i+1).setTag("linear_star");
                buttons.get(i+1).setOnClickListener(this);
            }else if (i == 10){
                buttons.add(view.findViewById(R.id.linear_0));
                buttons.get(i+1).setTag("linear_0");
                buttons.get(i+1).setOnClickListener(this);
                buttons.get(i+1).setOnLongClickListener(this);
            }else if (i == 11){
                buttons.add(i, view.findViewById(R.id.linear_square));
                buttons.get(i).setTag("linear_square");
                buttons.get(i).setOnClickListener(this);
            }else{
                // Resolves linear_1 to linear_8 by name; for example, i = 4 gives R.id.linear_4.
                int id = getResources().getIdentifier("linear_" + i, "id", getActivity().getPackageName());
                buttons.add(view.findViewById(id));
                buttons.get(i).setTag("linear_" + i);
                buttons.get(i).setOnClickListener(this);
            }

        }
        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 0 matches the request made in onCreateView. SIP is loaded only when both
        // USE_SIP and RECORD_AUDIO are granted.
        if(requestCode == 0) {
            // The length check covers an empty result, which arrives when the request is
            // interrupted.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                loadSIP();
            }else {
                // buttonCall is already bound here, because onCreateView looks up the views right
                // after making the request.
                buttonCall.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void loadSIP() {
        Intent intent = new Intent();
        intent.setAction("android.SipDemo.INCOMING_CALL");
        // The SIP service sends this broadcast for incoming calls on the opened profile.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, Intent.FILL_IN_DATA);
        // Created only once per process; later calls reuse the same manager.
        if (mSipManager == null) {
            mSipManager = SipManager.newInstance(getContext());
        }
        try {
            // A failure is only printed, and the registration listener is still set afterwards.
            mSipManager.open(mSipProfile, pendingIntent, null);
        } catch (SipException e) {
            e.printStackTrace();
        }
        try {
            // The callbacks are empty, so registration progress or failure has no visible effect
            // here.
            mSipManager.setRegistrationListener(mSipProfile.getUriString(), new SipRegistrationListener() {
                @Override
                public void onRegistering(String localProfileUri) {
                }

                @Override
                public void onRegistrationDone(String localProfileUri, long expiryTime) {
                }

                @Override
                public void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage) {
                }
            });
        } catch (SipException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageView_clear){
            number.setText("");
        }else if (v.getId() == R.id.button_call){
            // Passes the current dial string, which may be empty, under the extra key number.
            startActivity(new Intent(getActivity(), OutgoingCallActivity.class).putExtra("number", number.getText().toString()));
        }else if (v.getId() == (getResources().getIdentifier((String)v.getTag(), "id", getActivity().getPackageName()))){
            // Star and square append their symbols; any other key appends the text after the last
            // underscore of its tag, so linear_7 gives 7 and linear_0 gives 0.
            if (v.getId() == R.id.linear_star){
                number.append("*");
            }else if (v.getId() == R.id.linear_square){
                number.append("#");
            }else
            number.append(((String)v.getTag()).substring(((String)v.getTag()).lastIndexOf("_")+1));
        }
    }
    @Override
    public boolean onLongClick(View v) {
        // Returning true consumes the long press, so the tap's 0 is not appended as well as the +.
        if (v.getId() == R.id.linear_0){
            number.append("+");
            return true;
        }
        return false;
    }

    /**
     * Closes the static profile by its URI; does nothing before loadSIP has created a manager, and
     * any exception from close is swallowed.
     */
    public void closeLocalProfile() {
        if (mSipManager == null) {
            return;
        }
        try {
            if (mSipProfile != null) {
                mSipManager.close(mSipProfile.getUriString());
            }
        } catch (Exception ee) {
        }
    }

}

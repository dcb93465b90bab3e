/*
 * Takes an incoming SIP call from the broadcast intent through the shared SipManager kept in
 * PhoneFragment and stores the call in PhoneFragment.call. It then opens the incoming-call screen
 * with the caller's user name. The listener attached here reacts only when the call ends, by
 * showing a message on the current incoming-call activity.
 */
package bg.dtp.ott.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.sip.SipAudioCall;
import android.net.sip.SipException;
import android.net.sip.SipProfile;

import bg.dtp.ott.activities.profile.IncomingCallActivity;
import bg.dtp.ott.fragments.PhoneFragment;

/**
 * Class receiver for incoming call
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // onRinging does nothing and only onCallEnded adds behaviour; the other callbacks defer to
        // the base listener.
        SipAudioCall.Listener listener = new SipAudioCall.Listener() {

            @Override
            public void onRinging(SipAudioCall call, SipProfile caller) {
            }

            @Override
            public void onReadyToCall(SipAudioCall call) {
                super.onReadyToCall(call);
            }

            @Override
            public void onCalling(SipAudioCall call) {
                super.onCalling(call);
            }

            @Override
            public void onRingingBack(SipAudioCall call) {
                super.onRingingBack(call);
            }

            @Override
            public void onCallEstablished(SipAudioCall call) {
                super.onCallEstablished(call);
            }

            @Override
            public void onCallEnded(SipAudioCall call) {
                super.onCallEnded(call);
                // The message goes to whichever instance the static IncomingCallActivity.current
                // points to when the call ends, so that field must be set by then.
                IncomingCallActivity.current.showMessage("Край на разговор");
            }

            @Override
            public void onCallBusy(SipAudioCall call) {
                super.onCallBusy(call);
            }

            @Override
            public void onCallHeld(SipAudioCall call) {
                super.onCallHeld(call);
            }

            @Override
            public void onError(SipAudioCall call, int errorCode, String errorMessage) {
                super.onError(call, errorCode, errorMessage);
            }

            @Override
            public void onChanged(SipAudioCall call) {
                super.onChanged(call);
            }
        };

        // Stays null when takeAudioCall throws, and the activity then receives a null number
        // extra.
        String number = null;
        try {
            // takeAudioCall needs this broadcast intent to pick up the offered call, and
            // PhoneFragment.mSipManager must already be set up when the broadcast arrives.
            PhoneFragment.call = PhoneFragment.mSipManager.takeAudioCall(intent, listener);
            // The peer's SIP user name is what gets shown as the number.
            number = PhoneFragment.call.getPeerProfile().getUserName();
        } catch (SipException e) {
            e.printStackTrace();
        }

        // The incoming-call screen is started whether or not takeAudioCall succeeded, with the
        // caller's number if it did. NEW_TASK is needed from a receiver context.
        context.startActivity(new Intent(context, IncomingCallActivity.class).putExtra("number", number).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

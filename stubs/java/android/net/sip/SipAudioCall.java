package android.net.sip;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

/**
 * Stand-in for the platform's android.net.sip.SipAudioCall, which SDK 35 no longer has: a call
 * through the stand-in SIP server. No one answers an outgoing call, so it rings back until
 * endCall; an incoming call is established by answerCall. No audio flows. The listener is told on
 * the main thread, after the call that caused it returns.
 */
public class SipAudioCall {

    /**
     * The call's events. Each does nothing unless overridden.
     */
    public static class Listener {

        public void onReadyToCall(SipAudioCall call) {
        }

        public void onCalling(SipAudioCall call) {
        }

        public void onRinging(SipAudioCall call, SipProfile caller) {
        }

        public void onRingingBack(SipAudioCall call) {
        }

        public void onCallEstablished(SipAudioCall call) {
        }

        public void onCallEnded(SipAudioCall call) {
        }

        public void onCallBusy(SipAudioCall call) {
        }

        public void onCallHeld(SipAudioCall call) {
        }

        public void onError(SipAudioCall call, int errorCode, String errorMessage) {
        }

        public void onChanged(SipAudioCall call) {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SipProfile peer;
    private final Listener listener;
    private boolean ended;
    private boolean muted;

    SipAudioCall(SipProfile peer, Listener listener) {
        this.peer = peer;
        this.listener = listener;
    }

    /**
     * The other party: the callee of an outgoing call, the caller of an incoming one.
     */
    public SipProfile getPeerProfile() {
        return peer;
    }

    public void answerCall(int timeout) throws SipException {
        tell(listener::onCallEstablished);
    }

    public void startAudio() {
    }

    public void setSpeakerMode(boolean speakerMode) {
    }

    public boolean isMuted() {
        return muted;
    }

    public void toggleMute() {
        muted = !muted;
    }

    /**
     * Ends the call once; ending an ended call does nothing.
     */
    public void endCall() throws SipException {
        if (!ended) {
            ended = true;
            tell(listener::onCallEnded);
        }
    }

    void tell(Consumer<SipAudioCall> event) {
        mainHandler.post(() -> event.accept(this));
    }
}

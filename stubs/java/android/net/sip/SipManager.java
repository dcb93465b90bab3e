package android.net.sip;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the platform's android.net.sip.SipManager, which SDK 35 no longer has: the
 * device's SIP stack together with the SIP server. SIP is supported, registering succeeds, an
 * outgoing call rings back until it is hung up, and the incoming-call broadcast names its caller
 * in the "caller" extra (a user name or a SIP address), as the stand-in server sends it.
 * Listeners are told on the main thread.
 */
public class SipManager {

    private static final String EXTRA_CALLER = "caller";

    private SipProfile localProfile;

    public static boolean isApiSupported(Context context) {
        return true;
    }

    public static SipManager newInstance(Context context) {
        return new SipManager();
    }

    /**
     * Incoming calls for the profile come as broadcasts the app receives itself, so the pending
     * intent is not kept; the code registers its listener with setRegistrationListener.
     */
    public void open(SipProfile localProfile, PendingIntent incomingCallPendingIntent, SipRegistrationListener listener) throws SipException {
        this.localProfile = localProfile;
    }

    public void setRegistrationListener(String localProfileUri, SipRegistrationListener listener) throws SipException {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> listener.onRegistering(localProfileUri));
        mainHandler.post(() -> listener.onRegistrationDone(localProfileUri, 3600));
    }

    /**
     * The call reports calling and then ringing back. The timeout in seconds is not used: the
     * stand-in server responds at once.
     */
    public SipAudioCall makeAudioCall(String localProfileUri, String peerProfileUri, SipAudioCall.Listener listener, int timeout) throws SipException {
        SipAudioCall call = new SipAudioCall(profile(peerProfileUri), listener);
        call.tell(listener::onCalling);
        call.tell(listener::onRingingBack);
        return call;
    }

    /**
     * The ringing call of an incoming-call broadcast; its peer is the caller.
     */
    public SipAudioCall takeAudioCall(Intent incomingCallIntent, SipAudioCall.Listener listener) throws SipException {
        String caller = incomingCallIntent.getStringExtra(EXTRA_CALLER);
        if (caller == null) {
            throw new SipException("Not an incoming call: " + incomingCallIntent);
        }
        return new SipAudioCall(profile(caller), listener);
    }

    public void close(String localProfileUri) throws SipException {
        localProfile = null;
    }

    /**
     * The profile of "sip:user@domain", "user@domain" or "user"; a bare user is on the local
     * profile's domain.
     */
    private SipProfile profile(String address) {
        String user = address.startsWith("sip:") ? address.substring(4) : address;
        int at = user.indexOf('@');
        if (at < 0) {
            return new SipProfile(user, localProfile == null ? null : localProfile.domain);
        }
        return new SipProfile(user.substring(0, at), user.substring(at + 1));
    }
}

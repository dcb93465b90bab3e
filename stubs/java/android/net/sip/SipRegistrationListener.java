package android.net.sip;

/**
 * Stand-in for the platform's android.net.sip.SipRegistrationListener, which SDK 35 no longer
 * has: told how registering a local profile with the SIP server goes.
 */
public interface SipRegistrationListener {

    void onRegistering(String localProfileUri);

    /**
     * expiryTime is the number of seconds the registration lasts.
     */
    void onRegistrationDone(String localProfileUri, long expiryTime);

    void onRegistrationFailed(String localProfileUri, int errorCode, String errorMessage);
}

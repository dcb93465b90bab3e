package android.net.sip;

/**
 * Stand-in for the platform's android.net.sip.SipException, which SDK 35 no longer has: a
 * failure of the SIP stack.
 */
public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }
}

package android.net.sip;

import java.text.ParseException;

/**
 * Stand-in for the platform's android.net.sip.SipProfile, which SDK 35 no longer has: a SIP
 * account, user name at server domain.
 */
public class SipProfile {

    private final String userName;
    final String domain;

    SipProfile(String userName, String domain) {
        this.userName = userName;
        this.domain = domain;
    }

    public String getUriString() {
        return "sip:" + userName + "@" + domain;
    }

    public String getUserName() {
        return userName;
    }

    public static class Builder {

        private final String userName;
        private final String domain;

        /**
         * An empty user name or domain gives no SIP address and throws ParseException.
         */
        public Builder(String username, String serverDomain) throws ParseException {
            if (username.isEmpty() || serverDomain.isEmpty()) {
                throw new ParseException("sip:" + username + "@" + serverDomain, 0);
            }
            userName = username;
            domain = serverDomain;
        }

        /**
         * The stand-in SIP server accepts any password, so it is not kept.
         */
        public Builder setPassword(String password) {
            return this;
        }

        public SipProfile build() {
            return new SipProfile(userName, domain);
        }
    }
}

/* Stand-in for Google sign-in (not served): what the app asks of a sign-in. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null, null, false);

    public final String serverClientId;
    public final String idTokenClientId;
    public final boolean email;

    GoogleSignInOptions(String serverClientId, String idTokenClientId, boolean email) {
        this.serverClientId = serverClientId;
        this.idTokenClientId = idTokenClientId;
        this.email = email;
    }

    public static final class Builder {
        private String serverClientId;
        private String idTokenClientId;
        private boolean email;

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            idTokenClientId = options.idTokenClientId;
            email = options.email;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        /**
         * Unlike Play services, which keeps one server client id and throws on a second, different
         * one, this stub stores it separately and checks nothing.
         */
        public Builder requestIdToken(String serverClientId) {
            this.idTokenClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, idTokenClientId, email);
        }
    }
}

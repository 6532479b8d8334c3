/* Stand-in for Google sign-in (not served): the account the user signed in with. */
package com.google.android.gms.auth.api.signin;

/**
 * Unlike Google's class, this one has a public constructor and only four fields.
 */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;
    private final String serverAuthCode;

    public GoogleSignInAccount(String id, String email, String idToken, String serverAuthCode) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
        this.serverAuthCode = serverAuthCode;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}

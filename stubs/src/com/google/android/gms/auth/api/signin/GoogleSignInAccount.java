// Stand-in for Google Play services' GoogleSignInAccount: the signed-in account's e-mail and ID
// token. Not the real library; the sign-in stand-in never signs an account in.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken;

    public GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }
}

// Stand-in for Google Play services' GoogleSignInResult: the result of a sign-in in which no
// account is signed in. Not the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    public boolean isSuccess() {
        return false;
    }

    /** None is signed in. */
    public GoogleSignInAccount getSignInAccount() {
        return null;
    }

    @Override
    public String toString() {
        return "GoogleSignInResult{success=false, no account signed in}";
    }
}

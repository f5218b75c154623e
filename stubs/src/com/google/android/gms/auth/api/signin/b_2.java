// Stand-in for Google Play services' GoogleSignInResult (ProGuard name auth.api.signin.b_2): the
// result of a sign-in in which no account is signed in. Not the real library.
package com.google.android.gms.auth.api.signin;

public class b_2 {
    /** isSuccess */
    public boolean c() {
        return false;
    }

    /** getSignInAccount: none is signed in. */
    public GoogleSignInAccount getSignInAccount() {
        return null;
    }

    @Override
    public String toString() {
        return "GoogleSignInResult{success=false, no account signed in}";
    }
}

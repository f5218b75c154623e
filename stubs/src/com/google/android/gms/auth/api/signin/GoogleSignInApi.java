// Stand-in for Google Play services' GoogleSignInApi (reached as auth.api.a_2.k): silent sign-in
// answers that no account is signed in. Not the real library.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.c_2;
import com.google.android.gms.common.api.d;

public class GoogleSignInApi {
    /** silentSignIn: not done at once; the callback gets a failed result. */
    public d<b_2> b(c_2 client) {
        return new d<b_2>(new b_2(), false);
    }
}

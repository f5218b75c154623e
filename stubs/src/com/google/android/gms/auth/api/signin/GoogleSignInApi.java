// Stand-in for Google Play services' GoogleSignInApi (reached as Auth.GoogleSignInApi): silent
// sign-in answers that no account is signed in. Not the real library.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

public class GoogleSignInApi {
    /** Not done at once; the callback gets a failed result. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(), false);
    }
}

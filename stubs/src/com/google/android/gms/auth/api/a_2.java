// Stand-in for Google Play services' Auth entry point (ProGuard name auth.api.a_2): f =
// GOOGLE_SIGN_IN_API, k = GoogleSignInApi. Not the real library.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;

public final class a_2 {
    public static final Api<GoogleSignInOptions> f = new Api<GoogleSignInOptions>("Auth.GOOGLE_SIGN_IN_API");
    public static final GoogleSignInApi k = new GoogleSignInApi();

    private a_2() {
    }
}

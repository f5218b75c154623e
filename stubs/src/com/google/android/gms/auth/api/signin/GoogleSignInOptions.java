// Stand-in for Google Play services' GoogleSignInOptions with its Builder (ProGuard name a_2) and
// DEFAULT_SIGN_IN (d_3): plain options holding what the builder was given. Not the real library.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /** DEFAULT_SIGN_IN */
    public static final GoogleSignInOptions d_3 = new GoogleSignInOptions(false, null);

    final boolean email;
    final String idTokenClientId;

    GoogleSignInOptions(boolean email, String idTokenClientId) {
        this.email = email;
        this.idTokenClientId = idTokenClientId;
    }

    /** GoogleSignInOptions.Builder */
    public static class a_2 {
        private boolean email;
        private String idTokenClientId;

        public a_2(GoogleSignInOptions from) {
            this.email = from.email;
            this.idTokenClientId = from.idTokenClientId;
        }

        /** requestEmail */
        public a_2 b() {
            email = true;
            return this;
        }

        /** requestIdToken */
        public a_2 a(String serverClientId) {
            idTokenClientId = serverClientId;
            return this;
        }

        /** build */
        public GoogleSignInOptions d() {
            return new GoogleSignInOptions(email, idTokenClientId);
        }
    }
}

// Stand-in for Google Play services' GoogleApiClient (ProGuard name common.api.c_2) with its
// Builder (a_2) and OnConnectionFailedListener (c_3): a plain client that connects to nothing.
// Not the real library.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

public class c_2 {
    final Context context;

    c_2(Context context) {
        this.context = context;
    }

    /** GoogleApiClient.Builder */
    public static class a_2 {
        private final Context context;

        public a_2(Context context) {
            this.context = context;
        }

        /** enableAutoManage: nothing to manage here. */
        public a_2 a(FragmentActivity activity, c_3 listener) {
            return this;
        }

        /** addApi */
        public <O> a_2 a(Api<O> api, O options) {
            return this;
        }

        /** build */
        public c_2 b() {
            return new c_2(context);
        }
    }

    /** GoogleApiClient.OnConnectionFailedListener; a(..) = onConnectionFailed. */
    public interface c_3 {
        void a(com.google.android.gms.common.ConnectionResult result);
    }
}

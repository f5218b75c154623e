// Stand-in for Google Play services' OptionalPendingResult (ProGuard name common.api.d): holds a
// result that is known already; a callback gets it on the main thread. Not the real library.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class d<R> {
    private final R result;
    private final boolean done;

    public d(R result, boolean done) {
        this.result = result;
        this.done = done;
    }

    /** isDone */
    public boolean a() {
        return done;
    }

    /** get */
    public R b() {
        return result;
    }

    /** setResultCallback: delivered later on the main thread, as the real one does. */
    public void a(final i<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(result);
            }
        });
    }
}

// Stand-in for Google Play services' OptionalPendingResult: holds a result that is known already;
// a callback gets it on the main thread. Not the real library.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class OptionalPendingResult<R> {
    private final R result;
    private final boolean done;

    public OptionalPendingResult(R result, boolean done) {
        this.result = result;
        this.done = done;
    }

    public boolean isDone() {
        return done;
    }

    public R get() {
        return result;
    }

    /** Delivered later on the main thread, as the real one does. */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}

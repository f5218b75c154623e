// Stand-in for Google Play services' ResultCallback (ProGuard name common.api.i); a(..) =
// onResult. Not the real library.
package com.google.android.gms.common.api;

public interface i<R> {
    void a(R result);
}

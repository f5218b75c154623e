// Stand-in for Google Play services' GoogleApiAvailability (ProGuard name common.b_2): a plain
// stand-in that always answers that Play services are available. Not the real library.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class b_2 {
    private static final b_2 INSTANCE = new b_2();

    /** getInstance */
    public static b_2 a() {
        return INSTANCE;
    }

    /** isGooglePlayServicesAvailable: always SUCCESS here. */
    public int a(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** isUserResolvableError: no error here is resolvable. */
    public boolean a(int errorCode) {
        return false;
    }

    /** getErrorDialog: a plain message dialog. */
    public Dialog a(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are not available (" + errorCode + ").")
                .create();
    }
}

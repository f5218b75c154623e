// Stand-in for ACRA's ACRA entry point (org.acra.ACRA): a plain stand-in whose error reporter
// only writes the throwable to the log; nothing is sent anywhere.
package org.acra;

import android.util.Log;

public class ACRA {
    private static final ErrorReporter errorReporter = new ErrorReporter();

    public static ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    /** Stand-in for ACRA's ErrorReporter. */
    public static class ErrorReporter {
        public void handleException(Throwable e) {
            Log.e("ACRA", "Handled exception", e);
        }
    }
}

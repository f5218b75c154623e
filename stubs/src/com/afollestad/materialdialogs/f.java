// Stand-in for Material Dialogs 0.x MaterialDialog and its ButtonCallback under the short names f and
// f.b_2 that SBPrefs still writes. MaterialDialog extends f, so both names are one dialog over
// android.app.Dialog; f.b_2 is a MaterialDialog.ButtonCallback whose b(f)/c(f) receive the clicks
// (onPositive/onNegative).
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;

public class f extends Dialog {
    f(Context context, int themeResId) {
        super(context, themeResId);
    }

    /** ButtonCallback under its short name. */
    public static class b_2 extends MaterialDialog.ButtonCallback {
        /** onPositive. */
        public void b(f dialog) {
        }

        /** onNegative. */
        public void c(f dialog) {
        }

        @Override
        public void onPositive(MaterialDialog dialog) {
            b((f) dialog);
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
            c((f) dialog);
        }
    }
}

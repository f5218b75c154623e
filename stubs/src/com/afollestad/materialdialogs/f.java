// Stand-in for Material Dialogs 0.x MaterialDialog under its ProGuard name f, with ButtonCallback
// under its ProGuard name f.b_2 (SBPrefs writes them so). MaterialDialog extends f, so both names
// are one dialog over android.app.Dialog; f.b_2 is a MaterialDialog.ButtonCallback whose
// b(f)/c(f) (onPositive/onNegative) receive the clicks.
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
        public void b(MaterialDialog dialog) {
            b((f) dialog);
        }

        @Override
        public void c(MaterialDialog dialog) {
            c((f) dialog);
        }
    }
}

// Stand-in for an unidentified library's one-shot entry point (ProGuard name com.a.a.a_2),
// called once at the end of the main menu's onCreate: a plain stand-in that does nothing visible.
package com.a.a;

import android.app.Activity;

public class a_2 {
    public static void a(Activity activity) {
    }
}

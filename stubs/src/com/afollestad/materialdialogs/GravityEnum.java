// Stand-in for Material Dialogs 0.x GravityEnum (com.afollestad.materialdialogs.GravityEnum): the
// horizontal alignment of the title and content text.
package com.afollestad.materialdialogs;

import android.view.Gravity;

public enum GravityEnum {
    START(Gravity.START),
    CENTER(Gravity.CENTER_HORIZONTAL);

    final int gravity;

    GravityEnum(int gravity) {
        this.gravity = gravity;
    }
}

// Stand-in for Material Dialogs 0.x Theme (com.afollestad.materialdialogs.Theme): light or dark dialog.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT,
    DARK
}

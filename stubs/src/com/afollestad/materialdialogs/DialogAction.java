// Stand-in for Material Dialogs 0.x DialogAction (com.afollestad.materialdialogs.DialogAction): the
// dialog's buttons.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}

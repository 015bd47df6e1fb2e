/*
 * Receives the update dialog's confirm and cancel actions with that dialog.
 */
package com.draledex.unityandroid.utils;

import android.app.Dialog;

public interface UpdataDialogCallback {
    void updata(Dialog dialog);
    void cancle(Dialog dialog);
}

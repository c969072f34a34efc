/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the base of the SDK's dialogs.
 * The back key goes to the BackHandler first; the dialog closes only when it is not handled.
 */
package com.dorrevik.widget.base;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    private BackHandler backHandler;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    public void setBackHandler(BackHandler backHandler) {
        this.backHandler = backHandler;
    }

    @Override
    public void onBackPressed() {
        if (backHandler != null && backHandler.handleBack()) {
            return;
        }
        super.onBackPressed();
    }
}

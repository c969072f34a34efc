/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: a spinner with a message shown
 * while a request is under way.
 */
package com.dorrevik.widget.loading;

import android.app.Activity;
import android.app.ProgressDialog;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Activity activity) {
        super(activity);
        setIndeterminate(true);
        setCancelable(false);
    }
}

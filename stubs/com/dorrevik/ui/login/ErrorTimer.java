/*
 * Stand-in for a class of the platform SDK (com.dorrevik), which cannot be had: hides the error
 * layer of RetrievePasswordDialog once no new error has come for SHOW_MS. A newer error (a new
 * errorTime) starts the wait again. It runs on the main looper's clock.
 */
package com.dorrevik.ui.login;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

final class ErrorTimer implements Runnable {
    static final long SHOW_MS = 3000;

    final RetrievePasswordDialog dialog;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long shownTime;

    ErrorTimer(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    void start() {
        shownTime = dialog.errorTime;
        handler.postDelayed(this, SHOW_MS);
    }

    /** Stops the wait; the next error starts a new timer. */
    void cancel() {
        handler.removeCallbacks(this);
        dialog.errorTimer = null;
    }

    @Override
    public void run() {
        if (dialog.errorTime != shownTime) {
            start();
            return;
        }
        dialog.errorLayer.setVisibility(View.GONE);
        dialog.errorTimer = null;
    }
}

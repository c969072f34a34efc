/*
 * Positive-button handler for the data-error dialog; any click finishes the global Midlet instance
 * so the game closes.
 */
package android.sowrdlengend.main.dangle;

import android.content.DialogInterface;

final class ExitGameListener implements DialogInterface.OnClickListener {
    final MidletHandler handler;

    ExitGameListener(MidletHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Midlet.instance.finish();
    }
}

/*
 * Positive-button handler for the back-key exit dialog; any click finishes the global Midlet
 * instance, ending the activity.
 */
package android.sowrdlengend.main.dangle;

import android.content.DialogInterface;

final class ExitConfirmListener implements DialogInterface.OnClickListener {
    final MidletHandler handler;

    ExitConfirmListener(MidletHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Midlet.instance.finish();
    }
}

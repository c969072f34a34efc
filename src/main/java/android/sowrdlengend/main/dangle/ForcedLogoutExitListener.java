/*
 * Handler for the forced-logout dialog's positive button; any click finishes the global Midlet
 * instance, closing the game.
 */
package android.sowrdlengend.main.dangle;

import android.content.DialogInterface;

final class ForcedLogoutExitListener implements DialogInterface.OnClickListener {
    final MidletHandler handler;

    ForcedLogoutExitListener(MidletHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Midlet.instance.finish();
    }
}

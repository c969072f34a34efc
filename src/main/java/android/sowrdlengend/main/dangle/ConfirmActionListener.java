/*
 * Dialog button handler that, on any click, asks the midlet held by its MidletHandler to show the
 * download dialog for AggroManager.serverUrl.
 */
package android.sowrdlengend.main.dangle;

import android.content.DialogInterface;

final class ConfirmActionListener implements DialogInterface.OnClickListener {
    final MidletHandler handler;

    ConfirmActionListener(MidletHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.handler.midlet.showDownloadDialog(AggroManager.serverUrl);
    }
}

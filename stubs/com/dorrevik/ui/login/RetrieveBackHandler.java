/*
 * Stand-in for a class of the platform SDK (com.dorrevik), which cannot be had: the back key of
 * RetrievePasswordDialog steps back one layer; on the first layer it is not handled and the
 * dialog closes.
 */
package com.dorrevik.ui.login;

import com.dorrevik.widget.base.BackHandler;

final class RetrieveBackHandler implements BackHandler {
    final RetrievePasswordDialog dialog;

    RetrieveBackHandler(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean handleBack() {
        return dialog.goBack();
    }
}

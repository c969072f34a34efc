/*
 * Handles the reply to the phone verification code check sent by RetrievePasswordDialog.checkCode.
 * A reply with a null msg and a code of zero or less moves the dialog to the new-password layer.
 * Otherwise the server message goes to the error bar, or the generic check-failed text when that
 * message is empty. Both callbacks clear checkingCode so another check can be sent.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import android.sowrdlengend.main.dangle.R;
import com.dorrevik.android.base.net.RequestCallback;
import com.dorrevik.to.ResTO;

final class CodeVerifyCallback implements RequestCallback {

    final RetrievePasswordDialog dialog;

    CodeVerifyCallback(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onFailure(Throwable error) {
        dialog.dismissProgress();
        dialog.showError(dialog.activity.getString(R.string.dcn_check_failed));
        if (dialog.listener != null) {
            String errorMsg = error != null ? error.getMessage() : "";
            dialog.listener.onError(new Error(errorMsg));
        }
        dialog.checkingCode = false;
    }

    @Override
    public final void onSuccess(Object obj) {
        ResTO result = (ResTO) obj;
        dialog.dismissProgress();
        if (result.msg != null || result.code > 0) {
            if (!TextUtils.isEmpty(result.msg)) {
                dialog.showError(result.msg);
            } else {
                dialog.showError(dialog.activity.getString(R.string.dcn_check_failed));
            }
        } else {
            dialog.switchLayer(dialog.passwordLayer);
        }
        dialog.checkingCode = false;
    }
}

/*
 * Stand-in for a class of the platform SDK (com.dorrevik), which cannot be had: the answer to a
 * request for a verification code, told in a toast, or in the error layer when refused.
 */
package com.dorrevik.ui.login;

import android.sowrdlengend.main.dangle.R;
import android.text.TextUtils;

import com.dorrevik.android.base.net.RequestCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.Util;

final class SendCodeCallback implements RequestCallback {

    final RetrievePasswordDialog dialog;

    SendCodeCallback(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onFailure(Throwable error) {
        dialog.dismissProgress();
        dialog.showError(dialog.activity.getString(R.string.dcn_send_code_failed));
        if (dialog.listener != null) {
            String errorMsg = error != null ? error.getMessage() : "";
            dialog.listener.onError(new Error(errorMsg));
        }
        dialog.sendingCode = false;
    }

    @Override
    public final void onSuccess(Object obj) {
        ResTO result = (ResTO) obj;
        dialog.dismissProgress();
        if (result.msg == null && result.code <= 0) {
            Util.showToast(dialog.activity, dialog.activity.getString(R.string.dcn_send_code_success));
        } else if (!TextUtils.isEmpty(result.msg)) {
            dialog.showError(result.msg);
        } else {
            dialog.showError(dialog.activity.getString(R.string.dcn_send_code_failed));
        }
        dialog.sendingCode = false;
    }
}

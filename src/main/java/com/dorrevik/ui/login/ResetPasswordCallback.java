/*
 * Handles the reply to the password reset sent by RetrievePasswordDialog.resetPassword. On success
 * it shows a toast and opens the completion layer filled with the account name, new password and
 * bound phone. It also stores the password on userInfo and updates the saved account keyed by
 * userId. Failures show a message, and both callbacks clear resetting.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import android.sowrdlengend.main.dangle.R;
import com.dorrevik.android.base.net.RequestCallback;
import com.dorrevik.storage.AccountStorage;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.Util;

final class ResetPasswordCallback implements RequestCallback {

    final RetrievePasswordDialog dialog;
    /**
     * Kept so that success can display and store the exact value that was sent.
     */
    private final String newPassword;

    ResetPasswordCallback(RetrievePasswordDialog dialog, String password) {
        this.dialog = dialog;
        this.newPassword = password;
    }

    @Override
    public final void onFailure(Throwable error) {
        dialog.dismissProgress();
        dialog.showError(dialog.activity.getString(R.string.dcn_resetting_failed));
        if (dialog.listener != null) {
            String errorMsg = error != null ? error.getMessage() : "";
            dialog.listener.onError(new Error(errorMsg));
        }
        dialog.resetting = false;
    }

    @Override
    public final void onSuccess(Object obj) {
        ResTO result = (ResTO) obj;
        dialog.dismissProgress();
        // A non-null msg or a positive code is an error. A non-empty server message appears as a
        // long toast rather than in the error bar; only an empty or absent message uses the
        // reset-failed error.
        if (result.msg != null || result.code > 0) {
            if (!TextUtils.isEmpty(result.msg)) {
                Util.showToastLong(dialog.activity, result.msg);
            } else {
                dialog.showError(dialog.activity.getString(R.string.dcn_resetting_failed));
            }
        } else {
            Util.showToast(dialog.activity, dialog.activity
                    .getString(R.string.dcn_resetting_success));
            dialog.switchLayer(dialog.completeLayer);
            dialog.completeName.setText(dialog.userInfo.name);
            dialog.completePassword.setText(newPassword);
            dialog.userInfo.password = newPassword;
            if (!TextUtils.isEmpty(dialog.userInfo.phone)) {
                dialog.completePhone.setText(dialog.userInfo.phone);
            } else {
                dialog.completePhone.setText(dialog.activity.getString(R.string.dcn_not_bind));
            }
            AccountStorage.getInstance(dialog.activity).updatePassword(dialog.userInfo.userId, newPassword);
        }
        dialog.resetting = false;
    }
}

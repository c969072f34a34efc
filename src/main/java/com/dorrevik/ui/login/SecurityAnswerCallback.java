/*
 * Handles the reply to the security answer check sent by RetrievePasswordDialog.checkAnswer. A
 * reply with a null msg and a code of zero or less opens the new-password layer. Otherwise a
 * non-empty server message appears as a long toast, and an empty or absent one shows the
 * wrong-answer error. Both callbacks clear checkingAnswer so the answer can be sent again.
 */
package com.dorrevik.ui.login;

import android.text.TextUtils;

import android.sowrdlengend.main.dangle.R;
import com.dorrevik.android.base.net.RequestCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.util.Util;

final class SecurityAnswerCallback implements RequestCallback {

    final RetrievePasswordDialog dialog;

    SecurityAnswerCallback(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onFailure(Throwable error) {
        dialog.dismissProgress();
        dialog.showError(dialog.activity.getString(R.string.dcn_wrong_answer_warning));
        if (dialog.listener != null) {
            String errorMsg = error != null ? error.getMessage() : "";
            dialog.listener.onError(new Error(errorMsg));
        }
        dialog.checkingAnswer = false;
    }

    @Override
    public final void onSuccess(Object obj) {
        ResTO result = (ResTO) obj;
        dialog.dismissProgress();
        if (result.msg == null && result.code <= 0) {
            dialog.switchLayer(dialog.passwordLayer);
        } else {
            if (!TextUtils.isEmpty(result.msg)) {
                Util.showToastLong(dialog.activity, result.msg);
            } else {
                dialog.showError(dialog.activity.getString(R.string.dcn_wrong_answer_warning));
            }
        }
        dialog.checkingAnswer = false;
    }
}

/*
 * Handles the reply to the account lookup sent by RetrievePasswordDialog.checkAccount, working
 * directly on the dialog's package-visible fields. A success reply is merged into the dialog's
 * userInfo and decides both the next layer and how the answer field accepts input. An error reply
 * is either shown or opens the no-verification layer. Both callbacks clear accountChecking last,
 * which lets checkAccount send another lookup.
 */
package com.dorrevik.ui.login;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;

import android.sowrdlengend.main.dangle.R;
import com.dorrevik.android.base.net.RequestCallback;
import com.dorrevik.to.ResTO;
import com.dorrevik.to.UserTO;

final class AccountCheckCallback implements RequestCallback {

    final RetrievePasswordDialog dialog;
    private final String account;

    AccountCheckCallback(RetrievePasswordDialog dialog, String acc) {
        this.dialog = dialog;
        this.account = acc;
    }

    @Override
    public final void onFailure(Throwable error) {
        dialog.dismissProgress();
        dialog.showError(dialog.activity.getString(R.string.dcn_check_failed));
        if (dialog.listener != null) {
            String errorMsg = error != null ? error.getMessage() : "";
            dialog.listener.onError(new Error(errorMsg));
        }
        dialog.accountChecking = false;
    }

    @Override
    public final void onSuccess(Object obj) {
        ResTO result = (ResTO) obj;
        dialog.dismissProgress();
        // Success means msg is null and code is zero or less; any message, even an empty one, or
        // any positive code is treated as an error. A success reply is cast to UserTO.
        if (result.msg == null && result.code <= 0) {
            UserTO user = (UserTO) result;
            if (dialog.userInfo != null) {
                dialog.userInfo.userId = user.userId;
                dialog.userInfo.phone = user.phone;
                dialog.userInfo.question = user.question;
                dialog.questionText.setText(dialog.userInfo.question);
            } else {
                dialog.userInfo = user;
            }
            dialog.userInfo.name = account;
            // With both a phone and a question the user picks a method, and hasMultipleMethods is
            // set so goBack can return to that choice. With only one of them the matching layer
            // opens directly. With neither, the account layer stays and an error is shown.
            if (!TextUtils.isEmpty(user.phone) && !TextUtils.isEmpty(user.question)) {
                dialog.switchLayer(dialog.selectMethodLayer);
                dialog.hasMultipleMethods = true;
            } else if (!TextUtils.isEmpty(user.phone)) {
                dialog.switchLayer(dialog.phoneLayer);
                dialog.hasMultipleMethods = false;
            } else if (!TextUtils.isEmpty(user.question)) {
                dialog.switchLayer(dialog.questionLayer);
                dialog.hasMultipleMethods = false;
                dialog.questionText.setText(user.question);
            } else {
                dialog.showError(dialog.activity.getString(R.string.dcn_check_failed));
            }
            String question = dialog.questionText.getText().toString();
            dialog.answerInput.removeTextChangedListener(dialog.digitsFilter);
            // Reads the question now on screen, so it must run after the branches above. The first
            // built-in question takes digits, at most 6 of them; any other question takes raw
            // input type 96 and at most 16 characters.
            if (dialog.question1Text.equals(question)) {
                dialog.answerInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                // 最长限制6位
                dialog.answerInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
            } else {
                dialog.answerInput.removeTextChangedListener(dialog.digitsFilter);
                dialog.answerInput.setInputType(96);
                // 最长限制16位
                dialog.answerInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
            }
        } else {
            // Code 102 with the user-not-found text is shown as an error; any other code 102
            // message opens the no-verification layer and shows the message there.
            if (result.code == 102) {
                if ("该用户不存在".equals(result.msg)) {
                    dialog.showError(result.msg);
                } else {
                    dialog.switchLayer(dialog.noVerifyLayer);
                    dialog.noVerifyMessage.setText(result.msg);
                }
            } else {
                if (!TextUtils.isEmpty(result.msg)) {
                    dialog.showError(result.msg);
                } else {
                    dialog.showError(dialog.activity.getString(R.string.dcn_check_failed));
                }
            }
        }
        dialog.accountChecking = false;
    }
}

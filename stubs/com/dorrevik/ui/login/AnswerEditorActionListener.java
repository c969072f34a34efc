/*
 * Stand-in for a class of the platform SDK (com.dorrevik), which cannot be had: the Done key of
 * the keyboard runs RetrievePasswordDialog.checkAnswer(), as PasswordEditorActionListener does for the
 * password.
 */
package com.dorrevik.ui.login;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class AnswerEditorActionListener implements TextView.OnEditorActionListener {

    final RetrievePasswordDialog dialog;

    AnswerEditorActionListener(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            dialog.checkAnswer();
            return true;
        }
        return false;
    }
}

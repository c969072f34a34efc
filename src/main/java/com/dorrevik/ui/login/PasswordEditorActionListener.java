/*
 * Editor-action listener on the second password field. The keyboard's Done action hides the soft
 * keyboard, submits the reset through the dialog's resetPassword and consumes the event. Any other
 * action returns false so the default handling still runs.
 */
package com.dorrevik.ui.login;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

final class PasswordEditorActionListener implements TextView.OnEditorActionListener {
    
    final RetrievePasswordDialog dialog;

    PasswordEditorActionListener(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            dialog.resetPassword();
            return true;
        }
        return false;
    }
}

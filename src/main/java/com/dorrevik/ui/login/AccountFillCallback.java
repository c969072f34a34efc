/*
 * Handler callback behind the dialog's callbackHandler, which is passed to AccountSelectDialog. A
 * message with what 100007 carries a UserTO: its name is written into the account field, the
 * cursor is moved to the end, and the message counts as handled. Other messages return false so
 * the Handler's own handling runs.
 */
package com.dorrevik.ui.login;

import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;

import com.dorrevik.to.UserTO;

final class AccountFillCallback implements Handler.Callback {
    final RetrievePasswordDialog dialog;

    AccountFillCallback(RetrievePasswordDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == 100007) {
            UserTO user = (UserTO) msg.obj;
            dialog.accountInput.setText(user.name);
            if (dialog.accountInput.getText() != null) {
                Editable etext = dialog.accountInput.getText();
                if (etext instanceof Spannable) {
                    Selection.setSelection((Spannable) etext, etext.length());
                }
            }
            return true;
        }
        return false;
    }
}

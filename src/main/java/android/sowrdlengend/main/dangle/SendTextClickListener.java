/*
 * Dialog button handler that passes the EditText's current text to TextInputDialog.callback,
 * whichever button was pressed.
 */
package android.sowrdlengend.main.dangle;

import android.content.DialogInterface;
import android.widget.EditText;

final class SendTextClickListener implements DialogInterface.OnClickListener {
    private final EditText input;

    SendTextClickListener(EditText input) {
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TextInputDialog.callback.onMessage(this.input.getText().toString());
    }
}

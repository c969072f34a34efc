/*
 * Submit-button handler for FormGetTxt: sends the typed text to the input callback first, then
 * finishes the form's activity.
 */
package android.sowrdlengend.main.dangle;

import android.view.View;

final class SubmitTextListener implements View.OnClickListener {
    final FormGetTxt form;

    SubmitTextListener(FormGetTxt form) {
        this.form = form;
    }

    @Override
    public final void onClick(View v) {
        String text = this.form.editText.getText().toString();
        FormGetTxt.inputCallback.onMessage(text);
        this.form.instance.finish();
    }
}

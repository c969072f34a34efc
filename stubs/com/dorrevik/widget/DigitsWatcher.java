/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: removes from a field every
 * character that is not among the allowed ones.
 */
package com.dorrevik.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DigitsWatcher implements TextWatcher {
    private final String allowed;

    public DigitsWatcher(EditText edit, String allowed) {
        this.allowed = allowed;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        for (int i = s.length() - 1; i >= 0; i--) {
            if (allowed.indexOf(s.charAt(i)) < 0) {
                s.delete(i, i + 1);
            }
        }
    }
}

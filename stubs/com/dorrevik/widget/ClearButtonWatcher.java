/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: shows a field's clear button
 * only while the field holds text. A clear button without a click listener of its own gets one
 * that empties the field.
 */
package com.dorrevik.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class ClearButtonWatcher implements TextWatcher {
    private final View clearButton;

    public ClearButtonWatcher(final EditText edit, View clearButton) {
        this.clearButton = clearButton;
        if (!clearButton.hasOnClickListeners()) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit.setText("");
                }
            });
        }
        afterTextChanged(edit.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        clearButton.setVisibility(s != null && s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    }
}

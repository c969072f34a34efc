/*
 * Back handler for ValidationDialog that returns whatever its getValidation returns as the result
 * of handling back.
 */
package com.dorrevik.ui.login;

import com.dorrevik.widget.base.BackHandler;

final class ValidationCallback implements BackHandler {
    
    final ValidationDialog dialog;
    
    ValidationCallback(ValidationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean handleBack() {
        return dialog.getValidation();
    }
}

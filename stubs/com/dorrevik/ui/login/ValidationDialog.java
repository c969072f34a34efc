/*
 * Stand-in for a class of the platform SDK (com.dorrevik), which cannot be had: the platform's
 * identity-validation dialog, which nothing here opens. Only what ValidationCallback reads is
 * kept: while a validation is under way the back key is held.
 */
package com.dorrevik.ui.login;

final class ValidationDialog {
    boolean validating;

    boolean getValidation() {
        return validating;
    }
}

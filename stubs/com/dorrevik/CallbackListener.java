/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the listener through which
 * the SDK answers sign-in, sign-out and payment. Every answer does nothing unless overridden.
 */
package com.dorrevik;

import android.os.Bundle;

public class CallbackListener {

    public CallbackListener() {
    }

    public void onError(Error error) {
    }

    public void onLoginSuccess(Bundle bundle) {
    }

    public void onLoginError(DorrevikError error) {
    }

    public void onLogoutSuccess() {
    }

    public void onLogoutError(DorrevikError error) {
    }

    public void onPaymentSuccess(String serialNumber) {
    }

    public void onPaymentError(DorrevikError error, String serialNumber) {
    }
}

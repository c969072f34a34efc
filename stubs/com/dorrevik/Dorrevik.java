/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the SDK handle. Sign-in opens
 * the stand-in's LoginDialog; sign-out always succeeds; there is no billing service, so every
 * payment is answered as not paid. Answers reach the listener on the main thread. No floating
 * icon is shown.
 */
package com.dorrevik;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dorrevik.ui.login.LoginDialog;

public class Dorrevik {
    private static Dorrevik instance;

    /** The order of the last payment dialog opened, as the platform records it. */
    public static float lastAmount;
    public static String lastProductName;
    public static String lastSerialNumber;

    private Dorrevik() {
    }

    public static synchronized Dorrevik getInstance(Activity activity, String appId,
            String channelId, String serverId, String appKey) {
        if (instance == null) {
            instance = new Dorrevik();
        }
        return instance;
    }

    /** Where the floating icon would stand; the stand-in has none. */
    public void setInitLocation(int location) {
    }

    public void showDorrevikIconAfterLogined(boolean show) {
    }

    public void resume(Activity activity) {
    }

    public void pause() {
    }

    public void destroy() {
        synchronized (Dorrevik.class) {
            instance = null;
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void openLoginDialog(final Activity activity, final CallbackListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LoginDialog(activity, listener).show();
            }
        });
    }

    public void logout(Activity activity, final CallbackListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onLogoutSuccess();
            }
        });
    }

    public void openPaymentDialog(Activity activity, float amount, String productName,
            final String serialNumber, final CallbackListener listener) {
        lastAmount = amount;
        lastProductName = productName;
        lastSerialNumber = serialNumber;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPaymentError(new DorrevikError(DorrevikError.PAYMENT_NOT_PAID, "订单未支付"),
                        serialNumber);
            }
        });
    }
}

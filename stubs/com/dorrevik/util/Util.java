/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the helpers its dialogs use.
 */
package com.dorrevik.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.TypedValue;
import android.widget.Toast;

import java.util.regex.Pattern;

public final class Util {
    private static final Pattern PHONE = Pattern.compile("1\\d{10}");
    /** Clicks closer together than this count as one. */
    private static final long DOUBLE_CLICK_MS = 500;
    private static long lastClick = -DOUBLE_CLICK_MS;

    private Util() {
    }

    /** True when a network is connected; otherwise says so in a toast. */
    public static boolean checkNet(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            return true;
        }
        showToast(activity, "网络未连接");
        return false;
    }

    /**
     * Handles a message telling that the session token is no longer valid. The account requests
     * here carry no token, so no message is one.
     */
    public static boolean showTokenError(Activity activity, String message) {
        return false;
    }

    /** True for a click that follows the previous one too closely. */
    public static boolean isFastDoubleClick() {
        long now = SystemClock.uptimeMillis();
        // A clock behind the last click (a restarted clock) is no double click.
        boolean fast = now >= lastClick && now - lastClick < DOUBLE_CLICK_MS;
        lastClick = now;
        return fast;
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhone(String number) {
        return PHONE.matcher(number).matches();
    }

    /** A length in dp as pixels of this screen. */
    public static int getInt(Activity activity, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                activity.getResources().getDisplayMetrics());
    }

    public static void showToast(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastLong(Activity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}

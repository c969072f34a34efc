/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the addresses of the
 * platform's account requests. Here they name a request of the in-process AccountService and its
 * parameters; no host is named and no request leaves the process.
 */
package com.dorrevik.api;

import android.net.Uri;

public final class ApiUris {

    private ApiUris() {
    }

    private static Uri.Builder request(String name) {
        return new Uri.Builder().scheme("dorrevik").authority("account").appendPath(name);
    }

    private static Uri.Builder param(Uri.Builder b, String key, String value) {
        return value == null ? b : b.appendQueryParameter(key, value);
    }

    public static Uri loginUri(String name, String password) {
        return request(AccountService.LOGIN).appendQueryParameter("name", name)
                .appendQueryParameter("password", password).build();
    }

    public static Uri accountCheckUri(String account) {
        return request(AccountService.CHECK).appendQueryParameter("name", account).build();
    }

    public static Uri sendCodeUri(String userId, String phone) {
        return request(AccountService.SEND_CODE).appendQueryParameter("uid", userId)
                .appendQueryParameter("phone", phone).build();
    }

    /** One of answer and code is null: the request checks the other. */
    public static Uri verifyUri(String userId, String answer, String code) {
        Uri.Builder b = request(AccountService.VERIFY).appendQueryParameter("uid", userId);
        param(b, "answer", answer);
        return param(b, "code", code).build();
    }

    public static Uri resetPasswordUri(String userId, String password) {
        return request(AccountService.RESET).appendQueryParameter("uid", userId)
                .appendQueryParameter("password", password).build();
    }
}

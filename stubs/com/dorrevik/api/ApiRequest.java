/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: one request to the platform's
 * account service. The in-process AccountService answers it; the answer reaches the callback later
 * on the main thread, as a network answer would.
 */
package com.dorrevik.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.dorrevik.android.base.net.RequestCallback;

public class ApiRequest {
    private final Uri uri;
    private final RequestCallback callback;

    public ApiRequest(Uri uri, RequestCallback callback) {
        this.uri = uri;
        this.callback = callback;
    }

    public void execute() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = AccountService.answer(uri);
                } catch (Exception e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(result);
            }
        });
    }
}

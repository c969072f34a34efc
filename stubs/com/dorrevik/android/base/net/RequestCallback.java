/*
 * Stand-in for the platform SDK (com.dorrevik), which cannot be had: the answer of an ApiRequest,
 * delivered on the main thread.
 */
package com.dorrevik.android.base.net;

public interface RequestCallback {
    void onSuccess(Object result);

    void onFailure(Throwable error);
}

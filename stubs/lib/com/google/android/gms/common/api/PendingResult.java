/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): the outcome of a call.
 * The stand-in does the work when the call is made; await hands the outcome over at once, and a
 * callback gets it on the main thread, as the real service delivers it.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {
    private final R result;

    /**
     * The real PendingResult is abstract; here any caller wraps a ready result.
     */
    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}

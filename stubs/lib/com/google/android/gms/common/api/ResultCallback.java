/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): receives a call's
 * outcome on the main thread.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

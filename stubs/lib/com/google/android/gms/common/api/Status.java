/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): whether a call worked.
 */
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0);
    public static final Status FAILURE = new Status(1);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only code zero counts as success here, where Play services also counts negative codes.
        return statusCode == 0;
    }
}

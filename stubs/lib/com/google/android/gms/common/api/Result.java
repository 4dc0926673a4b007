/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): the outcome of a call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

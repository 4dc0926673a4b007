/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): an access scope asked
 * for when a GoogleApiClient is built. The stand-in grants every scope, so it keeps none.
 */
package com.google.android.gms.common.api;

public final class Scope {
    /**
     * The URI is dropped in this stub, unlike Play services, which keeps it.
     */
    public Scope(String scopeUri) {
    }
}

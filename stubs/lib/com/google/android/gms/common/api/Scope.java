/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): an access scope asked
 * for when a GoogleApiClient is built. The stand-in grants every scope.
 */
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}

/*
 * Stand-in for Google Play services (a sign-in service, not rebuilt here): names an API that a
 * GoogleApiClient is built with. The stand-in's client serves every API it knows at once.
 */
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the real Api.
 */
public final class Api {
}

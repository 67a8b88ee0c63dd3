/*
 * Stand-in for Google Play services' Api: one API that a GoogleApiClient carries, typed by its
 * options. The stand-in client answers every API from the same device state, so it holds nothing.
 */
package com.google.android.gms.common.api;

public final class Api<O>
{
}

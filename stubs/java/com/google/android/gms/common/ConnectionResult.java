// Stand-in for Google Play services' ConnectionResult, which cannot be had here: RideManager only
// names it in onConnectionFailed, which this stand-in's client never calls.
package com.google.android.gms.common;

/**
 * Empty here, whereas the real ConnectionResult carries an error code and a possible resolution.
 */
public class ConnectionResult {
}

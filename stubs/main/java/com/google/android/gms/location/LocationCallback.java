// Stand-in for Google Play services' LocationCallback: told of location fixes and of the provider's availability.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}

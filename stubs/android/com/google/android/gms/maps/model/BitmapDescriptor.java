/*
 * Stand-in for Google Maps' BitmapDescriptor: a marker icon, here a drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int mResourceId;

    BitmapDescriptor(int resourceId) {
        mResourceId = resourceId;
    }
}

/*
 * Stand-in for Google Maps' Polyline: a line kept by the map (not drawn). The map that adds it
 * supplies remove.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polyline {

    private final List<LatLng> mPoints;
    private final int mColor;

    protected Polyline(PolylineOptions options) {
        mPoints = new ArrayList<LatLng>(options.mPoints);
        mColor = options.mColor;
    }

    public abstract void remove();
}

/*
 * Stand-in for Google Maps' MarkerOptions: what GoogleMap.addMarker builds a marker from.
 */
package com.google.android.gms.maps.model;

/**
 * Marker reads these fields directly; the real Google Maps MarkerOptions offers getters such as
 * getTitle instead.
 */
public final class MarkerOptions {

    float mAnchorU = 0.5f;
    float mAnchorV = 1f;
    String mTitle;
    String mSnippet;
    LatLng mPosition;
    BitmapDescriptor mIcon;

    public MarkerOptions anchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        mIcon = icon;
        return this;
    }
}

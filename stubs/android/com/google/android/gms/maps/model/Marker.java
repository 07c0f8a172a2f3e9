/*
 * Stand-in for Google Maps' Marker: a marker on the map, shown by its own icon view. The map that
 * adds it supplies remove and the info window. Markers are equal only to themselves.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.widget.ImageView;

public abstract class Marker {

    private final String mTitle;
    private final String mSnippet;
    private final LatLng mPosition;
    private final float mAnchorU;
    private final float mAnchorV;
    private final ImageView mView;

    /**
     * Builds the marker's view: its icon, described by the snippet (else by the title) so it can
     * be found on the map.
     */
    protected Marker(Context context, MarkerOptions options) {
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
        mPosition = options.mPosition;
        mAnchorU = options.mAnchorU;
        mAnchorV = options.mAnchorV;
        mView = new ImageView(context);
        if (options.mIcon != null) {
            mView.setImageResource(options.mIcon.mResourceId);
        }
        mView.setContentDescription(mSnippet != null ? mSnippet : mTitle);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public abstract void remove();

    public abstract void showInfoWindow();

    public abstract void hideInfoWindow();

    protected ImageView getView() {
        return mView;
    }

    /**
     * Lays the view out so that its anchor point lies on (x, y) of the map view.
     */
    protected void layoutAt(int x, int y) {
        int width = mView.getMeasuredWidth();
        int height = mView.getMeasuredHeight();
        int left = x - Math.round(mAnchorU * width);
        int top = y - Math.round(mAnchorV * height);
        mView.layout(left, top, left + width, top + height);
    }
}

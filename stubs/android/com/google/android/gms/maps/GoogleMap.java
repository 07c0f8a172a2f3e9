/*
 * Stand-in for Google Maps' GoogleMap: no tiles and no location device. The map view is a plain
 * coloured FrameLayout that shows each marker's icon at an equirectangular projection of its
 * position; tapping a marker shows its info window next to it, and tapping that calls the
 * OnInfoWindowClickListener. Polylines and camera moves are only kept.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private static final int MAP_BACKGROUND = Color.rgb(170, 211, 223);

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapLayout mView;
    private final UiSettings mUiSettings = new UiSettings();
    private final List<MapMarker> mMarkers = new ArrayList<MapMarker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnInfoWindowClickListener mOnInfoWindowClickListener;
    private View mInfoWindow;
    private MapMarker mInfoWindowMarker;

    GoogleMap(Context context) {
        mView = new MapLayout(context);
        mView.setBackgroundColor(MAP_BACKGROUND);
    }

    View getView() {
        return mView;
    }

    /** No location device: the stand-in never has a location. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setTrafficEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    /** Never called back: there is no location device. */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }

    /** Always null: there is no location device. */
    public Location getMyLocation() {
        return null;
    }

    /** The whole world is always shown, so the camera does not move. */
    public void animateCamera(CameraUpdate update) {
    }

    public Marker addMarker(MarkerOptions options) {
        MapMarker marker = new MapMarker(mView.getContext(), options);
        mMarkers.add(marker);
        mView.addView(marker.view(), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options) {
            @Override
            public void remove() {
                mPolylines.remove(this);
            }
        };
        mPolylines.add(polyline);
        return polyline;
    }

    /** Removes every marker, info window and line. */
    public void clear() {
        for (MapMarker marker : new ArrayList<MapMarker>(mMarkers)) {
            marker.remove();
        }
        mPolylines.clear();
    }

    /**
     * The info window of the adapter (its window, else its contents in a plain frame), or the
     * title; only one is shown at a time.
     */
    private void showInfoWindow(final MapMarker marker) {
        if (mInfoWindowMarker != null) {
            mInfoWindowMarker.hideInfoWindow();
        }
        Context context = mView.getContext();
        View window = null;
        if (mInfoWindowAdapter != null) {
            window = mInfoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                View contents = mInfoWindowAdapter.getInfoContents(marker);
                if (contents != null) {
                    FrameLayout frame = new FrameLayout(context);
                    frame.setBackgroundColor(Color.WHITE);
                    frame.setPadding(8, 8, 8, 8);
                    frame.addView(contents, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    window = frame;
                }
            }
        }
        if (window == null) {
            TextView title = new TextView(context);
            title.setBackgroundColor(Color.WHITE);
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnInfoWindowClickListener != null) {
                    mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mInfoWindow = window;
        mInfoWindowMarker = marker;
        mView.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    /** A marker of this map: its view is a child of the map view, and a tap shows its info window. */
    private final class MapMarker extends Marker {

        MapMarker(Context context, MarkerOptions options) {
            super(context, options);
            getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfoWindow();
                }
            });
        }

        View view() {
            return getView();
        }

        /** Places the marker by an equirectangular projection into a map of the given size. */
        void place(int width, int height) {
            LatLng position = getPosition();
            if (position != null) {
                layoutAt((int) ((position.longitude + 180) / 360 * width), (int) ((90 - position.latitude) / 180 * height));
            }
        }

        @Override
        public void remove() {
            hideInfoWindow();
            mMarkers.remove(this);
            mView.removeView(getView());
        }

        @Override
        public void showInfoWindow() {
            GoogleMap.this.showInfoWindow(this);
        }

        @Override
        public void hideInfoWindow() {
            if (mInfoWindowMarker == this) {
                mView.removeView(mInfoWindow);
                mInfoWindow = null;
                mInfoWindowMarker = null;
            }
        }
    }

    /** The map view: lays markers out by their position, and the info window above its marker. */
    private final class MapLayout extends FrameLayout {

        MapLayout(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            int width = right - left;
            int height = bottom - top;
            if (width == 0 || height == 0) {
                return;
            }
            for (MapMarker marker : mMarkers) {
                marker.place(width, height);
            }
            if (mInfoWindow != null) {
                View anchor = mInfoWindowMarker.view();
                int windowWidth = mInfoWindow.getMeasuredWidth();
                int windowHeight = mInfoWindow.getMeasuredHeight();
                int windowLeft = clamp((anchor.getLeft() + anchor.getRight() - windowWidth) / 2, width - windowWidth);
                int windowTop = clamp(anchor.getTop() - windowHeight, height - windowHeight);
                mInfoWindow.layout(windowLeft, windowTop, windowLeft + windowWidth, windowTop + windowHeight);
            }
        }
    }
}

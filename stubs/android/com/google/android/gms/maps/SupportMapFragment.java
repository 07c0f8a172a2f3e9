/*
 * Stand-in for Google Maps' SupportMapFragment: a fragment whose view is the stand-in map, with the
 * getMap() the served maps API no longer has.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    /**
     * The map of this fragment's view; null before onCreateView and after onDestroyView.
     */
    public final GoogleMap getMap() {
        return mMap;
    }
}

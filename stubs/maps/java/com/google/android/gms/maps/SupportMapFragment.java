/*
 * Stand-in for Google Maps (play-services-maps): the real map never becomes ready under
 * Robolectric (it needs Google Play services on a device), so this plain replacement keeps the
 * calls the app makes. The map is a grey view; it remembers its camera and markers, and a tap
 * (or click(LatLng), for a tap at a given point) reaches the OnMapClickListener.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        // Any tap reports the camera target; a real map reports the point tapped.
        view.setOnClickListener(v -> map.click(map.getCameraPosition().target));
        return view;
    }

    /** The map is ready on the next turn of the main loop. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}

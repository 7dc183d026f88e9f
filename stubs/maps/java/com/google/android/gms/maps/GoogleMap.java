/*
 * Stand-in for Google Maps (play-services-maps): the real map never becomes ready under
 * Robolectric (it needs Google Play services on a device), so this plain replacement keeps the
 * calls the app makes. The map is a grey view; it remembers its camera and markers, and a tap
 * (or click(LatLng), for a tap at a given point) reaches the OnMapClickListener.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnMapClickListener clickListener;
    private boolean myLocationEnabled;
    public final List<Marker> markers = new ArrayList<>();

    public UiSettings getUiSettings() { return uiSettings; }

    public void clear() { markers.clear(); }

    public void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = update.zoom != null ? update.zoom : camera.zoom + update.zoomBy;
        camera = new CameraPosition(target, zoom);
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void setOnMapClickListener(OnMapClickListener listener) { clickListener = listener; }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** The camera's target stands in for the phone's position. */
    public Location getMyLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(camera.target.latitude);
        location.setLongitude(camera.target.longitude);
        return location;
    }

    /** A tap on the map at the given point. */
    public void click(LatLng at) {
        if (clickListener != null)
            clickListener.onMapClick(at);
    }
}

/*
 * Stand-in for Google Maps (play-services-maps): the real map never becomes ready under
 * Robolectric (it needs Google Play services on a device), so this plain replacement keeps the
 * calls the app makes. The map is a grey view; it remembers its camera and markers, and a tap
 * (or click(LatLng), for a tap at a given point) reaches the OnMapClickListener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLng(LatLng latLng) { return new CameraUpdate(latLng, null, 0); }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) { return new CameraUpdate(latLng, zoom, 0); }

    public static CameraUpdate zoomIn() { return new CameraUpdate(null, null, 1); }

    public static CameraUpdate zoomOut() { return new CameraUpdate(null, null, -1); }
}

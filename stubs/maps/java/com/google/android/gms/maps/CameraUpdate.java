/*
 * Stand-in for Google Maps (play-services-maps): the real map never becomes ready under
 * Robolectric (it needs Google Play services on a device), so this plain replacement keeps the
 * calls the app makes. The map is a grey view; it remembers its camera and markers, and a tap
 * (or click(LatLng), for a tap at a given point) reaches the OnMapClickListener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    final float zoomBy;

    CameraUpdate(LatLng target, Float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }
}

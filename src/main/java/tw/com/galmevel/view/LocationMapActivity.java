/*
 * Full-screen map for picking a location and returning it to the calling activity. onCreate takes
 * the starting point from the latitude and longitude extras, or else from the current location,
 * and wires the buttons. onMapReady then centres the camera on that point, marks it and lets taps
 * move the selection. selectedLatLng is the shared state: taps and the reset button update it,
 * reverseGeocode shows its address in the location text view, and the done button sends it back
 * with RESULT_OK. Zoom and reset do nothing until the map has arrived.
 */
package tw.com.galmevel.view;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.amplitude.api.Amplitude;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

public class LocationMapActivity extends FragmentActivity implements OnMapReadyCallback {
    public GoogleMap map;
    /**
     * Point sent back by the done button. onCreate sets it on every path, and getMapAsync delivers
     * onMapReady on the main thread after onCreate returns, so it is set by the time the map uses
     * it.
     */
    public LatLng selectedLatLng;
    public final String tag = "LocationMap";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_map);

        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map))
                .getMapAsync(this);

        Bundle extras = getIntent().getExtras();
        try {
            // A missing extras bundle throws NullPointerException here and takes the same fallback
            // as missing keys.
            if (extras.containsKey("latitude") && extras.containsKey("longitude")) {
                selectedLatLng = new LatLng(extras.getDouble("latitude"), extras.getDouble("longitude"));
            } else {
                throw new Exception();
            }
        } catch (Exception e) {
            // fall back to the current location; without a last known fix, the map starts at 0,0
            Location currentLoc = LocationService.getCurrentLocation();
            selectedLatLng = currentLoc == null ? new LatLng(0, 0)
                    : new LatLng(currentLoc.getLatitude(), currentLoc.getLongitude());
        }

        ((ImageView) findViewById(R.id.backButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED.
                finish();
            }
        });

        ((ImageView) findViewById(R.id.doneButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent resultIntent = new Intent();
                // The extra names match the input ones, so the result can be passed back in to
                // reopen the map at this point.
                resultIntent.putExtra("latitude", selectedLatLng.latitude);
                resultIntent.putExtra("longitude", selectedLatLng.longitude);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        });

        ((ImageView) findViewById(R.id.zoom_in)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // map is assigned in onMapReady; until then the button does nothing.
                if (map == null) {
                    return;
                }
                map.moveCamera(CameraUpdateFactory.zoomIn());
            }
        });

        ((ImageView) findViewById(R.id.zoom_out)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (map == null) {
                    return;
                }
                map.moveCamera(CameraUpdateFactory.zoomOut());
            }
        });

        ((ImageView) findViewById(R.id.reset)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getMyLocation stays null until the my-location layer has a fix.
                if (map == null || map.getMyLocation() == null) {
                    return;
                }
                selectedLatLng = new LatLng(map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude());
                map.moveCamera(CameraUpdateFactory.newLatLng(selectedLatLng));
                // reverse-geocode the latitude and longitude
                reverseGeocode(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
            }
        });
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Centers the camera on the selected location, marks it and listens for taps
     * that pick a new location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The my-location layer needs a granted location permission, otherwise the Maps API throws
        // SecurityException. Its built-in button is hidden below, and the reset button covers its
        // job.
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        // Zoom 15 shows street level.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 15.0f));
        map.addMarker(new MarkerOptions().position(selectedLatLng).title(""));

        // reverse-geocode the latitude and longitude
        reverseGeocode(selectedLatLng.latitude, selectedLatLng.longitude);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                Log.wtf(tag, String.format("Mark location: (%f, %f)", latLng.latitude, latLng.longitude));
                // update selected latitude and longitude
                selectedLatLng = new LatLng(latLng.latitude, latLng.longitude);
                // reverse-geocode the selected location and update textView
                reverseGeocode(latLng.latitude, latLng.longitude);

                // update marker on map
                map.clear();
                // clear above removes every marker, so only the newly tapped point stays marked.
                map.addMarker(new MarkerOptions().position(latLng).title("Marker"));
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // amplitude activity exit event
        String thisClassName = this.getClass().getSimpleName();
        // getSimpleName uses the runtime class, so this activity logs Stop_LocationMapActivity and
        // a subclass logs under its own name.
        Amplitude.getInstance().logEvent("Stop_" + thisClassName);
    }

    @Override
    public void onResume() {
        super.onResume();

        // amplitude activity enter event
        String thisClassName = this.getClass().getSimpleName();
        Amplitude.getInstance().logEvent("Start_" + thisClassName);
    }

    /**
     * Looks up one address for the point, shows its first line in the location text view and
     * returns it. The lookup runs synchronously on the calling thread. An empty result list or any
     * error leaves the text view unchanged and returns an empty string.
     */
    public String reverseGeocode(double latitude, double longitude) {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        String address = "";

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
            address = addresses.get(0).getAddressLine(0);
            TextView locationTextView = (TextView) findViewById(R.id.location);
            locationTextView.setText(address);
        } catch (Exception e) {

        }

        return address;
    }

}

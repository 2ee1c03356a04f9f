/*
 * Shows the bus stops passed in through the launching intent as direction-coded markers on a
 * Google Map, with a 500 m circle around a location that is also passed in. onCreate reads both
 * extras and wraps the location in a one-shot location source, and onMapReady later wires the
 * listeners, asks for fine location permission if needed and runs the setup steps in a fixed
 * order: status bar, markers, circle, a camera fit to the stops, then a camera animation that
 * takes in the user location. Tapping a marker's info window opens the schedule for the stop kept
 * in markerMap. The time between onStart and onStop is logged as analytics.
 */
package com.mivelin.winnipegbuslive;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivelin.winnipegbuslive.utils.AnalyticsUtils;
import com.mivelin.winnipegbuslive.utils.PermissionUtils;
import com.mivelin.winnipegbuslive.xml.StopData;

import java.util.ArrayList;
import java.util.HashMap;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMyLocationButtonClickListener {

    /**
     * Links each marker added in addMarkersToMap back to its stop, so onInfoWindowClick can find
     * which stop was tapped.
     */
    private HashMap<Marker, StopData> markerMap = new HashMap<>();
    /**
     * Null when the intent has no "stops" extra; every method here that reads it checks for null
     * first.
     */
    private ArrayList<StopData> stops;
    /**
     * Marker positions in the order they were added; animateCameraToLocation appends the user
     * location, so it can hold one more entry than stops.
     */
    private ArrayList<LatLng> positions = new ArrayList<>();
    private GoogleMap mMap;
    /**
     * The location from the intent, or null; nothing here updates it afterwards.
     */
    private Location currLocation;
    private SingleFireLocationSource locationSource;
    /**
     * Holds the start timestamp after onStart, then onStop overwrites it with the elapsed
     * duration.
     */
    long timeOpen; // time the map was open for

    // route direction indicators
    private static String NB = "northbound",
                          SB = "southbound",
                          EB = "eastbound",
                          WB = "westbound";

    // location accuracy thresholds
    public final float EXCELLENT_ACCURACY = 50F;
    /**
     * Accuracy is in metres, and updateLocationBar bands it: below 50 gives a green dot, below 200
     * a yellow one, anything else a red one.
     */
    public final float GOOD_ACCURACY = 200F;
    public final float POOR_ACCURACY = 1000F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.map_title);
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until the map calls onMapReady, which is why all map setup happens there
        // and not here.
        mapFragment.getMapAsync(this);

        // retrieve stops and current location
        if (getIntent().hasExtra("stops")) {
            stops = getIntent().getParcelableArrayListExtra("stops");
        }
        if (getIntent().hasExtra("currLocation")) {
            currLocation = getIntent().getParcelableExtra("currLocation");
        }

        // Built even when currLocation is null; fire then does nothing.
        locationSource = new SingleFireLocationSource(currLocation);
    }

    @Override
    protected void onStart() { // called when this activity becomes visible to the user
        super.onStart();
        timeOpen = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        // Turns the start timestamp into elapsed milliseconds, e.g. a start at 10,000 and a stop
        // at 25,000 logs 15,000; onStart resets it each time the screen becomes visible again.
        timeOpen = System.currentTimeMillis() - timeOpen;
        AnalyticsUtils.INSTANCE.logCustomEvent(this, "Time Open", "Map (ms)", timeOpen);
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Matches the request code passed to requestLocationFinePermission in onMapReady.
            case 100:
                // If request is cancelled, the result arrays are empty.
                // Granted.
                if ( PermissionUtils.isPermissionGranted(permissions, grantResults,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ) {

                    AnalyticsUtils.INSTANCE.logCustomEvent(this, "Permission: Location Fine",
                            "MapsActivity", "Granted");

                    // mMap is set at this point because the permission request is only made from
                    // onMapReady.
                    mMap.setMyLocationEnabled(true);
                    // The layer has just activated the source, so hand it the fixed location now.
                    locationSource.fire();

                } else { // Denied.
                    AnalyticsUtils.INSTANCE.logCustomEvent(this, "Permission: Location Fine",
                            "MapsActivity", "Denied");

                }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setOnInfoWindowClickListener(this);

        // The source is set before the my-location layer is enabled, so the layer activates this
        // fixed source rather than a live provider.
        mMap.setLocationSource(locationSource);

        mMap.setOnMyLocationButtonClickListener(this);

        if (PermissionUtils.hasAccessFineLocationPermission(this)) {
            mMap.setMyLocationEnabled(true);
        } else {
            PermissionUtils.requestLocationFinePermission(this, 100);
        }
        // If permission was already granted the layer has activated the source and gets the
        // location now; if the request is still pending the listener is null, so this does nothing
        // and the grant branch above fires it instead.
        locationSource.fire();

        // The order matters: addMarkersToMap fills positions before moveCameraToMarkers reads
        // them, and animateCameraToLocation appends the user location after that first camera
        // move.
        mapSettings();
        updateLocationBar();
        addMarkersToMap();
        addCircleToMap();
        moveCameraToMarkers();
        animateCameraToLocation();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        StopData relevantStop = markerMap.get(marker);
        Intent sched = new Intent(this, StopScheduleActivity.class);
        sched.putExtra("stop", relevantStop);
        startActivity(sched);
    }

    @Override // GoogleMap.OnMyLocationButtonClickListener
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's own button handling as well as this zoom-18 animation.
        if (currLocation == null) return false;
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(
                new LatLng(currLocation.getLatitude(), currLocation.getLongitude()),
                18F);
        mMap.animateCamera(update);
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
        }
        return super.onOptionsItemSelected(item);
    }

    private void mapSettings() {
        mMap.getUiSettings().setMapToolbarEnabled(false);
    }

    private void updateLocationBar() {
        ProgressBar abarUpdating = findViewById(R.id.abarUpdating);
        ImageView dot = findViewById(R.id.locationDot);
        TextView realTimeText = findViewById(R.id.realTimeText);

        // The defaults are set first, so each early return below leaves a muted dot and "No stops
        // shown".
        abarUpdating.setVisibility(View.GONE); // hide progress bar
        dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_mute));
        realTimeText.setText("No stops shown");

        // There are three outcomes: no stops list keeps the defaults; stops but no location shows
        // the stop count with no colour; stops and a location show a coloured dot and the count.
        // An empty list with no location keeps the default text.
        if (stops == null) {
            return;
        } else if (currLocation == null) {
            if (!stops.isEmpty()) {
                int numStopsWithoutLocation = stops.size();
                realTimeText.setText(getResources().getQuantityString(R.plurals.map_stops_no_location,
                        numStopsWithoutLocation, numStopsWithoutLocation));
            }
            return;
        }

        // For example, accuracy 35 gives green, 120 gives yellow and 500 gives red.
        float accuracy = currLocation.getAccuracy();

        if (accuracy < EXCELLENT_ACCURACY) {
            dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_green));
        } else if (accuracy < GOOD_ACCURACY) {
            dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_yellow));
        } else {
            dot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_red));
        }

        int numStopsWithLocation = stops.size();
        realTimeText.setText(getResources().getQuantityString(R.plurals.map_stops_with_location,
                numStopsWithLocation, numStopsWithLocation));
    }

    private void addMarkersToMap() {
        if (stops == null) {
            return; // Nothing to add
        }

        for (StopData loc : stops) {
            // Coordinates arrive as strings; parseDouble throws NumberFormatException on text that
            // is not a number.
            double lat = Double.parseDouble(loc.getLatitude());
            double lon = Double.parseDouble(loc.getLongitude());
            LatLng p = new LatLng(lat, lon);

            String name = loc.getName();
            String direction = loc.getDirection();
            String stopNum = loc.getNumber();

            // An anchor of 0.5, 1 puts the bottom centre of the icon on the stop, and the snippet
            // shows the stop number with a leading "#".
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(p)
                    .icon(getIconFromDirection(direction))
                    .anchor(0.5F, 1F)
                    .title(name)
                    .snippet("#" + stopNum));

            positions.add(p);
            markerMap.put(marker, loc);
        }
    }

    private void addCircleToMap() {
        if (currLocation == null) {
            return;
        }

        LatLng position = new LatLng(currLocation.getLatitude(), currLocation.getLongitude());

        int color = ContextCompat.getColor(this, R.color.accent);

        // The radius is in metres, so the ring marks 500 m around the passed-in location.
        mMap.addCircle(new CircleOptions()
                .center(position)
                .radius(500)
                .strokeWidth(4F)
                .strokeColor(color));
    }

    private void moveCameraToMarkers() { // Call before animateCameraToLocation
        if (positions == null || positions.isEmpty()) {
            return;
        }

        // Get an LatLngBounds object containing the coordinates for the locations of
        // the nearby bus stops.
        LatLngBounds boundsToStops = latLngBounds(positions);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Keeps a quarter of the screen width as margin, e.g. a 1080 px wide screen gives 270 px.
        int padding = (int) (width * 0.25); // padding from window edge

        // Show the area that contains all the bus stops in the map's
        // camera.
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                boundsToStops, width, height, padding);
        // moveCamera jumps at once, so the animation in animateCameraToLocation starts from this
        // framing.
        mMap.moveCamera(update);
    }

    private void animateCameraToLocation() {
        if (currLocation == null) {
            return;
        }

        LatLng latLng = new LatLng(currLocation.getLatitude(), currLocation.getLongitude());
        // Adding the user to positions makes the bounds below cover the stops and the user
        // together.
        positions.add(latLng);

        // Get an LatLngBounds object containing the coordinates for the locations of
        // the nearby bus stops.
        LatLngBounds boundsToStops = latLngBounds(positions);

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Uses a third of the shorter screen side, e.g. 1080x1920 gives 1080 * 0.33 = 356.4,
        // truncated to 356.
        int padding = (int) (Math.min(width, height) * 0.33); // padding from window edge

        CameraUpdate update;
        // More than two entries means at least two stops plus the user, so the camera zooms in on
        // the user; with one stop (size 2) or none (size 1) it fits the bounds instead.
        if (positions.size() > 2) {
            update = CameraUpdateFactory.newLatLngZoom(latLng, 18F);
        } else {
            update = CameraUpdateFactory.newLatLngBounds(
                    boundsToStops, width, height, padding);
        }

        mMap.animateCamera(update);
    }

    private static LatLngBounds latLngBounds(ArrayList<LatLng> positions) {
        // build throws IllegalStateException for an empty list; both callers pass at least one
        // point, since moveCameraToMarkers returns on empty and animateCameraToLocation has just
        // added one.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : positions) {
            builder.include(point);
        }
        return builder.build();
    }

    public static BitmapDescriptor getIconFromDirection (String direction) {
        // The comparison ignores case, so "Northbound" picks the NB icon; any other direction gets
        // the generic icon, and a null direction throws NullPointerException.
        int source = direction.equalsIgnoreCase(NB)
                ? R.drawable.stop_marker_nb2
                : direction.equalsIgnoreCase(EB)
                ? R.drawable.stop_marker_eb2
                : direction.equalsIgnoreCase(SB)
                ? R.drawable.stop_marker_sb2
                : direction.equalsIgnoreCase(WB)
                ? R.drawable.stop_marker_wb2
                : R.drawable.stop_marker_any2;
        return BitmapDescriptorFactory.fromResource(source);
    }

    /**
     * Gives the my-location layer the one stored location instead of a live feed, so the dot shows
     * where the stops were looked up from.
     */
    private class SingleFireLocationSource implements LocationSource {

        private OnLocationChangedListener mListener;
        private Location location;

        SingleFireLocationSource(Location location) {
            this.location = location;
        }

        @Override
        public void activate(OnLocationChangedListener listener) {
            // The map calls this when the my-location layer is enabled; the listener is kept so
            // fire can deliver the location later.
            this.mListener = listener;
        }

        void fire() {
            // Does nothing until there is both a location and an active listener, so calling it
            // early or twice is harmless.
            if (this.location == null || this.mListener == null) {
                return;
            }
            this.mListener.onLocationChanged(this.location);
        }

        @Override
        public void deactivate() {
            // After this, fire does nothing until the layer activates the source again.
            this.mListener = null;
        }
    }
}

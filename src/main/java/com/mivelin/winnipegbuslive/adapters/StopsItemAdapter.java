/*
 * Array adapter that shows a list of stops, each row with its distance, name, number, the routes
 * serving it (loaded by RoutesManager into an AsyncRoutesGroup) and a small map with the stop
 * marker. getView reuses rows through a ViewHolder. A new row starts loading its map
 * asynchronously; a recycled row has its map cleared and its listeners removed. In both cases the
 * holder's position and stop are updated before the row is filled. A tap on a row's map or marker
 * opens MapActivity with that single stop and the last location given to the constructor or
 * setLocation.
 */
package com.mivelin.winnipegbuslive.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivelin.winnipegbuslive.MapActivity;
import com.mivelin.winnipegbuslive.R;
import com.mivelin.winnipegbuslive.managers.RoutesManager;
import com.mivelin.winnipegbuslive.widgets.AsyncRoutesGroup;
import com.mivelin.winnipegbuslive.xml.StopData;

import java.util.ArrayList;
import java.util.List;

public class StopsItemAdapter extends ArrayAdapter<StopData> {
    /**
     * The same list that backs the ArrayAdapter; getView and clickMap both index into it by
     * position.
     */
    private List<StopData> stops;
    private Context context;
    private LayoutInflater mInflater;
    private RoutesManager routesManager;
    private Location currLocation;
    static class ViewHolder {
        public TextView distance;
        public TextView name;
        public AsyncRoutesGroup routes;
        public TextView number;
        public MapView mapView;
        public GoogleMap googleMap;
        public int position;
        public StopData data;
    }
    public StopsItemAdapter(Activity activity, int resource, List<StopData> stops, Location currLocation) {
        super(activity, resource, stops);
        this.stops = stops;
        this.currLocation = currLocation;
        // A base context rather than the activity, which is why clickMap adds
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = activity.getBaseContext();
        mInflater = LayoutInflater.from(context);
        // One RoutesManager serves every row.
        routesManager = new RoutesManager(context);
    }
    /**
     * Only clickMap reads the location, so a new value applies to the next map tap; no row is
     * redrawn.
     */
    public void setLocation(Location loc) {
        currLocation = loc;
    }
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Positions past the end of the list return the incoming view untouched, which may be
        // null.
        if(position >= stops.size())
            return view;
        final StopData data = stops.get(position);
        ViewHolder holder;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_stop, null);
            holder = new ViewHolder();
            holder.distance = view.findViewById(R.id.stopDistance);
            holder.name = view.findViewById(R.id.stopName);
            holder.routes = view.findViewById(R.id.routesGroup);
            holder.number = view.findViewById(R.id.stopNumber);
            holder.mapView = view.findViewById(R.id.lite_mode_map);
            final ViewHolder holderRef = holder;
            // This callback reads the position and stop of the row's latest binding, which may
            // differ from the first when the row is recycled before the map is ready. Later
            // bindings of this view set the listeners and location again below.
            holder.mapView.getMapAsync(map -> {
                MapsInitializer.initialize(context.getApplicationContext());

                if(map == null) {
                    return;
                }

                // Disable all gestures.
                // User clicking will forward to an alternate view
                map.getUiSettings().setAllGesturesEnabled(false);

                // Hide the map toolbar
                map.getUiSettings().setMapToolbarEnabled(false);

                map.setOnMapLoadedCallback(() -> {
                    holderRef.mapView.setAlpha(0);
                    holderRef.mapView.setVisibility(View.VISIBLE);
                    holderRef.mapView.animate().alpha(1).setDuration(200);
                });

                // Reads holderRef.position at click time, so the click follows the row's latest
                // binding.
                map.setOnMapClickListener(latLng -> clickMap(holderRef.position));

                map.setOnMarkerClickListener(marker -> {
                    clickMap(holderRef.position);
                    // Returning true consumes the marker click, so the map's default marker
                    // behaviour does not run.
                    return true;
                });

                holderRef.googleMap = map;

                // Draws the stop of the latest binding, which getView stores on the holder.
                setMapLocation(holderRef, holderRef.data);
            });
            // MapView must receive onCreate before it can show a map; null means there is no saved
            // state to restore.
            holder.mapView.onCreate(null);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            // A recycled row's map is wiped, hidden with MAP_TYPE_NONE and stripped of listeners,
            // so it shows and opens nothing from the previous stop until it is drawn again below.
            // setMapLocation never clears the map, so this clear is what stops markers from piling
            // up.
            GoogleMap map = holder.googleMap;
            if(map != null) {
                map.clear();
                map.setMapType(GoogleMap.MAP_TYPE_NONE);
                map.setOnMapClickListener(null);
                map.setOnMarkerClickListener(null);
            }
        }
        // The map callback and its listeners read these two fields, so they must name the row
        // being bound.
        holder.position = position;
        holder.data = data;

        if(data != null) {
            if(holder.distance != null) {
                if(data.getDirectDist() != null) {
                    // The distance string is truncated, not rounded: "152.7" shows as "distance
                    // 152m".
                    int dist = (int)Double.parseDouble(data.getDirectDist());
                    holder.distance.setText("distance " + dist + "m");
                }
            }
            if(holder.name != null) {
                holder.name.setText(data.getName());
            }
            if(holder.routes != null) {
                String stopId = data.getNumber();
                // Route loading and display are handed to RoutesManager with the holder's group
                // view and a MiniSquaresRoutesFormatter.
                routesManager.getRoutes(stopId, holder.routes, new MiniSquaresRoutesFormatter());
            }
            if(holder.number != null) {
                holder.number.setText("#" + data.getNumber());
            }
            if(holder.mapView != null) {
                setMapLocation(holder, data);
            }
            // Sets listeners again for a ready map, replacing those removed above on recycled
            // rows; a map that is not ready yet gets them from its callback.
            if(holder.googleMap != null) {
                holder.googleMap.setOnMapClickListener(latLng -> clickMap(position));
                holder.googleMap.setOnMarkerClickListener(marker -> {
                    clickMap(position);
                    return true;
                });
            }
        }
        return view;
    }

    /**
     * Does nothing until the map is ready, and parsing throws on non-numeric or null coordinates.
     * The camera centres 0.0003 degrees north of the stop at zoom 16: latitude 49.8000 gives a
     * centre of 49.8003, so the marker, anchored at its bottom centre, appears below the middle of
     * the map. Setting MAP_TYPE_NORMAL undoes the MAP_TYPE_NONE set on recycled rows.
     */
    private void setMapLocation(ViewHolder holder, StopData data) {
        if(holder.googleMap == null)
            return;

        // Get data from the StopData object
        String direction = data.getDirection();
        double stopLatitude = Double.parseDouble(data.getLatitude());
        double stopLongitude = Double.parseDouble(data.getLongitude());

        final double latVar = 0.0003;

        LatLng offsetPosition = new LatLng(stopLatitude + latVar, stopLongitude);
        LatLng position = new LatLng(stopLatitude, stopLongitude);

        holder.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offsetPosition, 16));
        holder.googleMap.addMarker(new MarkerOptions()
                .position(position)
                .icon(MapActivity.getIconFromDirection(direction))
                .anchor(0.5f, 1));

        holder.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Opens MapActivity for the stop at the given position, adding the current location when there
     * is one.
     */
    private void clickMap(int position) {
        // Intent to display all stop data on a nicer map
        Intent intent = new Intent(context, MapActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The cast to ArrayList selects the Serializable overload of putExtra.
        List<StopData> list = new ArrayList<>();
        list.add(stops.get(position));

        // If StopData objects are provided,
        if (stops.get(position) != null) {
            // Attach them
            intent.putExtra("stops", (ArrayList) list);
        }
        // If location information is provided,
        if (currLocation != null) {
            intent.putExtra("currLocation", currLocation);
        }

        // Start the intent
        context.startActivity(intent);
    }
}

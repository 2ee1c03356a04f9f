/*
 * Binds each row of a cursor of starred stops to a grid item that shows the stop's name, custom
 * name and number, plus a small non-interactive map with a marker at the stop. newView inflates
 * the item, caches its views in a ViewHolder and starts loading the map asynchronously. bindView
 * reads the current row into a StopData, stores it on the holder and fills the texts.
 * setMapLocation draws the stop either from bindView or, if the map arrives later, from the map
 * callback using the holder's latest StopData. Tapping an item opens the stop schedule screen for
 * that row's stop.
 */
package com.mivelin.winnipegbuslive.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mivelin.winnipegbuslive.MapActivity;
import com.mivelin.winnipegbuslive.R;
import com.mivelin.winnipegbuslive.StopScheduleActivity;
import com.mivelin.winnipegbuslive.utils.DebouncingOnClickListener;
import com.mivelin.winnipegbuslive.xml.StopData;

public class StarredGridCursorAdapter extends CursorAdapter {
    /**
     * Held for the click listener, which builds and starts the schedule Intent from it.
     */
    private final Context context;

    public StarredGridCursorAdapter(Context context, Cursor cursor, int flag) {
        super(context, cursor, flag);
        this.context = context;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for layout params but not attached (false); CursorAdapter
        // adds the returned view itself.
        final View view = LayoutInflater.from(context).inflate(R.layout.list_item_starred_stop, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.name = view.findViewById(R.id.starredStopName);
        holder.customName = view.findViewById(R.id.starredStopCustomName);
        holder.number = view.findViewById(R.id.starredStopNumber);
        holder.mapView = view.findViewById(R.id.lite_mode_map);

        // Kept on the holder for the map callback below, and replaced on every bind, as that
        // callback may run after this view has been bound to another row.
        holder.stopData = getStopData(cursor);

        // The map only displays the stop; taps on the item are handled by the listener that
        // bindView sets on the whole view.
        holder.mapView.setClickable(false);
        holder.mapView.getMapAsync(map -> {
            // Initializes the Maps SDK with the application context before setMapLocation creates
            // camera updates and marker icons.
            MapsInitializer.initialize(context.getApplicationContext());

            if(map == null) {
                return;
            }

            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);

            // The map view is made visible and faded from transparent to opaque over 200 ms only
            // once the map has finished rendering.
            map.setOnMapLoadedCallback(() -> {
                holder.mapView.setAlpha(0);
                holder.mapView.setVisibility(View.VISIBLE);
                holder.mapView.animate().alpha(1).setDuration(200);
            });

            // Registers a listener that does nothing, so a click on the map performs no map action
            // of its own.
            map.setOnMapClickListener(latLng -> {

            });

            // Until this assignment setMapLocation returns early, so binds that happen before the
            // map is ready draw nothing on it.
            holder.googleMap = map;

            // Reads the stop from the holder rather than the cursor, because the cursor has
            // usually moved to other rows by the time this callback runs.
            setMapLocation(holder, holder.stopData);
        });
        // MapView must receive onCreate before it can show a map; null means there is no saved
        // state to restore.
        holder.mapView.onCreate(null);

        // The tag is how bindView gets this holder back when the view is reused.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder)view.getTag();

        // A fresh StopData per bind, shared by the holder (for a late map callback) and by this
        // row's click listener.
        final StopData stopData = getStopData(cursor);
        holder.stopData = stopData;

        if(holder.name != null) {
            holder.name.setText(cursor.getString(cursor.getColumnIndex("stopname")));
        }
        if(holder.customName != null) {
            holder.customName.setText(cursor.getString(cursor.getColumnIndex("customname")));
        }
        if(holder.number != null) {
            // For a stopnumber of "10064" the text reads "Stop #10064".
            holder.number.setText("Stop #" + cursor.getString(cursor.getColumnIndex("stopnumber")));
        }

        if(holder.mapView != null) {
            // If the map is not ready yet, setMapLocation returns at once and the map callback
            // draws the stop later from holder.stopData.
            setMapLocation(holder, stopData);
        }

        // Each bind replaces the view's listener, so a reused view opens the stop of its current
        // row.
        view.setOnClickListener(new MyClickListener(stopData));
    }

    /**
     * Reads five string columns of the cursor's current row; latitude and longitude stay strings
     * until setMapLocation parses them.
     */
    private StopData getStopData(Cursor cursor) {
        String stopname = cursor.getString(cursor.getColumnIndex("stopname"));
        String stopnumber = cursor.getString(cursor.getColumnIndex("stopnumber"));
        String stopdirection = cursor.getString(cursor.getColumnIndex("stopdirection"));
        String stoplat = cursor.getString(cursor.getColumnIndex("stoplat"));
        String stoplon = cursor.getString(cursor.getColumnIndex("stoplon"));

        return new StopData(stopname, stopnumber, stopdirection, stoplat, stoplon);
    }

    /**
     * Double.parseDouble throws NumberFormatException for non-numeric coordinates and
     * NullPointerException for null ones. The camera centres slightly south of the stop at zoom
     * 17: a stop at latitude 49.8951 gives a centre of 49.89505, so the marker, anchored at its
     * bottom centre, sits just above the middle of the map.
     */
    private void setMapLocation(ViewHolder holder, StopData data) {
        if(holder.googleMap == null)
            return;

        // Get data from the StopData object
        String direction = data.getDirection();
        double stopLatitude = Double.parseDouble(data.getLatitude());
        double stopLongitude = Double.parseDouble(data.getLongitude());

        final double latVar = -0.00005;

        LatLng offsetPosition = new LatLng(stopLatitude + latVar, stopLongitude);
        LatLng position = new LatLng(stopLatitude, stopLongitude);

        holder.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offsetPosition, 17));
        // Clears the previous row's marker, so a reused view shows only the current stop.
        holder.googleMap.clear();
        holder.googleMap.addMarker(new MarkerOptions()
                .position(position)
                .icon(MapActivity.getIconFromDirection(direction))
                .anchor(0.5f, 1));

        holder.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Per-item cache of views; googleMap stays null until the map callback sets it, and stopData
     * is always the most recently bound row.
     */
    static class ViewHolder {
        public MapView mapView;
        public GoogleMap googleMap;
        public TextView name;
        public TextView customName;
        public TextView number;
        public StopData stopData;
    }

    /**
     * Carries the stop that was current when bindView created it; doClick runs when
     * DebouncingOnClickListener passes the click on.
     */
    private class MyClickListener extends DebouncingOnClickListener {
        private final StopData data;

        MyClickListener(StopData data) {
            this.data = data;
        }

        @Override
        public void doClick(View view) {
            Intent intent = new Intent(context, StopScheduleActivity.class);

            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (data != null) {
                intent.putExtra("stop", data);
            }

            context.startActivity(intent);
        }
    }
}

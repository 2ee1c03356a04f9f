/*
 * Robolectric tests of MapActivity, which gets its stops and location through intent extras. They
 * check one marker per stop whose info window opens that stop's schedule, and a 500 m circle and
 * camera centred on the user. They also cover the my-location layer following the permission, the
 * location bar's dot and count text, fitting a lone stop with the user, and up navigation to
 * StopsActivity. open waits for the map before any test reads it.
 */
package com.mivelin.winnipegbuslive

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.widget.ImageView
import android.widget.TextView
import androidx.core.app.NavUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.mivelin.winnipegbuslive.xml.StopData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Directions "Northbound", lowercase "eastbound" and "Loop" expect the northbound icon, the
     * eastbound icon and the generic one.
     */
    private val stops = arrayListOf(
        StopData("Northbound Main at Portage", "10625", "Northbound", "49.89625", "-97.1374"),
        StopData("Eastbound Portage at Main", "10064", "eastbound", "49.89559", "-97.13775"),
        StopData("University of Manitoba Stop A", "60675", "Loop", "49.80795", "-97.13615"))

    private fun here(accuracy: Float) = Location("gps").apply { latitude = 49.8955; longitude = -97.1384; this.accuracy = accuracy }

    /**
     * A null argument leaves that extra out of the intent, which tests the missing-input cases.
     */
    private fun open(stops: ArrayList<StopData>?, location: Location?): Pair<MapActivity, GoogleMap> {
        val intent = Intent(app, MapActivity::class.java)
        stops?.let { intent.putParcelableArrayListExtra("stops", it) }
        location?.let { intent.putExtra("currLocation", it) }
        val activity = Robolectric.buildActivity(MapActivity::class.java, intent).setup().get()
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        waitUntil("the map") { map != null }
        return activity to map!!
    }

    /**
     * Pairs the resource id the dot drawable was created from with the bar's text.
     */
    private fun bar(activity: MapActivity) = Pair(
        shadowOf(activity.findViewById<ImageView>(R.id.locationDot).drawable).createdFromResId,
        activity.findViewById<TextView>(R.id.realTimeText).text.toString())

    @Test
    fun eachStopGetsAMarkerWhoseInfoWindowOpensItsSchedule() {
        // Permission is granted before opening, so the my-location layer is on from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (activity, map) = open(stops, here(30f))
        assertEquals(listOf("Northbound Main at Portage", "Eastbound Portage at Main", "University of Manitoba Stop A"),
            map.markers.map { it.title })
        assertEquals(listOf("#10625", "#10064", "#60675"), map.markers.map { it.snippet })
        assertEquals(listOf(R.drawable.stop_marker_nb2, R.drawable.stop_marker_eb2, R.drawable.stop_marker_any2),
            map.markers.map { it.icon.resourceId })

        // The second marker's info window starts the schedule screen carrying stop 10064.
        map.clickInfoWindow(map.markers[1])
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(StopScheduleActivity::class.java.name, next.component!!.className)
        assertEquals("10064", next.getParcelableExtra<StopData>("stop")!!.number)

        // There is exactly one circle: 500 m around the user's fix in the accent colour, with the
        // camera at zoom 18 on the same point.
        val circle = map.circles.single()
        assertEquals(500.0, circle.radius, 0.0)
        assertEquals(49.8955, circle.center.latitude, 0.0)
        assertEquals(app.getColor(R.color.accent), circle.strokeColor)
        assertEquals(18f, map.camera.zoom)
        assertEquals(-97.1384, map.camera.target.longitude, 0.0)
        assertNotNull(map.myLocation)
    }

    @Test
    fun locationGrantedAfterTheMapIsReadyReachesTheMap() {
        val (activity, map) = open(stops, here(30f))
        // Without permission the map has no my-location fix until the grant arrives through
        // onRequestPermissionsResult.
        assertNull(map.myLocation)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(30f, map.myLocation.accuracy)
    }

    @Test
    fun theLocationBarTellsAccuracyAndCount() {
        // The same strict thresholds as the stops screen: 49 m gives green, 50 m yellow and 200 m
        // red, and the count text uses the singular for one stop. Without a location the dot is
        // grey; without stops, or without the extra, the text reads "No stops shown" even when a
        // location is known.
        assertEquals(R.drawable.location_green to "3 stops near you", bar(open(stops, here(49f)).first))
        assertEquals(R.drawable.location_yellow to "1 stop near you", bar(open(arrayListOf(stops[0]), here(50f)).first))
        assertEquals(R.drawable.location_red to "0 stops near you", bar(open(arrayListOf(), here(200f)).first))
        assertEquals(R.drawable.location_mute to "3 stops shown, your location unknown", bar(open(stops, null).first))
        assertEquals(R.drawable.location_mute to "No stops shown", bar(open(arrayListOf(), null).first))
        assertEquals(R.drawable.location_mute to "No stops shown", bar(open(null, here(10f)).first))
    }

    @Test
    fun oneStopAndTheUserAreFittedAndUpGoesToTheStopsScreen() {
        val (activity, map) = open(arrayListOf(stops[2]), here(30f))
        assertNotNull(map.camera.bounds)
        // The camera fits the stop and the user together, so its target latitude is their
        // midpoint, 49.851725.
        assertEquals((49.80795 + 49.8955) / 2, map.camera.target.latitude, 1e-9)

        // The home item leads up to StopsActivity, the parent activity declared for the map
        // screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals(StopsActivity::class.java.name, NavUtils.getParentActivityIntent(activity)!!.component!!.className)
    }
}

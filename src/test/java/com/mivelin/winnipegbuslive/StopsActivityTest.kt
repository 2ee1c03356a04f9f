/*
 * Drives StopsActivity with location permission granted and a simulated GPS fix, while the mock
 * server answers only the nearby-stops query and returns 404 for every other path. Tests cover the
 * list built from that answer, rows whose small map is rebound, the intents and extras each menu
 * item starts, and the retry view shown when offline or when the request fails, plus the prompt to
 * open location settings when location is off. nearbyAnswer is read at each request, so a test can
 * replace it before starting the screen.
 */
package com.mivelin.winnipegbuslive

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivelin.winnipegbuslive.xml.StopData
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class StopsActivityTest {
    @get:Rule
    val api = ApiServer()
    private val server = api.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fix stamped with the current time and 20 m accuracy; the header is expected to describe it
     * as from just now.
     */
    private val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 49.8955; longitude = -97.1384; accuracy = 20f; time = System.currentTimeMillis()
    }
    /**
     * Two stops with direct distances of 46.3 m and 153.4 m, in the order the list should show
     * them.
     */
    private var nearbyAnswer = MockResponse().setBody(stopsXml(
        stopXml("10065", "Westbound Portage at Main", "Westbound", 49.89585, -97.13805, 46.3),
        stopXml("10541", "Westbound Portage at Fort", "Westbound", 49.8959, -97.14045, 153.4)))

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.startsWith("/v4/stops?")) nearbyAnswer else MockResponse().setResponseCode(404)
        }
        // Permission and fix are set before any test starts the activity, so the screen starts
        // with both in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    }


    /**
     * setup() runs the activity through create, start and resume.
     */
    private fun start(): ActivityController<StopsActivity> = Robolectric.buildActivity(StopsActivity::class.java).setup()

    /**
     * Builds every row fresh from the adapter instead of reading on-screen children, so all rows
     * count whether or not they are laid out.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }

    @Test
    fun listsTheStopsNearTheLocation() {
        val activity = start().get()
        val list = activity.findViewById<ListView>(R.id.stopsListView)
        waitUntil("the nearby stops") { list.adapter != null }

        val request = server.takeRequest()
        // The query carries the fix's coordinates and a 500 m radius.
        assertTrue(request.path, request.path!!.contains("lat=49.8955&lon=-97.1384&distance=500"))
        assertEquals(listOf("Westbound Portage at Main", "Westbound Portage at Fort"),
            rows(list).map { it.findViewById<TextView>(R.id.stopName).text.toString() })
        // 153.4 m is shown as "distance 153m".
        assertEquals("distance 153m", rows(list)[1].findViewById<TextView>(R.id.stopDistance).text.toString())
        assertEquals("Location from just now", activity.findViewById<TextView>(R.id.realTimeText).text.toString())
        // The fix's latitude is kept as text in the LOCATION_UTILS_SP preferences.
        assertEquals(fix.latitude, app.getSharedPreferences("LOCATION_UTILS_SP", 0).getString("stored_lat", null)!!.toDouble(), 0.0)
    }

    @Test
    fun aRowReboundBeforeItsMapIsReadyMapsAndOpensItsNewStop() {
        val list = start().get().findViewById<ListView>(R.id.stopsListView)
        waitUntil("the nearby stops") { list.adapter != null }
        // Row 0's view is passed back as the convert view for row 1, so its map must end up on
        // 10541 at 49.8959; clicking that marker then opens the map screen for that stop alone.
        val row = list.adapter.getView(1, list.adapter.getView(0, null, list), list)
        val map = smallMap(row)
        assertEquals(49.8959, map.markers.single().position.latitude, 0.0)
        map.click(map.markers.single().position, null)
        assertEquals("10541", shadowOf(app).nextStartedActivity.getParcelableArrayListExtra<StopData>("stops")!!.single().number)
    }

    @Test
    fun menuItemsStartTheirScreensWithTheirExtras() {
        val activity = start().get()
        waitUntil("the nearby stops") { activity.findViewById<ListView>(R.id.stopsListView).adapter != null }
        val shadow = shadowOf(activity)

        // Each menu item's started intent is taken off the queue in turn, so each check sees only
        // the intent that item started.
        shadow.clickMenuItem(R.id.menu_search)
        var next = shadow.nextStartedActivity
        assertEquals(StopsSearchActivity::class.java.name, next.component!!.className)
        assertEquals(fix.latitude, next.getParcelableExtra<Location>("currLocation")!!.latitude, 0.0)

        shadow.clickMenuItem(R.id.menu_map)
        next = shadow.nextStartedActivity
        assertEquals(MapActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("10065", "10541"), next.getParcelableArrayListExtra<StopData>("stops")!!.map { it.number })
        assertEquals(fix.longitude, next.getParcelableExtra<Location>("currLocation")!!.longitude, 0.0)

        shadow.clickMenuItem(R.id.menu_starred)
        assertEquals(StarredStopsActivity::class.java.name, shadow.nextStartedActivity.component!!.className)
        shadow.clickMenuItem(R.id.menu_trip_planner)
        assertEquals(TripPlannerActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        val list = activity.findViewById<ListView>(R.id.stopsListView)
        // Item 1 is the second stop, 10541; its schedule intent also carries the current location.
        debouncedClick { shadowOf(list).performItemClick(1) }
        next = shadow.nextStartedActivity
        assertEquals(StopScheduleActivity::class.java.name, next.component!!.className)
        assertEquals("10541", next.getParcelableExtra<StopData>("stop")!!.number)
        assertEquals(fix.latitude, next.getParcelableExtra<Location>("currLocation")!!.latitude, 0.0)
    }

    @Test
    fun offlineShowsTheRetryViewAndRetryLoadsTheList() {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With a disconnected Wi-Fi network the screen shows the retry view and sends no request,
        // as the zero request count confirms.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        val activity = start().get()
        val retryView = activity.findViewById<View>(R.id.relativeLayoutNoConnection_ref)
        // Idling the main looper lets queued UI updates run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, retryView.visibility)
        assertEquals("No connection", activity.findViewById<TextView>(R.id.tvNoConnection).text.toString())
        assertEquals(0, server.requestCount)

        // Once the network is connected, the retry button loads the list and hides the retry view.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        activity.findViewById<View>(R.id.retry_button).performClick()
        val list = activity.findViewById<ListView>(R.id.stopsListView)
        waitUntil("the nearby stops") { list.adapter != null }
        assertEquals(View.GONE, retryView.visibility)
        assertEquals(2, list.adapter.count)
    }

    @Test
    fun aFailedRequestShowsTheRetryView() {
        // A 500 answer brings up the same retry view with a load-failure message instead.
        nearbyAnswer = MockResponse().setResponseCode(500)
        val activity = start().get()
        val retryView = activity.findViewById<View>(R.id.relativeLayoutNoConnection_ref)
        waitUntil("the retry view") { retryView.visibility == View.VISIBLE }
        assertEquals("Stops could not be loaded", activity.findViewById<TextView>(R.id.tvNoConnection).text.toString())
    }

    @Test
    fun locationOffAsksToOpenTheLocationSettings() {
        // With location disabled the screen opens a dialog; its positive button starts the
        // location source settings.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val activity = start().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.enable_location_settings_dialog_title),
            dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}

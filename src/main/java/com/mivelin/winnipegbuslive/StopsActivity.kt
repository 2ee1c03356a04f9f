/*
 * Lists the transit stops within 500 m of the device's location and opens the schedule, search,
 * starred, map and trip planner screens. onCreate shows the last saved location and fetches at
 * once. Fixes from the enabled providers are requested in onResume and removed in onPause, and
 * they pass through onNewLocation, which keeps only better ones, saves them and fetches again.
 * fetchStops runs the blocking request and SAX parse of requestNearbyStops on an I/O thread, then
 * replaces stops and its adapter on the main thread. Item clicks and the menu read stops and
 * currLocation, and fetchDisposable lets only the newest fetch update the screen.
 */
package com.mivelin.winnipegbuslive

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

import com.mivelin.winnipegbuslive.adapters.StopsItemAdapter
import com.mivelin.winnipegbuslive.api.WinnipegTransitApi
import com.mivelin.winnipegbuslive.helpers.AppInfo
import com.mivelin.winnipegbuslive.providers.OkHttpProvider
import com.mivelin.winnipegbuslive.tools.MyLog
import com.mivelin.winnipegbuslive.utils.AnalyticsUtils
import com.mivelin.winnipegbuslive.utils.DebouncingOnItemClickListener
import com.mivelin.winnipegbuslive.utils.GooglePlayServicesUtils
import com.mivelin.winnipegbuslive.utils.LocationUtils
import com.mivelin.winnipegbuslive.utils.PermissionUtils
import com.mivelin.winnipegbuslive.xml.StopData
import com.mivelin.winnipegbuslive.xml.StopsHandler

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import javax.xml.parsers.SAXParserFactory

import okhttp3.CacheControl
import okhttp3.Request

import org.xml.sax.InputSource

/**
 * The launcher: lists the bus stops near the device's location and opens the other screens.
 */
class StopsActivity : AppCompatActivity() {

    companion object {
        const val TAG = "StopsActivity"
        /**
         * Matched in onRequestPermissionsResult; answers carrying any other code are ignored
         * there.
         */
        private const val REQUEST_LOCATION_PERMISSION = 200
        // Metres around the location that the nearby-stops request covers.
        private const val NEARBY_DISTANCE = 500
    }

    /**
     * Replaced as a whole by each successful fetch, and a new adapter is built over the same list,
     * so a clicked row's position indexes the list the row came from. The map menu item drops null
     * entries before passing the list on.
     */
    private var stops: MutableList<StopData?> = ArrayList()
    /**
     * Stays null until the first fetch succeeds, so a fix that arrives earlier updates only the
     * location bar.
     */
    private var stopsAdapter: StopsItemAdapter? = null
    /**
     * Null until a saved location or a fix arrives; while it is null, fetchStops sends nothing and
     * the retry and refresh actions do nothing.
     */
    private var currLocation: Location? = null
    /**
     * The pending fetch; it is disposed before a new one starts and in onDestroy, so a late answer
     * cannot overwrite a newer list or touch a destroyed screen.
     */
    private var fetchDisposable: Disposable? = null

    private lateinit var locationManager: LocationManager
    private lateinit var stopList: ListView
    private lateinit var loading: View
    private lateinit var noConnection: View
    private lateinit var abarUpdating: ProgressBar
    private lateinit var locationDot: ImageView
    private lateinit var realTimeText: TextView

    /**
     * Every request from this client gets the api-key query parameter and a basic log line.
     */
    private val client = OkHttpProvider.builder()
        .addInterceptor(WinnipegTransitApi.ADD_API_KEY_INTERCEPTOR)
        .addInterceptor(WinnipegTransitApi.LOGGING_INTERCEPTOR)
        .build()

    /**
     * One listener instance for all providers, so the single removeUpdates in onPause cancels
     * every registration made by startLocationUpdates.
     */
    private val locationListener = LocationListener { location -> onNewLocation(location) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stops)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle(R.string.nearby_stops_title)

        stopList = findViewById(R.id.stopsListView)
        loading = findViewById(R.id.loadingLL)
        noConnection = findViewById(R.id.relativeLayoutNoConnection_ref)
        abarUpdating = findViewById(R.id.abarUpdating)
        locationDot = findViewById(R.id.locationDot)
        realTimeText = findViewById(R.id.realTimeText)

        stopList.onItemClickListener = object : DebouncingOnItemClickListener() {
            override fun doClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                val intent = Intent(this@StopsActivity, StopScheduleActivity::class.java).apply {
                    // The position indexes the current stops list. The location extra may be null
                    // when no fix or saved location exists yet.
                    putExtra("stop", stops[position])
                    putExtra("currLocation", currLocation)
                }
                startActivity(intent)
            }
        }
        // Retrying does nothing until a location is known, because fetchStops returns at once
        // without one.
        findViewById<Button>(R.id.retry_button).setOnClickListener { fetchStops() }

        locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        GooglePlayServicesUtils.checkGooglePlayServices(this)
        AnalyticsUtils.logCustomEvent(this, "Location Mode", "Mode",
            LocationUtils.getLocationModeString(LocationUtils.getLocationModeInt(this)))

        // The last location used is shown at once; fresh fixes replace it when they are better.
        currLocation = LocationUtils.loadLocation(this)
        // The bar shows the saved fix's accuracy and age before any fresh fix arrives, or the grey
        // dot when there is none.
        updateLocationBar()
        fetchStops()

        // Permission is asked only after the first fetch has started from the saved location. The
        // answer arrives in onRequestPermissionsResult.
        if (!PermissionUtils.hasAccessFineLocationPermission(this)) {
            PermissionUtils.requestLocationFinePermission(this, REQUEST_LOCATION_PERMISSION)
        }
    }

    override fun onResume() {
        super.onResume()
        // Location updates run only between resume and pause, so they restart each time the screen
        // comes back to the foreground.
        if (PermissionUtils.hasAccessFineLocationPermission(this)) {
            startLocationUpdates()
        }
    }

    override fun onPause() {
        locationManager.removeUpdates(locationListener)
        super.onPause()
    }

    override fun onDestroy() {
        fetchDisposable?.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        if (PermissionUtils.isPermissionGranted(permissions, grantResults, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startLocationUpdates()
        } else if (currLocation == null) {
            realTimeText.setText(R.string.permission_allow)
        }
    }

    /**
     * Both callers check the fine location permission before calling this.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // With location turned off, no updates are registered. The next onResume tries again, for
        // example after the user returns from the settings screen.
        if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            showEnableLocationDialog()
            return
        }
        val providers = locationManager.getProviders(true)
        // Takes one last-known fix from each enabled provider and drops providers that have none.
        // The chosen fix still goes through onNewLocation, so it must beat currLocation.
        val lastKnown = providers.mapNotNull { locationManager.getLastKnownLocation(it) }
        if (lastKnown.isNotEmpty()) {
            onNewLocation(LocationUtils.getMostAccurateLatestLocation(lastKnown.toMutableList()))
        }
        // Each enabled provider reports at most every 10 000 ms and only after at least 10 m of
        // movement, and all of them feed the same listener.
        providers.forEach { locationManager.requestLocationUpdates(it, 10000L, 10f, locationListener) }
    }

    private fun onNewLocation(location: Location) {
        // As LocationUtilsTest checks, a fix over two minutes newer wins even at 5000 m accuracy.
        // A newer fix over 200 m less accurate loses, and any fix beats no fix.
        if (!LocationUtils.isBetterLocation(location, currLocation)) return
        currLocation = location
        // Saved so that the next onCreate starts from this fix.
        LocationUtils.saveLocation(this, location)
        stopsAdapter?.setLocation(location)
        updateLocationBar()
        // Every accepted fix triggers a new request, which cancels any fetch still pending.
        fetchStops()
    }

    private fun showEnableLocationDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.enable_location_settings_dialog_title)
            .setMessage(R.string.enable_location_settings_dialog_message)
            .setPositiveButton(R.string.location_settings) { _, _ ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * The dot tells the fix's accuracy (green under 50 m, yellow under 200 m, red beyond, grey with
     * no fix) and the text its age.
     */
    private fun updateLocationBar() {
        // The local copy lets the null check smart-cast the mutable field.
        val location = currLocation
        if (location == null) {
            locationDot.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.location_mute))
            return
        }
        // The thresholds are strict: an accuracy of 49 m gives green, 50 m gives yellow, and 200 m
        // gives red.
        val dot = when {
            location.accuracy < 50f -> R.drawable.location_green
            location.accuracy < 200f -> R.drawable.location_yellow
            else -> R.drawable.location_red
        }
        locationDot.setImageDrawable(ContextCompat.getDrawable(this, dot))

        // Measured from the fix's own timestamp, so it is negative when that timestamp is ahead of
        // the device clock.
        val age = System.currentTimeMillis() - location.time
        // Each conversion truncates. An age of 90 minutes gives minutes = 90, hours = 1 and days =
        // 0, so the hours branch shows "1 hour".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(age).toInt()
        val hours = TimeUnit.MILLISECONDS.toHours(age).toInt()
        val days = TimeUnit.MILLISECONDS.toDays(age).toInt()
        // The branches run from the smallest unit up and the first match wins. Three days shows
        // the day text; eight days falls through to the long-ago text.
        realTimeText.text = when {
            age < 0 -> getString(R.string.location_from_future)
            minutes < 1 -> getString(R.string.location_from_just_now)
            hours < 1 -> resources.getQuantityString(R.plurals.location_from_min_ago, minutes, minutes)
            days < 1 -> resources.getQuantityString(R.plurals.location_from_hour_ago, hours, hours)
            days < 7 -> resources.getQuantityString(R.plurals.location_from_day_ago, days, days)
            else -> getString(R.string.location_from_long_ago)
        }
    }

    private fun fetchStops() {
        val location = currLocation ?: return
        // Cancels an earlier fetch so its answer cannot arrive after this one's and replace the
        // newer list.
        fetchDisposable?.dispose()
        noConnection.visibility = View.GONE
        // When offline, the offline message is shown at once and no request is made.
        if (!AppInfo.isOnline(this)) {
            showNoConnection(false)
            return
        }
        abarUpdating.visibility = View.VISIBLE
        // The full-screen loading view appears only when there is no list yet; otherwise only the
        // action bar spinner runs over the old list.
        if (stops.isEmpty()) loading.visibility = View.VISIBLE

        // The callable blocks on the I/O scheduler, while the result and any error are handled on
        // the main thread, where views may be touched.
        fetchDisposable = Single.fromCallable { requestNearbyStops(location) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ nearby ->
                abarUpdating.visibility = View.GONE
                loading.visibility = View.GONE
                stops = nearby
                // The adapter gets the location captured when the request began, not any fix that
                // arrived while it ran.
                stopsAdapter = StopsItemAdapter(this, R.layout.list_item_stop, stops, location)
                stopList.adapter = stopsAdapter
            }, { error ->
                MyLog.e(TAG, "Nearby stops request failed", error)
                // Connectivity is checked again to choose the message: still online means the
                // server failed, offline means the connection dropped.
                showNoConnection(AppInfo.isOnline(this))
            })
    }

    /**
     * Blocking; it must run off the main thread, as fetchStops arranges.
     */
    private fun requestNearbyStops(location: Location): MutableList<StopData?> {
        // For a fix at 49.8955, -97.1384 the path is
        // stops?lat=49.8955&lon=-97.1384&distance=500&usage=short, and the client's interceptor
        // then adds the API key. FORCE_NETWORK skips any cached answer.
        val request = Request.Builder()
            .url("${WinnipegTransitApi.baseUrl()}stops?lat=${location.latitude}&lon=${location.longitude}" +
                    "&distance=$NEARBY_DISTANCE&usage=short")
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()
        // use closes the response on return and on throw.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Nearby stops answered ${response.code}")
            val handler = StopsHandler()
            // The handler collects stops while the SAX parser streams the body; getStops returns
            // them once parsing ends.
            val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
            reader.contentHandler = handler
            reader.parse(InputSource(response.body!!.byteStream()))
            return handler.getStops()
        }
    }

    /**
     * Offline, or the request failed while online: either way the retry button fetches again.
     */
    private fun showNoConnection(online: Boolean) {
        // Clears both progress indicators that fetchStops may have shown.
        abarUpdating.visibility = View.GONE
        loading.visibility = View.GONE
        findViewById<TextView>(R.id.tvNoConnection).text =
            if (online) "Stops could not be loaded" else "No connection"
        findViewById<TextView>(R.id.tvNoConnectionSecondary).text =
            if (online) "Winnipeg Transit did not answer. Try again soon." else "Connect to the internet and try again."
        noConnection.visibility = View.VISIBLE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Search and map receive currLocation, which may be null. The map also receives the
        // non-null stops as a parcelable ArrayList.
        when (item.itemId) {
            R.id.menu_search -> startActivity(Intent(this, StopsSearchActivity::class.java)
                .putExtra("currLocation", currLocation))
            R.id.menu_starred -> startActivity(Intent(this, StarredStopsActivity::class.java))
            R.id.menu_map -> startActivity(Intent(this, MapActivity::class.java)
                .putParcelableArrayListExtra("stops", ArrayList(stops.filterNotNull()))
                .putExtra("currLocation", currLocation))
            R.id.menu_trip_planner -> startActivity(Intent(this, TripPlannerActivity::class.java))
            // Refresh follows the same path as the retry button.
            R.id.menu_refresh -> fetchStops()
        }
        return super.onOptionsItemSelected(item)
    }
}

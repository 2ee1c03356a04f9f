/*
 * Shows the live schedule for one transit stop passed in through the launching intent. It reads
 * the stop, draws a small static map, and fills a table of upcoming buses fetched through Retrofit
 * and RxJava. Each fetch goes through loadScheduleRows, which turns the server response into
 * sorted StopScheduleRow values via mapToRow, makeBusStatus and makeRealTimeEstimate, then builds
 * one TableRow per bus. A manual refresh and a 20-second auto-reload timer share a skip flag so
 * that one does not immediately repeat the other. The saved-stops database is open only between
 * onStart and onStop, and a contrast mode kept in shared preferences sets the colours and text
 * weight of the schedule.
 */
package com.mivelin.winnipegbuslive

import android.content.Intent
import android.content.res.ColorStateList
import android.location.Location
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.mivelin.winnipegbuslive.api.WinnipegTransit
import com.mivelin.winnipegbuslive.api.WinnipegTransitApi
import com.mivelin.winnipegbuslive.api.models.StopScheduleModel.StopScheduleContainer
import com.mivelin.winnipegbuslive.databinding.ActivityStopScheduleBinding
import com.mivelin.winnipegbuslive.db.SavedStopsDBAdapter
import com.mivelin.winnipegbuslive.providers.OkHttpProvider
import com.mivelin.winnipegbuslive.tools.MyLog
import com.mivelin.winnipegbuslive.utils.AnalyticsUtils
import com.mivelin.winnipegbuslive.xml.StopData
import com.squareup.moshi.Moshi
import hirondelle.date4j.DateTime
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.sql.Timestamp
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Lifecycle order matters here: onCreate reads the extras and starts the first fetch, onStart
 * opens the database and starts the timer, and onStop tears both down again.
 */
class StopScheduleActivity : AdActivity() {
    private val TAG = "StopSchedule"
    private lateinit var binding: ActivityStopScheduleBinding

    /**
     * Set once in getExtras from a required extra; the map, the fetches, the menu actions and
     * onStart all read it, so getExtras must run before any of them.
     */
    private lateinit var currStop: StopData
    private lateinit var stopLocation: Location
    /**
     * Stays null when the launching intent carries no location; it is only forwarded unchanged to
     * MapActivity.
     */
    private var currLocation: Location? = null
    /**
     * Handle of the fetch currently in flight; each new load disposes it before replacing it, so
     * only the newest response can touch the table.
     */
    private var loadScheduleDisposable: Disposable? = null
    private val dbHelper = SavedStopsDBAdapter(this)
    private var isStopSaved = false
    /**
     * Expected values are 0, 1 and 2; any other stored value falls through to the else branches of
     * the colour and weight lookups.
     */
    private var scheduleContrastMode = 0


    /**
     * Persists the mode, updates the field and recolours only the loading overlay and the notice;
     * table rows keep the colours they were built with, which is why every caller follows this
     * with manualScheduleRefresh.
     */
    private fun setContrastMode(contrastMode: Int) {
        val preferences = getSharedPreferences("stop-schedule", MODE_PRIVATE)
        val e = preferences.edit()
        e.putInt("high-contrast-mode", contrastMode)
        scheduleContrastMode = contrastMode
        e.apply()

        applyContrastColourToNoticeViews()
    }

    /**
     * Mode 0 gives the busTable colour, 1 gives white and 2 gives black text.
     */
    private fun getForegroundContrastColour(): Int {
        return when (scheduleContrastMode) {
            1 -> R.color.white
            2 -> R.color.black
            else -> R.color.busTable
        }
    }

    /**
     * Together with the foreground lookup this yields busTable on black, white on black, or black
     * on white.
     */
    private fun getBackgroundContrastColour(): Int {
        return when (scheduleContrastMode) {
            2      -> R.color.white
            else -> R.color.black
        }
    }

    private fun getContrastTypeWeight(): Int {
        // Typeface styles: 0 is normal, 1 is bold.
        return when (scheduleContrastMode) {
            2 -> 1
            else -> 0
        }
    }

    @Volatile private var shouldSkipNextAutoReloadTick = false
    /**
     * Used both as the timer period and as every client timeout, so a request that hangs on
     * connect, read or write times out after about one tick.
     */
    private val autoReloadTickTimeSecs: Long = 20

    private val autoReload: CompositeDisposable = CompositeDisposable()

    /**
     * The interceptors are added in this order, the API-key one first and the logging one second.
     */
    private val client: OkHttpClient = OkHttpProvider.builder()
        .addInterceptor(WinnipegTransitApi.ADD_API_KEY_INTERCEPTOR)
        .addInterceptor(WinnipegTransitApi.LOGGING_INTERCEPTOR)
        .connectTimeout(autoReloadTickTimeSecs, TimeUnit.SECONDS)
        .readTimeout(autoReloadTickTimeSecs, TimeUnit.SECONDS)
        .writeTimeout(autoReloadTickTimeSecs, TimeUnit.SECONDS)
        .build()

    private val moshi = Moshi.Builder().build()

    //Set up Retro Fit
    private val retrofit = Retrofit.Builder()
        .baseUrl(WinnipegTransitApi.baseUrl())
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(client)
        .build()

    /**
     * Built once per activity instance; every schedule request goes through this interface.
     */
    private val api = retrofit.create(WinnipegTransit.StopScheduleApi::class.java)

    /**
     * A local date-time with no zone part, used both to format the query bounds and to parse the
     * server's times.
     */
    private val TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    private val STATUS_OK = "OK"
    private val STATUS_LATE = "LATE"
    private val STATUS_EARLY_LONG = "EARLY"
    /**
     * The four-letter form is chosen whenever isLongFormat is false, which is the case for every
     * call in this class.
     */
    private val STATUS_EARLY_SHORT = "ERLY"

    /**
     * Also compared by contentDescriptionFromStopScheduleRow, so both places must keep the same
     * text.
     */
    private val ARRIVAL_DUE = "Due"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityStopScheduleBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        // Setup toolbar
        setupToolbar()

        setupScheduleToolbar()
        // Runs before the first fetch so the loading overlay already has the stored colours when
        // it appears.
        getContrastMode()

        //On App creation auto-reloads, and loads extras.
        getExtras()
        loadLiteModeMap()
        // Sets the skip flag before onStart subscribes the timer. The timer's immediate first
        // emission is therefore dropped, and the screen does not fetch twice on launch.
        manualScheduleRefresh()
    }


    override fun onStart() {
        super.onStart()
        dbHelper.open()
        checkIfStopSaved()
        // The saved state is checked before the menu is used, because the star items read
        // isStopSaved.
        initAutoReloader()
    }

    override fun onStop() {
        // The timer is stopped first so that no tick can start a new fetch after the in-flight one
        // is disposed; the database closes last.
        deinitAutoReload()

        loadScheduleDisposable?.dispose()
        dbHelper.close()

        super.onStop()
    }

    override fun loadAdView(view: View) {
        binding.adContainer.removeAllViews()
        // Gives the ad area the schedule background so it blends with the screen.
        binding.adContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.schedule_screen_bg))
        binding.adContainer.addView(view)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.schedule, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.apply {
            val reloadMenuItem = findItem(R.id.menu_refresh)
            val addStarMenuItem = findItem(R.id.menu_starred_add)
            val removeStarMenuItem = findItem(R.id.menu_starred_remove)

            // A disabled reload icon is dimmed to alpha 160 (255 × 0.63, truncated); an enabled
            // one is drawn fully opaque at 255.
            if (shouldDisableReloadButton) {
                reloadMenuItem.isEnabled = false
                reloadMenuItem.icon?.alpha = (255 * 0.63).toInt()
            } else {
                reloadMenuItem.isEnabled = true
                reloadMenuItem.icon?.alpha = (255 * 1.0).toInt()
            }

            addStarMenuItem.isEnabled = !isStopSaved
            addStarMenuItem.isVisible = !isStopSaved
            removeStarMenuItem.isEnabled = isStopSaved
            removeStarMenuItem.isVisible = isStopSaved
        }

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val stopsIntent = Intent(this, StopsActivity::class.java)
                // CLEAR_TOP brings an existing StopsActivity to the front instead of stacking a
                // new one, and this screen finishes itself.
                stopsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(stopsIntent)
                finish()
            }
            R.id.menu_refresh -> {
                manualScheduleRefresh()
                AnalyticsUtils.logEventScheduleRefresh(this)
            }
            R.id.menu_starred_add -> {
                // Only a positive result counts as saved; otherwise the flag and menu stay as they
                // were.
                val result = dbHelper.createStop(currStop.name, currStop.number, "",
                    currStop.direction, currStop.latitude, currStop.longitude)
                if (result > 0) {
                    isStopSaved = true
                    invalidateOptionsMenu()
                    AnalyticsUtils.logEventFavouriteStopAdded(this, currStop.number, currStop.name)
                }
            }
            R.id.menu_starred_remove -> {
                // The menu is swapped back only when the delete reports success.
                if (dbHelper.deleteStopNumber(currStop.number)) {
                    isStopSaved = false
                    invalidateOptionsMenu()
                    AnalyticsUtils.logEventFavouriteStopRemoved(this, currStop.number, currStop.name)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun getExtras() {
        // The !! throws if the activity is started without a "stop" extra.
        currStop = intent.getParcelableExtra("stop")!!
        binding.stopSchedName.text = currStop.name

        val betterDescription = try {
            // Drops the first word of the name, so "A B C" becomes "B C" and an empty name becomes
            // an empty string. The content description then reads the direction followed by the
            // rest of the name.
            currStop.name.split(" ").drop(1).joinToString(" ")
        } catch (e: Exception) {
            ""
        }
        binding.stopSchedName.contentDescription =
            "${currStop.direction} $betterDescription"

        binding.stopSchedKey.text = getString(R.string.stop_number, currStop.number)
        binding.stopSchedKey.contentDescription =
            getString(R.string.stop_number_content_description, currStop.number)

        stopLocation = Location("Stop Location")
        stopLocation.latitude = currStop.latitude.toDouble()
        stopLocation.longitude = currStop.longitude.toDouble()
        setLocation(stopLocation)

        // Optional; getParcelableExtra returns null when the extra is absent.
        currLocation = intent.getParcelableExtra("currLocation")
    }

    private fun setupScheduleToolbar() {
        binding.schedToolbar.inflateMenu(R.menu.schedule_submenu)
        binding.schedToolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_sched_colour_theme -> {
                    // Lets the user pick one of three contrast modes from a custom layout.
                    val colourThemeDialog = AlertDialog.Builder(this)
                        .setView(R.layout.dialog_contrast_mode)
                        .setTitle(getString(R.string.dialog_schedule_colour_theme_title))
                        .setCancelable(true)
                        .create()

                    // The dialog is shown before its custom views are looked up, since the layout
                    // is only inflated into the dialog once it is shown.
                    colourThemeDialog.show()

                    // Each option stores its mode, clears and refetches the table so the new rows
                    // pick up the colours, and then closes the dialog.
                    colourThemeDialog.findViewById<LinearLayout>(R.id.contrast_default)!!.setOnClickListener { view ->
                        setContrastMode(0)
                        manualScheduleRefresh()
                        colourThemeDialog.dismiss()
                    }
                    colourThemeDialog.findViewById<LinearLayout>(R.id.contrast_light_on_dark)!!.setOnClickListener { view ->
                        setContrastMode(1)
                        manualScheduleRefresh()
                        colourThemeDialog.dismiss()
                    }
                    colourThemeDialog.findViewById<LinearLayout>(R.id.contrast_dark_on_light)!!.setOnClickListener { view ->
                        setContrastMode(2)
                        manualScheduleRefresh()
                        colourThemeDialog.dismiss()
                    }
                }
            }
            // Returns true for every item, so every click on this toolbar is treated as handled.
            true
        }
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val ab = supportActionBar
        ab?.apply {
            setTitle(R.string.schedule_title)
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun loadLiteModeMap() {
        val map = findViewById<MapView>(R.id.lite_mode_map)
        // Everything below runs once the map is ready, and reads currStop, so getExtras must
        // already have run.
        map.getMapAsync { googleMap ->
            MapsInitializer.initialize(applicationContext)

            val direction = currStop.direction
            val lat = currStop.latitude.toDouble()
            val lng = currStop.longitude.toDouble()
            // The camera target is moved 0.000055 degrees of latitude away from the stop, while
            // the marker stays on the stop's own coordinates.
            val oLat = lat + 0.000055
            val offsetLatLng = LatLng(oLat, lng)
            val centerLatLng = LatLng(lat, lng)

            googleMap.uiSettings.apply {
                // Gestures are disabled, so a tap on the map acts only as a button that opens the
                // full map.
                isAllGesturesEnabled = false
                isMapToolbarEnabled = false

            }
            // Zoom level 18 is fixed.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(offsetLatLng, 18f))
            googleMap.addMarker(MarkerOptions()
                .position(centerLatLng)
                .icon(MapActivity.getIconFromDirection(direction))
                .anchor(0.5f, 1f))
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            googleMap.setOnMapClickListener {
                clickMap()
            }
            googleMap.setOnMarkerClickListener {
                clickMap()
                // Returning true consumes the marker click, so the map's default marker handling
                // does not run.
                true
            }
            // The map is made visible at alpha 0 only after its tiles load, then fades in over 200
            // ms.
            googleMap.setOnMapLoadedCallback {
                map.alpha = 0f
                map.visibility = View.VISIBLE
                map.animate().alpha(1f).setDuration(200)
            }
        }

        // The MapView is given no saved state.
        map.onCreate(null)
    }

    private fun clickMap() {
        val requestMapIntent = Intent(this, MapActivity::class.java)
        // Passes a list holding just this stop, plus whatever location arrived with the intent.
        requestMapIntent.putParcelableArrayListExtra("stops", arrayListOf(currStop))
        requestMapIntent.putExtra("currLocation", currLocation)
        startActivity(requestMapIntent)
    }

    private fun checkIfStopSaved() {
        // The use block closes the cursor; the stop counts as saved when the query returns at
        // least one row.
        isStopSaved = dbHelper.isStopNumberSaved(currStop.number).use { it.count > 0 }
    }

    private fun getContrastMode() {
        val preferences = getSharedPreferences("stop-schedule", MODE_PRIVATE)
        scheduleContrastMode = preferences.getInt("high-contrast-mode", 0)

        applyContrastColourToNoticeViews()
    }

    /**
     * Recolours only the loading overlay, its spinner and text, and the notice; table rows get
     * their colours when loadScheduleRows builds them.
     */
    private fun applyContrastColourToNoticeViews() {
        val customFontTypeFace = ResourcesCompat.getFont(this, R.font.lcd_dot)
        val backgroundColour = ContextCompat.getColor(this, getBackgroundContrastColour())
        val foregroundColour = ContextCompat.getColor(this, getForegroundContrastColour())
        val fontTypeWeight = getContrastTypeWeight()

        binding.loading.setBackgroundColor(backgroundColour)

        binding.loadingProgress.indeterminateTintList = ColorStateList.valueOf(foregroundColour)

        binding.loadingText.apply {
            setTextColor(foregroundColour)
            setTypeface(customFontTypeFace, fontTypeWeight)
        }

        binding.scheduleNotice.apply {
            setBackgroundColor(backgroundColour)
            setTextColor(foregroundColour)
            setTypeface(customFontTypeFace, fontTypeWeight)
        }
    }

    private fun initAutoReloader() {
        // startWith(-1) adds an emission the moment the timer is subscribed, followed by 0, 1, 2
        // and so on every 20 seconds. The filter consumes the skip flag: it drops exactly one
        // emission after a manual refresh and resets the flag, so the next tick goes through.
        val autoReloader = Observable.interval(autoReloadTickTimeSecs, TimeUnit.SECONDS)
            .startWith(-1L)
            .filter {
                val shouldReload: Boolean = !shouldSkipNextAutoReloadTick
                shouldSkipNextAutoReloadTick = false
                shouldReload
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // Each tick calls loadScheduleRows on the main thread; errors are only logged, which also
        // ends that timer subscription.
        autoReload.add(autoReloader.subscribe(
            { interval -> MyLog.i(TAG, "Auto-reload tick: $interval"); loadScheduleRows() },
            { error -> MyLog.e(TAG, "Auto reload had an error.", error) }
        ))
    }

    private fun deinitAutoReload() {
        // clear disposes the timer but keeps the container usable, so onStart can add a new timer
        // after the activity returns.
        autoReload.clear()
    }

    private var shouldDisableReloadButton = false
    private fun temporarilyDisableReloadMenuItem() {
        // Blocks repeated taps on reload for 2000 ms; onPrepareOptionsMenu reads this flag when
        // the menu is redrawn.
        shouldDisableReloadButton = true
        invalidateOptionsMenu()

        // Re-enable menu item after 2 seconds
        window.decorView.postDelayed({
           // Runs on the main thread through the decor view's message queue.
           shouldDisableReloadButton = false
           invalidateOptionsMenu()
        }, 2000)
    }

    private fun manualScheduleRefresh() {
        temporarilyDisableReloadMenuItem()

        // Makes the timer drop its next emission, so a tick that arrives right after this fetch
        // does not repeat it.
        shouldSkipNextAutoReloadTick = true

        // Unlike an auto-reload, a manual refresh hides the old table and notice and shows the
        // loading overlay until the response arrives.
        binding.table.visibility = View.GONE
        binding.scheduleNotice.visibility = View.GONE
        binding.loading.visibility = View.VISIBLE

        binding.table.removeAllViews()

        loadScheduleRows()
    }

    private fun loadScheduleRows() {
        // The query window runs from 2 minutes before now to 118 minutes after now, so it spans 2
        // hours.
        val currentTime = System.currentTimeMillis()

        // The query starts 2 minutes before now.
        val startTime = Date(currentTime - 120000)

        // The query ends 118 minutes after now.
        val endTime = Date(currentTime + 7080000)

        //Setup simple date format
        val sdf = SimpleDateFormat(TIME_FORMAT, Locale.CANADA)
        sdf.timeZone = TimeZone.getTimeZone("America/Winnipeg")

        // Actually format the dates
        val startDateTime = sdf.format(startTime)
        // Both bounds are written as Winnipeg wall-clock time whatever the device's zone is. For
        // example, at 14:00 Winnipeg time the window runs from 13:58:00 to 15:58:00 on the current
        // date.
        val endDateTime = sdf.format(endTime)

        // Reload control logic
        loadScheduleDisposable?.dispose()

        // Get schedule using Retrofit
        val scheduleObservable = api.schedule(currStop.number, 20, startDateTime, endDateTime, "long")
            .map {
                // This runs on the io thread. Sorting the raw estimate strings follows time order
                // as long as they keep the fixed-width TIME_FORMAT layout, for example
                // "…T09:05:00" sorts before "…T10:00:00".
                val listOfRows = mapToRow(it)

                return@map listOfRows.sortedBy { stopScheduleRow ->
                    stopScheduleRow.estimatedTime
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        // The previous request was disposed just above, so a slow older response cannot overwrite
        // this one.
        loadScheduleDisposable = scheduleObservable.subscribe(
            { dataset ->
                val displayScale = this.resources.displayMetrics.density
                // Converts 8 dp to pixels, for example 16 px at a density of 2.0; this value is
                // reused for the horizontal gaps between cells.
                val paddingVertical = (8 * displayScale).toInt()

                val customFontTypeFace = ResourcesCompat.getFont(this, R.font.lcd_dot)
                val backgroundColour = ContextCompat.getColor(this, getBackgroundContrastColour())
                val foregroundColour = ContextCompat.getColor(this, getForegroundContrastColour())
                val fontTypeWeight = getContrastTypeWeight()

                binding.loading.visibility = View.GONE
                binding.scheduleNotice.visibility = View.GONE

                // Cleared again here because auto-reloads do not clear the table before fetching.
                binding.table.removeAllViews()

                // An empty response is shown as a no-service notice rather than an empty table.
                if (dataset.isEmpty()) {
                    binding.table.visibility = View.GONE

                    binding.scheduleNotice.text = getString(R.string.schedule_no_Service)
                    binding.scheduleNotice.visibility = View.VISIBLE
                    return@subscribe
                }

                binding.table.visibility = View.VISIBLE

                for (stopRow in dataset) {
                    val row = TableRow(this)
                    row.setPadding(0, paddingVertical, 0, paddingVertical)
                    row.contentDescription = contentDescriptionFromStopScheduleRow(stopRow)

                    val numberView = TextView(this)
                    numberView.setPadding(0, 0, paddingVertical, 0)
                    numberView.text = stopRow.routeNumber
                    numberView.textSize = 17f
                    numberView.setTextColor(foregroundColour)
                    numberView.setTypeface(customFontTypeFace, fontTypeWeight)

                    val nameView = TextView(this)
                    nameView.setPadding(paddingVertical, 0, paddingVertical, 0)
                    nameView.setLineSpacing(4f * displayScale, 1f)
                    nameView.text = stopRow.routeName
                    nameView.textSize = 17f
                    nameView.setTextColor(foregroundColour)
                    nameView.setTypeface(customFontTypeFace, fontTypeWeight)

                    val statusView = TextView(this)
                    statusView.setPadding(paddingVertical, 0, paddingVertical, 0)
                    statusView.text = stopRow.status
                    statusView.textSize = 17f
                    statusView.setTextColor(foregroundColour)
                    statusView.gravity = Gravity.END
                    statusView.setTypeface(customFontTypeFace, fontTypeWeight)

                    val etaView = TextView(this)
                    etaView.setPadding(paddingVertical, 0, 0, 0)
                    etaView.text = stopRow.humanReadableEstimatedTime
                    etaView.textSize = 17f
                    etaView.setTextColor(foregroundColour)
                    etaView.gravity = Gravity.END
                    etaView.setTypeface(customFontTypeFace, fontTypeWeight)

                    row.addView(numberView)
                    row.addView(nameView)
                    row.addView(statusView)
                    row.addView(etaView)

                    // Every row gets the same background colour, so setting it inside the loop
                    // only repeats the same value.
                    binding.table.setBackgroundColor(backgroundColour)
                    binding.table.addView(row)
                }
            },
            {
                binding.loading.visibility = View.GONE

                // A 404 from the server is reported as an unknown stop; any other failure gets the
                // generic load error.
                binding.scheduleNotice.text = getString(if (it is HttpException && it.code() == 404) {
                    R.string.schedule_stop_not_found
                } else {
                R.string.schedule_load_error
                })
                binding.scheduleNotice.visibility = View.VISIBLE

                MyLog.e(TAG, "Error loading schedule!", it)
            })
    }

    private fun contentDescriptionFromStopScheduleRow(stopRow: StopScheduleRow): String {
        // For example, route "11", name "Polo Park", status "ERLY" and estimate "1 min" give
        // "Route 11 Polo Park is early and arrives in 1 minute".
        var description = "Route ${stopRow.routeNumber} ${stopRow.routeName}"

        // A status outside the four known codes, such as "ERR", adds nothing here, so the
        // description gets an extra space instead.
        description += " " + when (stopRow.status) {
            STATUS_OK -> "is on time and"
            STATUS_EARLY_SHORT,
            STATUS_EARLY_LONG -> "is early and"
            STATUS_LATE       -> "is late and"
            else -> ""
        }

        description += " " + when {
            stopRow.humanReadableEstimatedTime == ARRIVAL_DUE -> "is due"
            stopRow.humanReadableEstimatedTime.contains("min") -> {
                // Takes the number before the space: "1 min" becomes "1 minute", while "5 min"
                // becomes "5 minutes". Any other value, such as a clock time, becomes "arrives at"
                // plus that time.
                val minutes = stopRow.humanReadableEstimatedTime.split(" ").first()

                if (minutes == "1") {
                    "arrives in " + stopRow.humanReadableEstimatedTime.replace("min", "minute")
                } else {
                    "arrives in " + stopRow.humanReadableEstimatedTime.replace("min", "minutes")
                }
            }
            else -> "arrives at ${stopRow.humanReadableEstimatedTime}"
        }

        return description
    }

    /**
     * Flattens every route's scheduled stops into one row each, in response order; the caller
     * sorts the rows afterwards.
     */
    private fun mapToRow(stopScheduleModel: StopScheduleContainer): List<StopScheduleRow> {
        val dataset: MutableList<StopScheduleRow> = mutableListOf()

        // Pull query time from the server instead of the client.
        val queryTime = stopScheduleModel.queryTime

        // The route label is cut to at most three characters, and a missing route or label gives
        // an empty number.
        for (schedule in stopScheduleModel.stopSchedule.routeSchedules) {
            // Route
            val thisRoute = schedule.route

            // Bus Number
            val busNumber = thisRoute?.badgeLabel?.take(3) ?: ""

            // The cancelled and Wi-Fi flags count as true only for the string "true" in any letter
            // case, and missing values count as false. The name gets its first character
            // title-cased, then " (Wi-Fi)" and a line break with "CANCELLED" appended as they
            // apply.
            for (scheduledStop in schedule.scheduledStops) {
                // Cancelled Status
                val isCancelled = scheduledStop.cancelled?.toBoolean() ?: false

                // Get Route Name
                val routeName = scheduledStop.variant?.name ?: ""
                // Does the bus have Wi-Fi?
                val isWifi = scheduledStop.bus?.wifi?.toBoolean() ?: false

                // formatRouteName
                val formattedRouteName = routeName.replaceFirstChar { it.titlecase() }.plus(if (isWifi) {" (Wi-Fi)"} else "")
                    .plus(if (isCancelled) {"\nCANCELLED"} else "")

                // Process Times
                val estimatedTime: String = scheduledStop.times.arrival?.estimated
                    ?: scheduledStop.times.departure.estimated
                // Arrival times are used when present; otherwise the departure times stand in for
                // both the estimate and the schedule.
                val scheduledTime: String = scheduledStop.times.arrival?.scheduled
                    ?: scheduledStop.times.departure.scheduled

                // The false argument selects the short codes, giving "ERLY" or "ERR".
                val busStatus = makeBusStatus(estimatedTime, scheduledTime, false)

                // The server's query time serves as "now", so the minutes shown do not depend on
                // the device clock unless that time fails to parse.
                val busTime = makeRealTimeEstimate(queryTime, estimatedTime, android.text.format.DateFormat.is24HourFormat(this), false)

                // The raw estimate string is kept next to the display text so the caller can sort
                // on it.
                val newRow = StopScheduleRow(busNumber, formattedRouteName, busStatus, busTime, estimatedTime)

                dataset.add(newRow)
            }
        }

        // Return as an immutable list.
        return dataset.toList()
    }

    /**
     * Compares the two parsed instants: scheduled 10:00 with estimate 10:03 gives LATE, estimate
     * 09:58 gives the early code, and equal times give OK. Any parse failure returns the error
     * code instead.
     */
    private fun makeBusStatus(estimatedTime: String, scheduledTime: String, isLongFormat: Boolean): String {
        try {
            // Setup Simple Date format
            val dataFormat: DateFormat = SimpleDateFormat(TIME_FORMAT, Locale.CANADA)

            // Parse date objects and convert to more precise time objects
            val parsePredictedTime: Date = dataFormat.parse(estimatedTime)
            val predictedTime = Timestamp(parsePredictedTime.time)
            val parseScheduledTime: Date = dataFormat.parse(scheduledTime)
            val scheduledTime = Timestamp(parseScheduledTime.time)

            return when {
                // If the scheduled arrival is BEFORE the estimated time of arrival, than the bus will be LATE
                scheduledTime.time < predictedTime.time -> STATUS_LATE
                // If the arrival time is AFTER the estimated time of arrival, than the bus will be EARLY
                scheduledTime.time > predictedTime.time -> if (isLongFormat) STATUS_EARLY_LONG else STATUS_EARLY_SHORT
                // If the scheduled time is equal to the estimated time OK should be displayed
                else -> STATUS_OK
            }
        } catch (e: Exception) {
            // Logs under its own tag rather than TAG.
            MyLog.e("Winnipeg Bus", "Time Parse Error")
            return if (isLongFormat) "ERROR" else "ERR"
        }
    }

    /**
     * Converts the gap between the estimate and the query time into text: "Due" when it is zero or
     * less, whole minutes rounded up when it is within 15 minutes, and otherwise a clock time in
     * the device's time zone. Any failure outside the query-time parse returns "ERR".
     */
    private fun makeRealTimeEstimate(serverTime: String, predictedTime: String, is24HR: Boolean, isLongFormat: Boolean): String {
        try {

            // Setup Simple Date format
            val dataFormat: DateFormat = SimpleDateFormat(TIME_FORMAT, Locale.CANADA)

            // Parse date objects and convert to more precise time objects
            val parsePredictedTime: Date = dataFormat.parse(predictedTime)
            val predictedTimestamp = Timestamp(parsePredictedTime.time)

            // Only a ParseException of the query time falls back to the device clock; any other
            // failure reaches the outer catch.
            val serverTime = try {
                Timestamp(dataFormat.parse(serverTime).time)
            } catch (e: ParseException)  {
                MyLog.w(TAG, "Query time parse fail. Falling back to system time.")
                Timestamp(System.currentTimeMillis())
            }

            // Both strings are parsed in the same zone, so the difference in milliseconds does not
            // depend on which zone that is.
            val deltaTime = predictedTimestamp.time - serverTime.time

            //Check to see if a bus has arrived. If it has, return 'Due'
            //Within the next 15 minutes show the minutes left, otherwise show the clock time.
            return when {
                // A bus whose estimate equals or is earlier than the query time is shown as due.
                deltaTime <= 0 -> ARRIVAL_DUE
                // Rounds up: 61 seconds gives ceil(1.02) = 2, so "2 min", and exactly 900000 ms
                // still gives "15 min".
                deltaTime <= (60000 * 15) -> (kotlin.math.ceil(deltaTime / 1000.0 / 60.0).toInt()).toString() + " min"
                else -> {
                    // Parse predictedTime with date4j. From now on Predicted time == ET (estimated time)
                    val parsedET = DateTime(predictedTime)
                    // Re-create the time in the device's timezone for formatting
                    val busDate = DateTime.forInstant(parsedET.getMilliseconds(TimeZone.getDefault()), TimeZone.getDefault())

                    //Get the correct date format based on if they prefer the 24 hour format
                    val timeFormat = when {
                        // In this library's format codes "hh" is the 24-hour hour, so 15:45 stays
                        // "15:45"; "h12" is the 12-hour hour.
                        is24HR -> "hh:mm"
                        !isLongFormat -> "h12:mma"
                        else -> "h12:mm a"
                    }

                    // Uppercasing and removing dots turns the marker into AM or PM, which is then
                    // shortened. With the short format used here, 3:45 in the afternoon becomes
                    // "3:45p". The return exits the function directly from inside the when branch.
                    return busDate.format(timeFormat, Locale.CANADA)
                        .uppercase()
                        .replace(".", "")
                        .replace("AM", if (isLongFormat) "am" else "a")
                        .replace("PM", if (isLongFormat) "pm" else "p")
                }
            }
        } catch (e: Exception) {
            // Any failure outside the query-time fallback, including an unparseable estimate, is
            // shown as "ERR".
            MyLog.e("Winnipeg Bus", "Time Parse Error")
            return "ERR"
        }
    }

    /**
     * The status and humanReadableEstimatedTime fields hold display text built by makeBusStatus
     * and makeRealTimeEstimate, while estimatedTime keeps the server's raw string for sorting.
     */
    data class StopScheduleRow(val routeNumber: String, val routeName: String, val status: String, val humanReadableEstimatedTime: String, val estimatedTime: String)
}

/*
 * Shows a list of candidate trips between an origin and a destination, fetched from the Winnipeg
 * Transit trip planning API, and opens a detail screen for the chosen trip. onCreate reads the two
 * endpoints from the launching intent or uses fixed fallbacks. It then builds an OkHttp client, a
 * Moshi instance with a Winnipeg-time date adapter and a Retrofit service, and starts the request
 * on an IO thread. The result lands on the main thread in TripPlanSummaryAdapter, whose ViewHolder
 * turns each plan into a duration, a time span, a walking note and a row of icons built from
 * TripSummarySymbolModel values. Tapping a row passes the whole plan list and the row index to
 * TripOverviewActivity, and onDestroy disposes the pending request.
 */
package com.mivelin.winnipegbuslive

import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.mivelin.winnipegbuslive.api.WinnipegTransit
import com.mivelin.winnipegbuslive.api.WinnipegTransitApi
import com.mivelin.winnipegbuslive.api.models.TripPlannerModel
import com.mivelin.winnipegbuslive.databinding.ActivityTripPlannerBinding
import com.mivelin.winnipegbuslive.databinding.ListItemTripSummaryBinding
import com.mivelin.winnipegbuslive.providers.OkHttpProvider
import com.mivelin.winnipegbuslive.tools.MyLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Owns the request subscription and the adapter; every lateinit field is assigned in onCreate
 * before it is read.
 */
class TripPlannerActivity : AppCompatActivity() {

    private lateinit var date: String
    private lateinit var time: String
    private lateinit var from: TextView
    private lateinit var to: TextView
    private lateinit var origin: String
    private lateinit var destination: String

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var binding: ActivityTripPlannerBinding

    /**
     * Kept so onDestroy can dispose the subscription; it stays null until onCreate starts the
     * request.
     */
    private var tripPlanRequest: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTripPlannerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both extras must be present to be used; if either is missing, both endpoints fall back
        // to the fixed geo locations below, so origin and destination are assigned on every path
        // before the request is built.
        if (intent.hasExtra("com.mivelin.winnipegbuslive.KEY_ORIGIN")
                && intent.hasExtra("com.mivelin.winnipegbuslive.KEY_DESTINATION")) {
            origin = intent.getStringExtra("com.mivelin.winnipegbuslive.KEY_ORIGIN")!!
            destination = intent.getStringExtra("com.mivelin.winnipegbuslive.KEY_DESTINATION")!!
        } else {
            origin = "geo/49.822661,-97.102639"
            destination = "geo/49.807501,-97.136626"
        }
        date = "2018-04-09"
        time = "07:00"


        from = binding.fromEntry
        to = binding.toEntry

        // The entry fields show the raw location strings as they will be sent, such as the geo/
        // form used by the fallbacks.
        from.text = origin
        to.text = destination

        viewManager = LinearLayoutManager(this)
        // The click callback receives the full plan list and the tapped index. The list is cast to
        // ArrayList because putParcelableArrayListExtra takes one, and it is passed under
        // EXTRAS_TRIPS with the index under EXTRAS_SELECTED_TRIP.
        viewAdapter = TripPlanSummaryAdapter(listener = { trips, i ->
            val intent = Intent(this, TripOverviewActivity::class.java)
            intent.putParcelableArrayListExtra("EXTRAS_TRIPS", trips as ArrayList<TripPlannerModel.TripPlan>)
            intent.putExtra("EXTRAS_SELECTED_TRIP", i)
            startActivity(intent)
        })

        recyclerView = findViewById<RecyclerView>(R.id.trips_rv).apply {
            // Tells the RecyclerView that adapter changes do not alter its own size, so updates
            // need not trigger a full relayout of the list container.
            setHasFixedSize(true)
            addItemDecoration(DividerItemDecoration(this@TripPlannerActivity, DividerItemDecoration.VERTICAL))

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }


        // The key interceptor is added before the logging one, so the logging interceptor sees
        // each request after the key interceptor has handled it.
        val client = OkHttpProvider.builder()
                .addInterceptor(WinnipegTransitApi.ADD_API_KEY_INTERCEPTOR)
                .addInterceptor(WinnipegTransitApi.LOGGING_INTERCEPTOR)
                .build()

        // Reads and writes API timestamps in Winnipeg local time
        val winnipegTimezoneDateAdapter = object {
            // SimpleDateFormat is not thread-safe, which is why both adapter methods are
            // @Synchronized on this one shared instance. The pattern has no zone offset, so the
            // zone set in init decides how text maps to instants: 07:00:00 is read as 07:00
            // Winnipeg time, whatever the device zone is.
            private val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CANADA)

            init {
                dateFormat.timeZone = TimeZone.getTimeZone("America/Winnipeg")
            }

            @ToJson
            @Synchronized
            internal fun toJson(d: Date): String = dateFormat.format(d)

            // Text that does not match the pattern makes parse throw, which fails the request's
            // stream, so it ends in the error callback below.
            @FromJson
            @Synchronized
            internal fun fromJson(s: String): Date = dateFormat.parse(s)
        }

        // Registering the object lets Moshi use its annotated methods to convert Date values in
        // the response models.
        @Suppress("SpellCheckingInspection")
        val moshi = Moshi.Builder()
                .add(winnipegTimezoneDateAdapter)
                .build()

        val api = Retrofit.Builder()
                .baseUrl(WinnipegTransitApi.baseUrl())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build()
                .create(WinnipegTransit.TripPlanerApi::class.java)

        // The call runs on an IO thread and its result is delivered on the main thread, where the
        // adapter and views may be touched. A failure is only logged, so the list stays empty.
        tripPlanRequest = api.tripPlanner(origin, destination)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            val adapter = viewAdapter as TripPlanSummaryAdapter
                            // setTripData only stores the container, so the following
                            // notifyDataSetChanged is what makes the rows appear.
                            adapter.setTripData(result)
                            adapter.notifyDataSetChanged()
                        },
                        { error ->
                            MyLog.e("TripPlanner", "Boo!", error)
                        }
                )

    }

    override fun onDestroy() {
        // A plan arriving after the screen is gone has nowhere to go.
        tripPlanRequest?.dispose()
        super.onDestroy()
    }

    /**
     * Handles the data of the Winnipeg Transit Trip Planning API and sets up the view holders.
     */
    class TripPlanSummaryAdapter(private var tripData: TripPlannerModel.TripPlannerContainer? = null,
                                 private val listener: (List<TripPlannerModel.TripPlan>, Int) -> Unit) : RecyclerView.Adapter<TripPlanSummaryAdapter.ViewHolder>() {


        /**
         * Only replaces the data. Callers must then call notifyDataSetChanged, as the activity
         * does, or the list keeps showing the old rows.
         */
        fun setTripData(tripData: TripPlannerModel.TripPlannerContainer?) {
            this.tripData = tripData
        }

        /**
         * A row is bound again each time it is reused, so bind sets or clears every field it uses.
         */
        class ViewHolder(private val view: ListItemTripSummaryBinding) : RecyclerView.ViewHolder(view.root) {

            /**
             * Fills one row from tripPlans[pos]; pos must be a valid index into the list passed
             * in.
             */
            fun bind(tripPlans: List<TripPlannerModel.TripPlan>, pos: Int, listener: (List<TripPlannerModel.TripPlan>, Int) -> Unit) = view.apply {
                val currentTrip = tripPlans[pos]

                // The click listener is replaced on every bind, so a recycled row reports its
                // current plan and position.
                root.setOnClickListener { listener(tripPlans, pos) }

                val minutes = currentTrip.times.durations.total

                // Exactly 60 uses the hours-only plural. Above 60, the value splits into hours and
                // remainder: 75 gives hrs_min with 1 and 15, and 120 gives hrs_min with 2 and 0.
                // Below 60, minutes % 60 equals minutes, so 45 passes 45 to the min string.
                val totalText = when {
                    minutes == 60 -> {
                        root.resources.getQuantityString(R.plurals.hrs, minutes / 60, minutes / 60)
                    }
                    minutes >= 60 -> {
                        root.resources.getQuantityString(R.plurals.hrs_min, minutes / 60, minutes / 60, minutes % 60)

                    }
                    else -> {
                        root.resources.getString(R.string.min, minutes % 60)
                    }
                }

                // Set up the time string

                val startTime = currentTrip.times.start.time
                val endTime = currentTrip.times.end.time

                // The date is added only when the instant is not today, so a trip starting
                // tomorrow shows date and time while one starting today shows only the time. Start
                // and end are judged separately, so a trip crossing midnight shows a date only on
                // its end.
                val startFlags = DateUtils.FORMAT_SHOW_TIME or
                        if (!DateUtils.isToday(startTime)) {
                            DateUtils.FORMAT_SHOW_DATE
                        } else {
                            0
                        }
                val startString = DateUtils.formatDateTime(root.context, startTime, startFlags)

                val endFlags = DateUtils.FORMAT_SHOW_TIME or
                        if (!DateUtils.isToday(endTime)) {
                            DateUtils.FORMAT_SHOW_DATE
                        } else {
                            0
                        }
                val endString = DateUtils.formatDateTime(root.context, endTime, endFlags)

                // Normalize the am/pm markers to lowercase "am"/"pm"
                val startTimeStrFixed = startString.replace("AM", "am")
                        .replace("a.m.", "am")
                        .replace("PM", "pm")
                        .replace("p.m.", "pm")
                // Uppercase markers are replaced before the dotted forms. Each replace matches
                // only its exact spelling, so other marker styles pass through unchanged.
                val endTimeStrFixed = endString.replace("AM", "am")
                        .replace("a.m.", "am")
                        .replace("PM", "pm")
                        .replace("p.m.", "pm")

                duration.text = totalText
                // The two times are joined by an em dash, for example "7:05 am — 7:40 am".
                timeSpan.text = "$startTimeStrFixed \u2014 $endTimeStrFixed"


                // Set up the walking description; cleared first, as a recycled row may show
                // another trip's walk.
                walkingTime.text = ""
                // toInt truncates, so 5.9 becomes 5. Values above 5 are shown as they are; 5 or
                // less, say 3, show the less-than text with 5. A null walking duration leaves the
                // field empty.
                currentTrip.times.durations.walking?.toInt()?.let {
                    if (it > 5) {
                        walkingTime.text = view.root.context.getString(R.string.min_walking, it)
                    } else {
                        walkingTime.text = view.root.context.getString(R.string.less_than_min_walking, 5)
                    }
                }

                // Set up the icons for the different segments of the trip

                symbols.removeAllViews()

                // Building models first keeps the merging of rides and the placing of separators
                // apart from view creation.
                val symbolModels = mutableListOf<TripSummarySymbolModel>()

                // For consolidating all "consecutive" rides
                val ridesList = mutableListOf<TripPlannerModel.Route>()
                var hasRides = false
                // Consecutive ride segments are merged into one Ride symbol, and hasRides marks
                // that ridesList holds routes not yet flushed. A walk, any other segment type or
                // the trip's end flushes the pending rides first. Only walks get their own
                // symbol. A separator follows every flushed ride and every walk, and the trailing
                // one is removed after the loop.
                for (segment in currentTrip.segments) {
                    // For segments walk, ride, ride, walk, this yields Walk, Separator, Ride with
                    // both routes, Separator, Walk, Separator, and the removal after the loop
                    // drops the final Separator.
                    when (segment.type) {
                        "walk" -> {
                            // Flush existing route list
                            if (hasRides) {
                                // toList copies the routes before clear empties ridesList, so the
                                // Ride keeps its own list.
                                symbolModels.add(TripSummarySymbolModel.Ride(ridesList.toList()))
                                ridesList.clear()

                                // Separator
                                symbolModels.add(TripSummarySymbolModel.Separator)
                                hasRides = false
                            }
                            symbolModels.add(TripSummarySymbolModel.Walk)

                            // Separator
                            symbolModels.add(TripSummarySymbolModel.Separator)
                        }
                        "ride" -> {
                            segment.route?.let {
                                ridesList += it
                            }
                            hasRides = true
                        }
                        else -> {
                            // Segment types other than walk and ride add no symbol of their own;
                            // they only end a run of rides, so rides on either side become
                            // separate Ride symbols.
                            if (hasRides) {
                                symbolModels.add(TripSummarySymbolModel.Ride(ridesList.toList()))
                                ridesList.clear()

                                // Separator
                                symbolModels.add(TripSummarySymbolModel.Separator)
                                hasRides = false
                            }
                        }
                    }
                }
                // Rides still pending when the trip ends get their symbol too.
                if (hasRides) {
                    symbolModels.add(TripSummarySymbolModel.Ride(ridesList.toList()))
                    symbolModels.add(TripSummarySymbolModel.Separator)
                }

                // Remove extra separator at the end
                symbolModels.removeAt(symbolModels.size - 1)

                // Sizes are in dp and converted to pixels: at density 2.0, length is 70 px and
                // margin 12 px.
                val density = view.root.resources.displayMetrics.density
                val length = (35 * density).toInt()
                val margin = (6 * density).toInt()

                // map turns each model into a view in order, and forEach appends them, so the icon
                // row follows the trip's segment order.
                symbolModels.map { model ->
                    when (model) {
                        TripSummarySymbolModel.Walk -> {
                            ImageView(view.root.context).apply {
                                // Walk icons are half as wide as they are tall, for example 35 by
                                // 70 px at density 2.0, with the drawable centered unscaled.
                                layoutParams = LinearLayout.LayoutParams(length / 2, length)
                                scaleType = ImageView.ScaleType.CENTER
                                setImageResource(R.drawable.ic_directions_walk_dark_24dp)
                            }
                        }
                        TripSummarySymbolModel.Separator -> {
                            ImageView(view.root.context).apply {
                                layoutParams = LinearLayout.LayoutParams(length / 2, length).apply {
                                    marginStart = margin
                                    marginEnd = margin
                                }
                                setImageResource(R.drawable.ic_trip_arrow_dark_8dp)
                            }
                        }
                        is TripSummarySymbolModel.Ride -> {
                            TextView(view.root.context).apply {

                                // Route type & color based on route
                                val route = model.routes.first()
                                val backgroundRes: Int
                                val textColorRes: Int
                                // Coverage checks come first and the number test last, so a rapid
                                // transit route numbered below 4 still gets the rapid colours.
                                // Spirit colours go only to routes below 4 whose coverage matches
                                // none of the three strings.
                                when {
                                    route.coverage == "rapid transit" -> {
                                        backgroundRes = R.color.route_rapid
                                        textColorRes = R.color.route_text_light
                                    }
                                    route.coverage == "super express" -> {
                                        backgroundRes = R.color.route_super_express
                                        textColorRes = R.color.route_text_dark
                                    }
                                    route.coverage == "express" -> {
                                        backgroundRes = R.color.route_express
                                        textColorRes = R.color.route_text_dark
                                    }
                                    route.number < 4 -> {
                                        backgroundRes = R.color.route_spirit
                                        textColorRes = R.color.route_text_light
                                    }
                                    else -> {
                                        backgroundRes = R.color.route_regular
                                        textColorRes = R.color.route_text_dark
                                    }
                                }
                                // Setting both height and width to length makes the route badge a
                                // square, with the number centered inside it.
                                height = length
                                width = length
                                gravity = Gravity.CENTER
                                setBackgroundResource(backgroundRes)
                                setTextColor(ContextCompat.getColor(context, textColorRes))
                                text = route.number.toString()
                            }
                        }
                    }
                }.forEach { view ->
                    symbols.addView(view)
                }
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            return ViewHolder(ListItemTripSummaryBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Binds nothing while no data is loaded; getItemCount is 0 then, so in practice this
            // runs only once plans exist.
            tripData?.plans?.let { tripPlans ->
                holder.bind(tripPlans, position, listener)
            }
        }


        /**
         * Zero rows until setTripData supplies a container with a non-null plans list.
         */
        override fun getItemCount() = tripData?.plans?.size ?: 0

    }

    /**
     * Icon kinds for the summary row: Walk and Separator carry no data, so single objects suffice,
     * while Ride holds the routes merged from consecutive ride segments.
     */
    sealed class TripSummarySymbolModel {
        object Walk : TripSummarySymbolModel()
        data class Ride(val routes: List<TripPlannerModel.Route>) : TripSummarySymbolModel()
        object Separator : TripSummarySymbolModel()
    }
}

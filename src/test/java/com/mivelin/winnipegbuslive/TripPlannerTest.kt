/*
 * Robolectric tests of the trip planner list and the overview it opens. Each test queues one
 * canned plans reply on the rule's server, starts TripPlannerActivity, waits until the adapter of
 * its trips RecyclerView reaches the expected count, then binds rows by hand and reads their
 * views. The reply is built from small JSON helpers stamped with today's Winnipeg date. setUp pins
 * the default time zone to Winnipeg so the expected clock times match the canned local ones, and
 * tearDown restores the zone saved at construction.
 */
package com.mivelin.winnipegbuslive

import android.graphics.drawable.ColorDrawable
import android.os.Parcel
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivelin.winnipegbuslive.api.models.TripPlannerModel
import okhttp3.mockwebserver.MockResponse
import org.junit.After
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
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TripPlannerTest {
    @get:Rule
    val api = ApiServer()
    private val server = api.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Taken in Winnipeg, the zone setUp installs, so the canned timestamps fall on the day the
     * activity treats as today; the time-span check below still allows a day prefix.
     */
    private val today = LocalDate.now(ZoneId.of("America/Winnipeg")).toString()
    /**
     * Read when the test instance is built, before setUp changes the JVM-wide default, so tearDown
     * can put it back.
     */
    private val zone = TimeZone.getDefault()

    /**
     * Example: times("07:00:00", "07:35:00", 35, 3) gives start and end on today's date with
     * durations {"total":35,"walking":3}; a null walking leaves that key out.
     */
    private fun times(start: String, end: String, total: Int, walking: Int? = null) =
        """{"start":"${today}T$start","end":"${today}T$end","durations":{"total":$total${walking?.let { ",\"walking\":$it" } ?: ""}}}"""

    private fun stop(key: Int, name: String) = """{"key":$key,"name":"$name","centre":{"geographic":{"latitude":"49.8","longitude":"-97.1"}}}"""
    private val point = """{"point":{"centre":{"geographic":{"latitude":"49.82","longitude":"-97.10"}}}}"""

    /**
     * Clock times are fixed at 07:00 to 07:05 whatever the minutes, so shown walking times depend
     * on the durations alone.
     */
    private fun walk(from: String, to: String, minutes: Int) = """{"type":"walk","times":${times("07:00:00", "07:05:00", minutes, minutes)},"from":$from,"to":$to}"""
    /**
     * Fixed at 07:05 to 07:20 and 15 minutes; the bus key is number times ten, so route 160 rides
     * bus 1600, as the overview test expects.
     */
    private fun ride(number: Int, coverage: String) = """{"type":"ride","times":${times("07:05:00", "07:20:00", 15)},
        "route":{"key":$number,"number":$number,"name":"Route $number","customer-type":"regular","coverage":"$coverage"},
        "variant":{"key":"$number-1","name":"To the University"},"bus":{"key":${number * 10},"bike-rack":"true","wifi":"false"}}"""

    /**
     * Three plans: 35 minutes over routes 72 and 160, 60 minutes with a same-stop transfer from
     * 160 to 2, and a 95-minute walk with no walking total.
     */
    private val plans = """{"plans":[
        {"number":1,"times":${times("07:00:00", "07:35:00", 35, 3)},"segments":[
            ${walk("{\"origin\":$point}", "{\"stop\":${stop(50310, "Fermor at St. Anne's")}}", 3)},
            ${ride(72, "regular")},${ride(160, "rapid transit")},
            ${walk("{\"stop\":${stop(60675, "University Stop A")}}", "{\"destination\":$point}", 2)}]},
        {"number":2,"times":${times("07:10:00", "08:10:00", 60, 12)},"segments":[
            ${walk("{\"origin\":$point}", "{\"stop\":${stop(50310, "Fermor at St. Anne's")}}", 6)},
            ${ride(160, "rapid transit")},
            {"type":"transfer","times":${times("07:20:00", "07:25:00", 5)},"from":{"stop":${stop(60640, "Pembina at Bishop Grandin")}},"to":{"stop":${stop(60640, "Pembina at Bishop Grandin")}}},
            ${ride(2, "regular")},
            ${walk("{\"stop\":${stop(60675, "University Stop A")}}", "{\"destination\":$point}", 6)}]},
        {"number":3,"times":${times("07:20:00", "08:55:00", 95)},"segments":[
            ${walk("{\"origin\":$point}", "{\"destination\":$point}", 95)}]}],
        "query-time":"${today}T06:59:00"}"""

    @Before
    fun setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Winnipeg"))
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
    }

    private fun loaded(body: String = plans, count: Int = 3): Pair<TripPlannerActivity, TripPlannerActivity.TripPlanSummaryAdapter> {
        // Queued before the activity is built so the reply is already waiting when its plans
        // request arrives.
        server.enqueue(MockResponse().setBody(body))
        val activity = Robolectric.buildActivity(TripPlannerActivity::class.java).setup().get()
        val adapter = activity.findViewById<RecyclerView>(R.id.trips_rv).adapter as TripPlannerActivity.TripPlanSummaryAdapter
        waitUntil("the plans") { adapter.itemCount == count }
        return activity to adapter
    }

    /**
     * Creates a fresh holder under a throwaway FrameLayout with view type 0 and binds it, so any
     * position can be read without layout.
     */
    private fun row(adapter: TripPlannerActivity.TripPlanSummaryAdapter, position: Int) =
        adapter.onCreateViewHolder(FrameLayout(app), 0).also { adapter.onBindViewHolder(it, position) }.itemView

    /**
     * Narrow no-break spaces, which some time formats put before am or pm, become plain spaces so
     * "7:00 am" matches either way.
     */
    private fun text(row: android.view.View, id: Int) = row.findViewById<TextView>(id).text.toString().replace('\u202f', ' ')

    /** W walk, > separator, and each ride badge as its route numbers. */
    private fun symbols(row: android.view.View): String {
        val symbols = row.findViewById<LinearLayout>(R.id.symbols)
        return (0 until symbols.childCount).joinToString(" ") {
            // Any ImageView whose drawable is not the arrow counts as W, so another icon would
            // also read as a walk.
            when (val view = symbols.getChildAt(it)) {
                is TextView -> view.text.toString()
                is ImageView -> if (shadowOf(view.drawable).createdFromResId == R.drawable.ic_trip_arrow_dark_8dp) ">" else "W"
                else -> "?"
            }
        }
    }

    @Test
    fun plansListWithDurationTimesWalkingAndSymbolsAndATapOpensTheOverview() {
        val (activity, adapter) = loaded()
        val request = server.takeRequest().path!!
        // The coordinates are percent-encoded (%2F for the slash, %2C for the comma) and api-key
        // comes last, so its value goes unchecked.
        assertTrue(request, request.startsWith("/v4/trip-planner.json?origin=geo%2F49.822661%2C-97.102639&destination=geo%2F49.807501%2C-97.136626&usage=short&api-key="))

        val first = row(adapter, 0)
        // 35 comes from the plan's total; 3 walking minutes are expected as "Less than 5 min
        // walking", while 12 in the second plan shows as is.
        assertEquals("35 min", text(first, R.id.duration))
        val span = text(first, R.id.timeSpan)
        assertTrue(span, span.matches(Regex("(.+ at )?7:00 am \u2014 (.+ at )?7:35 am")))
        assertEquals("Less than 5 min walking", text(first, R.id.walkingTime))
        assertEquals("W > 72 > W", symbols(first))
        val badge = first.findViewById<LinearLayout>(R.id.symbols).getChildAt(2) as TextView
        assertEquals(app.getColor(R.color.route_regular), (badge.background as ColorDrawable).color)

        val second = row(adapter, 1)
        assertEquals("1 hr", text(second, R.id.duration))
        assertEquals("12 min walking", text(second, R.id.walkingTime))
        assertEquals("W > 160 > 2 > W", symbols(second))
        val rapid = second.findViewById<LinearLayout>(R.id.symbols).getChildAt(2) as TextView
        assertEquals(app.getColor(R.color.route_rapid), (rapid.background as ColorDrawable).color)
        val spirit = second.findViewById<LinearLayout>(R.id.symbols).getChildAt(4) as TextView
        assertEquals(app.getColor(R.color.route_spirit), (spirit.background as ColorDrawable).color)
        // 95 minutes reads as "1 hr 35 min"; the walk-only plan shows a single W with no arrows.
        assertEquals("1 hr 35 min", text(row(adapter, 2), R.id.duration))
        assertEquals("W", symbols(row(adapter, 2)))

        second.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TripOverviewActivity::class.java.name, next.component!!.className)
        // The selected trip is the zero-based row position, and all three plans travel with it.
        assertEquals(1, next.getIntExtra("EXTRAS_SELECTED_TRIP", -1))
        assertEquals(3, next.getParcelableArrayListExtra<TripPlannerModel.TripPlan>("EXTRAS_TRIPS")!!.size)
    }

    @Test
    fun plansThatEndOnARideKeepItsBadge() {
        // A plan ending on a ride has no closing W after its last badge, and a ride-only plan
        // shows just its number.
        val (_, adapter) = loaded("""{"plans":[
            {"number":1,"times":${times("07:00:00", "07:20:00", 20, 5)},"segments":[
                ${walk("{\"origin\":$point}", "{\"stop\":${stop(50310, "Fermor at St. Anne's")}}", 5)},${ride(72, "regular")}]},
            {"number":2,"times":${times("07:05:00", "07:20:00", 15)},"segments":[${ride(160, "rapid transit")}]}],
            "query-time":"${today}T06:59:00"}""", 2)
        assertEquals("W > 72", symbols(row(adapter, 0)))
        assertEquals("160", symbols(row(adapter, 1)))
    }

    @Test
    fun theOverviewListsTheChosenPlansStepsInOrder() {
        val (activity, adapter) = loaded()
        row(adapter, 1).performClick()
        val overview = Robolectric.buildActivity(TripOverviewActivity::class.java, shadowOf(activity).nextStartedActivity)
            .setup().get()
        val container = overview.findViewById<LinearLayout>(R.id.tripOverviewContainer)
        // Only each step's first line is compared; stop names appear as their own steps between
        // the walks and rides.
        val steps = (0 until container.childCount).map { (container.getChildAt(it) as TextView).text.toString().substringBefore("\n") }
        assertEquals(listOf("Origin", "Walk for 6 min", "Fermor at St. Anne's", "Ride 160", "Pembina at Bishop Grandin",
            "Walk and wait for 5 min", "Pembina at Bishop Grandin", "Ride 2", "University Stop A", "Walk for 6 min",
            "Destination"), steps)
        // Later lines of a ride step give the route name, variant name and bus key, each after a
        // newline and a tab.
        assertEquals("Ride 160\n\t Route 160\n\t via To the University\n\t Bus 1600", (container.getChildAt(3) as TextView).text)
    }

    @Test
    fun aPlanListSurvivesTheParcelThatIntentsCarryItIn() {
        val (_, adapter) = loaded()
        // The private field tripData is read by reflection, so renaming it fails this test at run
        // time rather than at compile time.
        val field = adapter.javaClass.getDeclaredField("tripData").apply { isAccessible = true }
        val container = field.get(adapter) as TripPlannerModel.TripPlannerContainer
        val parcel = Parcel.obtain()
        container.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertEquals(container, TripPlannerModel.TripPlannerContainer.CREATOR.createFromParcel(parcel))
        parcel.recycle()
    }
}

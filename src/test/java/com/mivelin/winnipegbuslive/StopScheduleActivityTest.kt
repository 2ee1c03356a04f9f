/*
 * Drives StopScheduleActivity against a mock server that returns whatever `answer` holds when a
 * request comes in, opening the screen for the stop in the intent's "stop" extra. Tests read the
 * schedule table, the notice line, the menu actions and the small map, and one follows starring
 * through to StarredStopsActivity, which reads the same saved-stops database. Results arrive from
 * background work, so checks go through waitUntil, which idles the main looper until the view
 * shows them.
 */
package com.mivelin.winnipegbuslive

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.GridView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.mivelin.winnipegbuslive.db.SavedStopsDBAdapter
import com.mivelin.winnipegbuslive.xml.StopData
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StopScheduleActivityTest {
    @get:Rule
    val api = ApiServer()
    private val server = api.server
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stop given to every opened screen; its number 10064 appears in the request path and in
     * the header.
     */
    private val stop = StopData("Eastbound Portage at Main", "10064", "Eastbound", "49.89559", "-97.13775")
    /**
     * Default answer: five routes at query time 10:00:00, each set up to show one case of status
     * and arrival text; tests may replace it before opening a screen.
     */
    private var answer = MockResponse().setBody(schedule("2026-12-17T10:00:00",
        call("11", "portage-kildonan", "2026-12-17T10:00:30", "2026-12-17T10:00:00", wifi = true),
        call("160", "blue", "2026-12-17T10:15:00", "2026-12-17T10:16:00", cancelled = true),
        call("72", "university", "2026-12-17T10:21:00", "2026-12-17T10:21:00", arrival = false),
        call("2", "spirit", "2026-12-17T10:00:00", "2026-12-17T10:00:00"),
        call("18", "corydon", "soon", "2026-12-17T10:05:00")))

    /**
     * Builds one route schedule with a single call; when arrival is false only a departure time is
     * given, and estimated may be any text, as the unparsable "soon" shows.
     */
    private fun call(route: String, name: String, estimated: String, scheduled: String, wifi: Boolean = false,
                     cancelled: Boolean = false, arrival: Boolean = true): String {
        val time = """{"scheduled":"$scheduled","estimated":"$estimated"}"""
        return """{"route":{"badge-label":"$route"},"scheduled-stops":[{"cancelled":"$cancelled",
            "variant":{"name":"$name"},"bus":{"wifi":"$wifi"},
            "times":{${if (arrival) "\"arrival\":$time," else ""}"departure":$time}}]}"""
    }

    private fun schedule(queryTime: String, vararg routes: String) =
        """{"stop-schedule":{"route-schedules":[${routes.joinToString(",")}]},"query-time":"$queryTime"}"""

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            // The answer is read at every request, so a later assignment applies to screens opened
            // after it.
            override fun dispatch(request: RecordedRequest) = answer
        }
    }


    /**
     * setup() runs the activity through create, start and resume with the stop extra.
     */
    private fun open(): StopScheduleActivity = Robolectric.buildActivity(StopScheduleActivity::class.java,
        Intent(app, StopScheduleActivity::class.java).putExtra("stop", stop)).setup().get()

    /**
     * Waits for at least one row, then returns each row's cells in view order, which in these
     * tests is route, name, status and arrival.
     */
    private fun rows(activity: StopScheduleActivity): List<List<TextView>> {
        val table = activity.findViewById<TableLayout>(R.id.table)
        waitUntil("the schedule rows") { table.childCount > 0 }
        return (0 until table.childCount).map { r ->
            val row = table.getChildAt(r) as TableRow
            (0 until row.childCount).map { row.getChildAt(it) as TextView }
        }
    }

    /**
     * Waits until the notice becomes visible, as it does for no service, an unknown stop or a
     * failed load.
     */
    private fun notice(activity: StopScheduleActivity): String {
        val notice = activity.findViewById<TextView>(R.id.schedule_notice)
        waitUntil("the notice") { notice.visibility == View.VISIBLE }
        return notice.text.toString()
    }

    @Test
    fun rowsShowRouteNameStatusAndArrivalInTimeOrder() {
        val activity = open()
        assertEquals("Eastbound Portage at Main", activity.findViewById<TextView>(R.id.stopSchedName).text.toString())
        assertEquals("Stop #10064", activity.findViewById<TextView>(R.id.stopSchedKey).text.toString())
        // takeRequest blocks until the screen's request arrives; only the fixed prefix up to
        // start= is checked.
        val request = server.takeRequest().path!!
        assertTrue(request, request.startsWith("/v4/stops/10064/schedule.json?max-results-per-route=20&start="))

        // Rows run by estimated time, with the unparsable one last: 2 at 10:00:00 is Due; 11 at
        // 10:00:30 is 30 s behind schedule and shows 1 min; 160, estimated a minute before its
        // 10:16 schedule, is ERLY with 15 min and a CANCELLED line; 72, 21 minutes out with only a
        // departure, shows the clock time; 18's "soon" gives ERR.
        assertEquals(listOf(
            listOf("2", "Spirit", "OK", "Due"),
            listOf("11", "Portage-kildonan (Wi-Fi)", "LATE", "1 min"),
            listOf("160", "Blue\nCANCELLED", "ERLY", "15 min"),
            listOf("72", "University", "OK", "10:21a"),
            listOf("18", "Corydon", "ERR", "ERR")),
            rows(activity).map { row -> row.map { it.text.toString() } })
    }

    @Test
    fun noticesForNoServiceUnknownStopAndLoadErrors() {
        // An empty route list, a 404 and a 500 each open a fresh screen and map to their own
        // notice string.
        answer = MockResponse().setBody(schedule("2026-12-17T10:00:00"))
        assertEquals(app.getString(R.string.schedule_no_Service), notice(open()))
        answer = MockResponse().setResponseCode(404)
        assertEquals(app.getString(R.string.schedule_stop_not_found), notice(open()))
        answer = MockResponse().setResponseCode(500)
        assertEquals(app.getString(R.string.schedule_load_error), notice(open()))
    }

    @Test
    fun refreshReloadsAndTheSmallMapOpensTheMap() {
        val activity = open()
        rows(activity)
        // Refreshing sends a second request, and rows() waits again for the reloaded table.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh)
        rows(activity)
        assertEquals(2, server.requestCount)

        // A click anywhere on the small map opens MapActivity with this stop as the only entry in
        // its "stops" list.
        activity.findViewById<MapView>(R.id.lite_mode_map).getMapAsync { it.click(LatLng(49.9, -97.1), null) }
        waitUntil("the map screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MapActivity::class.java.name, next.component!!.className)
        assertEquals("10064", next.getParcelableArrayListExtra<StopData>("stops")!!.single().number)
    }

    @Test
    fun starringSavesTheStopWhichTheSavedStopsScreenListsAndRemoves() {
        val activity = open()
        // After starring, preparing the menu again should swap the add item for the remove item.
        shadowOf(activity).clickMenuItem(R.id.menu_starred_add)
        val menu = shadowOf(activity).optionsMenu
        activity.onPrepareOptionsMenu(menu)
        assertFalse(menu.findItem(R.id.menu_starred_add).isVisible)
        assertTrue(menu.findItem(R.id.menu_starred_remove).isVisible)

        // The saved-stops screen reads the row that starring just wrote into the shared database.
        val saved = Robolectric.buildActivity(StarredStopsActivity::class.java).setup().get()
        val grid = saved.findViewById<GridView>(R.id.starredGrid)
        val cell = grid.adapter.getView(0, null, grid)
        assertEquals(1, grid.adapter.count)
        assertEquals("Stop #10064", cell.findViewById<TextView>(R.id.starredStopNumber).text.toString())
        // The menu clicks above count toward the app-wide click debounce, so the tap goes through
        // debouncedClick.
        debouncedClick { cell.performClick() }
        assertEquals("10064", shadowOf(saved).nextStartedActivity.getParcelableExtra<StopData>("stop")!!.number)

        shadowOf(saved).clickMenuItem(R.id.menu_remove_all)
        // Confirming remove-all empties the grid and shows the no-saved-stops view.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the dialog's answer") { grid.adapter.count == 0 }
        assertEquals(0, grid.adapter.count)
        assertEquals(View.VISIBLE, saved.findViewById<View>(R.id.no_starred_items).visibility)
    }

    @Test
    fun aSavedStopCellReboundBeforeItsMapIsReadyMapsItsNewStop() {
        // Two stops are saved directly through the adapter so the grid has two cells.
        SavedStopsDBAdapter(app).open().apply {
            createStop("Eastbound Portage at Main", "10064", "", "Eastbound", "49.89559", "-97.13775")
            createStop("Westbound Graham at Fort", "10830", "", "Westbound", "49.8935", "-97.1418")
        }
        val grid = Robolectric.buildActivity(StarredStopsActivity::class.java).setup().get().findViewById<GridView>(R.id.starredGrid)
        // Cell 0's view is reused for cell 1 before its map is ready; the marker must be at
        // 10830's latitude, 49.8935, not at the first stop's.
        val cell = grid.adapter.getView(1, grid.adapter.getView(0, null, grid), grid)
        val map = smallMap(cell)
        assertEquals(49.8935, map.markers.single().position.latitude, 0.0)
    }

    @Test
    fun eachColourThemeIsStoredAndRecoloursTheTable() {
        val activity = open()
        rows(activity)
        // Each choice maps to the stored preference value, the name cell's text colour, and
        // whether that text is bold: 1 is white, 2 is black and bold, 0 is the default table
        // colour.
        val themes = listOf(R.id.contrast_light_on_dark to Triple(1, Color.WHITE, false),
            R.id.contrast_dark_on_light to Triple(2, Color.BLACK, true),
            R.id.contrast_default to Triple(0, app.getColor(R.color.busTable), false))
        for ((choice, expected) in themes) {
            // The colour theme item opens a dialog, and the latest dialog holds the three choices.
            activity.findViewById<Toolbar>(R.id.schedToolbar).menu.performIdentifierAction(R.id.menu_sched_colour_theme, 0)
            ShadowDialog.getLatestDialog().findViewById<View>(choice).performClick()
            assertEquals(expected.first, app.getSharedPreferences("stop-schedule", 0).getInt("high-contrast-mode", -1))
            val name = rows(activity)[0][1]
            assertEquals(expected.second, name.currentTextColor)
            // Bold may come from the typeface style or from fake bold on the paint; either one
            // counts.
            assertEquals(expected.third, name.typeface.style and Typeface.BOLD != 0 || name.paint.isFakeBoldText)
        }
    }
}

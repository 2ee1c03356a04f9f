/*
 * Drives StopsSearchActivity, started with a location extra, against a dispatcher that answers
 * stop searches by query and routes.json with two routes. A search sets the field's text and fires
 * the search editor action; tests check the capped result list with its route badges, the shake
 * and toast for an empty or repeated query, recovery after failed requests, and the no-results
 * view.
 */
package com.mivelin.winnipegbuslive

import android.content.Intent
import android.location.Location
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.mivelin.winnipegbuslive.widgets.AsyncRoutesGroup
import com.mivelin.winnipegbuslive.xml.StopData
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StopsSearchActivityTest {
    @get:Rule
    val api = ApiServer()
    private val server = api.server
    /**
     * Twelve stops, numbered 10501 to 10512, which is more than the list shows.
     */
    private val portageStops = (1..12).map { stopXml("${10500 + it}", "Portage at Stop $it", "Eastbound", 49.89, -97.14) }
    /** While set, every stop search gets this answer. */
    private var failure: MockResponse? = null

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                return when {
                    // A set failure is checked first, so it overrides every stop search whatever
                    // the query.
                    failure != null && path.startsWith("/v4/stops:") -> failure!!
                    // A search for "portage" gets the twelve stops; any other query gets an empty
                    // stops document.
                    path.startsWith("/v4/stops:portage?") -> MockResponse().setBody(stopsXml(*portageStops.toTypedArray()))
                    path.startsWith("/v4/stops:") -> MockResponse().setBody(stopsXml())
                    path.startsWith("/v4/routes.json") -> MockResponse().setBody(ROUTES_JSON)
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }


    private val here = Location("gps").apply { latitude = 49.89; longitude = -97.14 }
    /**
     * The activity is built when JUnit creates the test instance, before the rule starts the
     * server and setUp installs the dispatcher; no search runs until a test calls search.
     */
    private val activity = Robolectric.buildActivity(StopsSearchActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), StopsSearchActivity::class.java).putExtra("currLocation", here))
        .setup().get()
    private val field = activity.findViewById<EditText>(R.id.findStopQueryText)
    private val list = activity.findViewById<ListView>(R.id.foundStopsList)

    /**
     * Sets the text and fires the search action, as the keyboard's search key would.
     */
    private fun search(text: String) {
        field.setText(text)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun aQueryListsUpToTenStopsWithBadgesAndATapOpensTheSchedule() {
        // The trailing space is dropped, since the dispatcher only answers /v4/stops:portage? with
        // the twelve stops that give the ten rows below.
        search("portage ")
        waitUntil("the results") { list.adapter != null }
        assertTrue(server.takeRequest().path!!.contains("&api-key="))
        // Twelve stops come back, but only ten are listed.
        assertEquals(10, list.adapter.count)
        val row = list.adapter.getView(0, null, list)
        assertEquals("Portage at Stop 1", row.findViewById<TextView>(R.id.stopName).text.toString())
        assertEquals("#10501", row.findViewById<TextView>(R.id.stopNumber).text.toString())
        val badges = row.findViewById<AsyncRoutesGroup>(R.id.routesGroup)
        waitUntil("the route badges") { badges.childCount == 2 }
        assertEquals("BLU", (badges.getChildAt(0) as TextView).text.toString())

        // Position 2 is the third stop, 10503.
        debouncedClick { shadowOf(list).performItemClick(2) }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(StopScheduleActivity::class.java.name, next.component!!.className)
        assertEquals("10503", next.getParcelableExtra<StopData>("stop")!!.number)
    }

    @Test
    fun anEmptyOrRepeatedQueryShakesTheFieldAndSaysSo() {
        // A blank query shakes the field and shows a warning without sending any request.
        search("  ")
        assertNotNull(field.animation)
        assertEquals("Enter search query.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        search("portage")
        waitUntil("the results") { list.adapter != null }
        // Clearing the animation means the next check can only pass on a new shake; " portage"
        // counts as a repeat of "portage".
        field.clearAnimation()
        search(" portage")
        assertNotNull(field.animation)
        assertEquals("Enter a different query.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aFailedSearchHidesTheOldResultsAndMayBeRetried() {
        // A 502 shows "Search failed."; once failure is cleared, the same query then succeeds, so
        // a failed query is not treated as a repeat.
        failure = MockResponse().setResponseCode(502).setBody("Bad gateway")
        search("portage")
        waitUntil("the error") { ShadowToast.shownToastCount() == 1 }
        assertEquals("Search failed.", ShadowToast.getTextOfLatestToast())

        failure = null
        search("portage")
        waitUntil("the results") { list.adapter?.count == 10 }

        // A dropped connection also counts as a failure, and the ten earlier results are cleared.
        failure = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        search("main")
        waitUntil("the error") { ShadowToast.shownToastCount() == 2 }
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun noStopsFoundShowsTheNoResultsView() {
        val noResults = activity.findViewById<View>(R.id.noResultsLL)
        // An empty stops document shows the no-results view and leaves no adapter set.
        search("nowhere")
        waitUntil("the no-results view") { noResults.visibility == View.VISIBLE }
        assertEquals(null, list.adapter)
    }
}

/*
 * Checks how a stop's routes become coloured badges: RoutesManager fetches routes.json from the
 * mock server, hands the list to a formatter along with the source it came from, and answers a
 * repeat request for the same stop from memory. Separate tests pin the order RouteComparator gives
 * badge labels, how MemCache counts size and evicts entries, and the limit its builder puts on the
 * memory share.
 */
package com.mivelin.winnipegbuslive

import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.mivelin.winnipegbuslive.adapters.MiniSquaresRoutesFormatter
import com.mivelin.winnipegbuslive.api.models.RoutesModel
import com.mivelin.winnipegbuslive.cache.MemCache
import com.mivelin.winnipegbuslive.managers.RoutesManager
import com.mivelin.winnipegbuslive.widgets.AsyncRoutesGroup
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RouteBadgesTest {
    /**
     * A fresh ApiServer for each test starts the request count at zero, which the single-fetch
     * check below relies on.
     */
    @get:Rule
    val api = ApiServer()
    private val server = api.server
    private val app = RuntimeEnvironment.getApplication()



    @Test
    fun aStopsRoutesAreFetchedOnceThenShownSortedFromMemoryInTheirBadgeColours() {
        server.enqueue(MockResponse().setBody(ROUTES_JSON))
        val manager = RoutesManager(app)
        val sources = mutableListOf<RoutesManager.CacheSource>()
        // The wrapper records each CacheSource before drawing, so the test can see where each
        // answer came from.
        val formatter = RoutesManager.Formatter { routes, group, source ->
            sources += source
            MiniSquaresRoutesFormatter().show(routes, group, source)
        }
        val group = AsyncRoutesGroup(app, null)
        manager.getRoutes("10064", group, formatter)
        // The first answer arrives from a background thread; waiting for both badges makes sure it
        // has been shown before the stop is asked for again.
        waitUntil("the badges") { group.childCount == 2 }
        manager.getRoutes("10064", group, formatter)
        waitUntil("the badges again") { sources.size == 2 }

        assertEquals(listOf(RoutesManager.CacheSource.NETWORK, RoutesManager.CacheSource.MEM_CACHE), sources)
        assertEquals(1, server.requestCount)
        // Only the part before &effective-on is compared, so that parameter's value is not
        // checked.
        assertEquals("/v4/routes.json?stop=10064&usage=short", server.takeRequest().path!!.substringBefore("&effective-on"))
        val badges = (0 until group.childCount).map { group.getChildAt(it) as TextView }
        // ROUTES_JSON lists route 11 before BLUE, yet the rapid badge comes first and reads BLU.
        assertEquals(listOf("BLU", "11"), badges.map { it.text.toString() })
        assertEquals(app.getColor(R.color.route_rapid), (badges[0].background as ColorDrawable).color)
        assertEquals(app.getColor(R.color.route_text_light), badges[0].currentTextColor)
        assertEquals(app.getColor(R.color.route_regular), (badges[1].background as ColorDrawable).color)
    }

    private fun route(label: String?) = RoutesModel.Route(null, label, null)

    @Test
    fun routesSortByBadgeRankThenNumberThenName() {
        val labels = listOf("24", "", "700", "11", "D11", "150", "F5", "FX2", "95", "BLUE", null)
        val sorted = labels.map { route(it) }.sortedWith(RoutesModel.RouteComparator()).map { it.badgeLabel }
        // Expected: BLUE and the lettered labels first, plain numbers in numeric order (95 before
        // 150, not text order), then the empty label, with null last.
        assertEquals(listOf("BLUE", "FX2", "F5", "D11", "11", "24", "95", "150", "700", "", null), sorted)
    }

    @Test
    fun theMemoryCacheCountsThirtyUnitsARouteAndEvictsTheOldest() {
        val cache = MemCache.Builder().build() // 5120 units
        fun container(n: Int) = RoutesModel.RoutesContainer(MutableList(n) { route("$it") })
        cache.put("a", container(100))
        // At thirty units a route, 100 routes take 3000 of the 5120 units; putting one route under
        // "a" again leaves the first value in place, as the next assert shows.
        cache.put("a", container(1))
        assertEquals(100, cache.get("a").routes.size)
        // 70 routes add 2100 units, 5100 in all, still within 5120, so nothing is evicted.
        cache.put("b", container(70))
        assertNotNull(cache.get("a"))
        // One more route brings the total to 5130; "a" was read after "b" was put, so "b" is the
        // least recently used entry and is the one dropped.
        cache.put("c", container(1))
        assertNull(cache.get("b"))
        assertNotNull(cache.get("a"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun aCacheShareAboveFourFifthsOfMemoryIsRefused() {
        // 0.81 is just above the four-fifths limit named in the test.
        MemCache.Builder().cacheSizeAsPercentageOfAvailableMemory(0.81f)
    }
}

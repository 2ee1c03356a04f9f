package com.mivelin.winnipegbuslive

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until the condition holds; background work (OkHttp, Rx io, AsyncTask) posts
 * its results there.
 */
fun waitUntil(what: String, condition: () -> Boolean) {
    val deadline = System.nanoTime() + 10_000_000_000L
    while (System.nanoTime() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

/** The stand-in map of a list row's small map view, once the map is ready. */
fun smallMap(row: android.view.View): com.google.android.gms.maps.GoogleMap {
    var map: com.google.android.gms.maps.GoogleMap? = null
    row.findViewById<com.google.android.gms.maps.MapView>(R.id.lite_mode_map).getMapAsync { map = it }
    waitUntil("the small map") { map != null }
    return map!!
}

/** A stop as the stops XML gives it; distance in metres, or null for a search answer. */
fun stopXml(number: String, name: String, direction: String, lat: Double, lon: Double, distance: Double? = null) =
    "<stop><key>$number</key><name>$name</name><number>$number</number><direction>$direction</direction>" +
        "<side>Farside</side><street><key>1</key><name>Portage Avenue</name><type>Avenue</type></street>" +
        "<cross-street><key>2</key><name>Main Street</name><type>Street</type></cross-street>" +
        "<centre><geographic><latitude>$lat</latitude><longitude>$lon</longitude></geographic></centre>" +
        (distance?.let { "<distances><direct>$it</direct><walking>${it * 1.3}</walking></distances>" } ?: "") +
        "</stop>"

fun stopsXml(vararg stops: String) = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><stops>${stops.joinToString("")}</stops>"

/** Routes of a stop as routes.json gives them, out of order, with the badge labels and colours. */
const val ROUTES_JSON = """{"routes":[
 {"key":11,"number":11,"coverage":"regular","badge-label":"11","badge-style":{"class-names":{"class-name":["badge-label","regular"]},"background-color":"#ffffff","border-color":"#ffffff","color":"#000000"}},
 {"key":"BLUE","number":"BLUE","coverage":"rapid transit","badge-label":"BLUE","badge-style":{"class-names":{"class-name":["badge-label","rapid-transit"]},"background-color":"#0060a9","border-color":"#0060a9","color":"#ffffff"}}]}"""

/** App.onCreate sets up in the background; its last step logs from the main thread. */
fun waitForAppStart() = waitUntil("the app's start") {
    org.robolectric.shadows.ShadowLog.getLogsForTag("App").any { it.msg == "Admob initialization completed." }
}

/** What AnalyticsUtils logged alongside each analytics event: "name - Bundle[...]". */
fun analyticsEvents(): List<String> = org.robolectric.shadows.ShadowLog.getLogsForTag("FBAnalytics-log").map { it.msg }

/**
 * The app's click listeners drop any click within 800 ms of the last one, in any screen, and allow
 * the next only once a message they post has run; a test's last click must not leave it pending.
 */
fun debouncedClick(click: () -> Unit) {
    Thread.sleep(850)
    click()
    shadowOf(Looper.getMainLooper()).idle()
}

/** A MockWebServer that the app's API address points at while the test runs. */
class ApiServer : org.junit.rules.ExternalResource() {
    val server = okhttp3.mockwebserver.MockWebServer()

    override fun before() {
        server.start()
        System.setProperty(com.mivelin.winnipegbuslive.api.WinnipegTransitApi.BASE_URL_PROPERTY, server.url("/v4/").toString())
    }

    override fun after() {
        System.clearProperty(com.mivelin.winnipegbuslive.api.WinnipegTransitApi.BASE_URL_PROPERTY)
        server.shutdown()
    }
}

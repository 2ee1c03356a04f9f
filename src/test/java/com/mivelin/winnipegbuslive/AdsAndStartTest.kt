/*
 * Robolectric tests of the ad and start-up rules. Banners appear on StopScheduleActivity for
 * normal users; test-lab devices and legacy users get none, and the test-device check is made
 * first. The first start stores the install id once, a stored id without the show-ads flag marks a
 * legacy user, and the routes cache is purged only inside a one-week window. The tests share the
 * PREF_UNIQUE_ID preferences file, which UniqueID also writes, and the default preferences. Every
 * test waits for the app start to finish, so those values are set before the test runs.
 */
package com.mivelin.winnipegbuslive

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.ViewGroup
import com.google.android.gms.ads.AdView
import com.mivelin.winnipegbuslive.utils.AdUtils
import com.mivelin.winnipegbuslive.utils.CacheMigrationUtils
import com.mivelin.winnipegbuslive.utils.CacheUtils
import com.mivelin.winnipegbuslive.utils.UserUtils
import com.mivelin.winnipegbuslive.xml.StopData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.time.ZoneId
import java.time.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AdsAndStartTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file and key name that UniqueID uses; the PREF_SHOW_ADS flag lives in this file
     * too.
     */
    private val ids = app.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE)
    private val defaults = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() = waitForAppStart()

    /**
     * Opens the schedule for stop 10064, the screen that carries the banner container.
     */
    private fun schedule() = Robolectric.buildActivity(StopScheduleActivity::class.java,
        Intent(app, StopScheduleActivity::class.java).putExtra("stop", StopData("Portage @ Main", "10064", "Eastbound", "49.9", "-97.1")))

    private fun banners(activity: StopScheduleActivity) = activity.findViewById<ViewGroup>(R.id.ad_container).childCount

    @Test
    fun aNormalUserGetsABannerRequestOnEveryStartAndItsAnswerIsLogged() {
        val screen = schedule().setup()
        // The test waits for the ad's answer before counting banners. The answer is a logged
        // no-fill error for the first banner unit.
        waitUntil("the ad's answer") { analyticsEvents().any { it.startsWith("ad_event") } }
        assertEquals(1, banners(screen.get()))
        assertTrue(analyticsEvents().any { it.startsWith("request_ad") && it.contains(app.getString(R.string.admob_banner_ad_unit_id_1)) })
        assertTrue(analyticsEvents().any { it.startsWith("ad_event") && it.contains("error_reason=AdMob: No Fill") })

        // A stop-and-start cycle makes a second request, but the container still holds one AdView,
        // so the old banner is replaced rather than joined.
        screen.pause().stop().start().resume()
        assertEquals(2, analyticsEvents().count { it.startsWith("request_ad") })
        assertTrue(screen.get().findViewById<ViewGroup>(R.id.ad_container).getChildAt(0) is AdView)
        assertEquals(1, banners(screen.get()))
    }

    @Test
    fun aTestLabDeviceOrALegacyUserGetsNoBanner() {
        // The first screen is blocked by the test-lab setting alone. The second is blocked because
        // the id is kept while the flag is removed, which marks a legacy user. Both blocked starts
        // still log a request_ad event saying not to request.
        Settings.System.putString(app.contentResolver, "firebase.test.lab", "true")
        assertEquals(0, banners(schedule().setup().get()))
        Settings.System.putString(app.contentResolver, "firebase.test.lab", "false")
        ids.edit().remove("PREF_SHOW_ADS").commit()
        assertEquals(0, banners(schedule().setup().get()))
        assertEquals(2, analyticsEvents().count { it.startsWith("request_ad") && it.contains("Do not request.") })
    }

    @Test
    fun aTestDeviceIsToldApartBeforeALegacyUser() {
        // With both conditions true, the last AdUtils log line names the test device, so that
        // check runs first.
        ids.edit().remove("PREF_SHOW_ADS").commit()
        Settings.System.putString(app.contentResolver, "firebase.test.lab", "true")
        assertFalse(AdUtils.checkShouldRequestAds(app))
        assertEquals("Test Device detected. Don't show ads.", ShadowLog.getLogsForTag("AdUtils").last().msg)
        Settings.System.putString(app.contentResolver, "firebase.test.lab", "false")
        assertFalse(AdUtils.checkShouldRequestAds(app))
        assertEquals("Legacy Superstar detected. Don't show ads.", ShadowLog.getLogsForTag("AdUtils").last().msg)
        // Storing the flag, even as false, ends legacy status, so ads are requested again; only
        // the flag's absence counts.
        ids.edit().putBoolean("PREF_SHOW_ADS", false).commit()
        assertTrue(AdUtils.checkShouldRequestAds(app))
    }

    @Test
    fun theFirstRunStoresTheUserOnceAndTheAppSetsUpAnalyticsAndAds() {
        // After the start in setUp, the id and flag are stored, the first run is over, and the App
        // tag has logged the id.
        val uid = ids.getString("PREF_UNIQUE_ID", null)
        assertNotNull(uid)
        assertTrue(ids.contains("PREF_SHOW_ADS"))
        assertFalse(UserUtils.isFirstRun(app))
        assertTrue(ShadowLog.getLogsForTag("App").any { it.msg == uid })

        // A second onCreate keeps the same id and does not repeat the first-run log.
        app.onCreate()
        waitUntil("the second start") { ShadowLog.getLogsForTag("App").count { it.msg == "Admob initialization completed." } == 2 }
        assertEquals(uid, ids.getString("PREF_UNIQUE_ID", null))
        assertEquals(1, ShadowLog.getLogsForTag("UserUtils").count { it.msg.startsWith("First run!") })
    }

    @Test
    fun aStoredIdWithoutTheShowAdsFlagMarksALegacyUser() {
        // With no id stored the user is not legacy; an id such as "an-old-user" without the flag
        // makes one. Clearing the default preferences brings back first-run state, and
        // doFirstRunLogic then stores the flag, which ends legacy status.
        ids.edit().clear().commit()
        assertFalse(UserUtils.isLegacySuperstar(app))
        ids.edit().putString("PREF_UNIQUE_ID", "").commit()
        assertFalse(UserUtils.isLegacySuperstar(app))
        ids.edit().putString("PREF_UNIQUE_ID", "an-old-user").commit()
        assertTrue(UserUtils.isLegacySuperstar(app))
        defaults.edit().clear().commit()
        assertTrue(UserUtils.isFirstRun(app))
        UserUtils.doFirstRunLogic(app)
        assertFalse(UserUtils.isLegacySuperstar(app))
        assertFalse(UserUtils.isFirstRun(app))
    }

    @Test
    fun theRoutesCacheIsPurgedOnceAndOnlyInTheRolloutWeek() {
        val rollout = ZonedDateTime.of(2025, 6, 29, 3, 5, 0, 0, ZoneId.of("America/Winnipeg")).toInstant().toEpochMilli()
        // 604 800 000 ms, one week.
        val week = 7 * 24 * 3600 * 1000L
        // The private clock field is swapped by reflection for a lambda returning a fixed time.
        // The finally block restores the real clock so other tests see it.
        val clock = CacheMigrationUtils::class.java.getDeclaredField("clock").apply { isAccessible = true }
        val cache = CacheUtils.getCacheDir(app, "routes")
        val realClock = clock.get(CacheMigrationUtils)
        try {
            purgeWindow(clock, cache, rollout, week)
        } finally {
            clock.set(CacheMigrationUtils, realClock)
        }
    }

    private fun purgeWindow(clock: java.lang.reflect.Field, cache: File, rollout: Long, week: Long) {
        // Both ends of the window are inclusive: one ms before the start gives no purge, the start
        // and exactly one week later purge, and one ms beyond gives none. Each round recreates the
        // cache entry and clears the done flag.
        for ((now, purged) in listOf(rollout - 1 to false, rollout to true, rollout + week to true, rollout + week + 1 to false)) {
            cache.mkdirs()
            File(cache, "entry").writeText("routes")
            defaults.edit().remove("routesPurge2025Done").commit()
            clock.set(CacheMigrationUtils, { now })
            CacheMigrationUtils.purgeRouteCacheIfNeeded(app)
            assertEquals("at $now", purged, !cache.exists())
            assertEquals("at $now", purged, defaults.getBoolean("routesPurge2025Done", false))
        }
        // The first call sets the done flag, so the recreated directory survives the second call.
        clock.set(CacheMigrationUtils, { rollout })
        CacheMigrationUtils.purgeRouteCacheIfNeeded(app)
        cache.mkdirs()
        CacheMigrationUtils.purgeRouteCacheIfNeeded(app)
        assertTrue("a purge is done once", cache.exists())
    }
}

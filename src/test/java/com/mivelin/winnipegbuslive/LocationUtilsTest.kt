package com.mivelin.winnipegbuslive

import android.location.Location
import com.mivelin.winnipegbuslive.utils.LocationUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationUtilsTest {
    private val best = fix("gps", time = 1_000_000, accuracy = 100f)

    private fun fix(provider: String, time: Long, accuracy: Float) =
        Location(provider).apply { this.time = time; this.accuracy = accuracy }

    @Test
    fun aNewFixIsBetterWhenNewerOrMoreAccurateAndNotMuchWorse() {
        val cases = listOf(
            null to false,
            fix("gps", 1_000_000 + 120_001, 5000f) to true,   // over two minutes newer
            fix("gps", 1_000_000 - 120_001, 1f) to false,     // over two minutes older
            fix("gps", 1_000_000 - 60_000, 50f) to true,      // older but more accurate
            fix("gps", 1_000_000 + 1, 100f) to true,          // newer, as accurate
            fix("gps", 1_000_000 + 1, 250f) to true,          // newer, less accurate, same provider
            fix("network", 1_000_000 + 1, 250f) to false,     // newer, less accurate, other provider
            fix("gps", 1_000_000 + 1, 301f) to false,         // newer but over 200 m less accurate
            fix("gps", 1_000_000 - 1, 150f) to false)         // older and less accurate
        for ((candidate, better) in cases) {
            assertEquals("$candidate", better, LocationUtils.isBetterLocation(candidate, best))
        }
        assertEquals(true, LocationUtils.isBetterLocation(best, null))
    }
}

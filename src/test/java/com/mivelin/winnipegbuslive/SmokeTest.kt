package com.mivelin.winnipegbuslive

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import com.mivelin.winnipegbuslive.xml.StopData
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun everyActivityStarts() {
        val stop = StopData("Portage @ Main", "10064", "Eastbound", "49.8955", "-97.1384")
        val c = RuntimeEnvironment.getApplication()
        for (cls in listOf(StopsActivity::class.java, StopsSearchActivity::class.java, StarredStopsActivity::class.java,
                MapActivity::class.java, TripPlannerActivity::class.java)) {
            assertNotNull(Robolectric.buildActivity(cls).setup().get())
        }
        assertNotNull(Robolectric.buildActivity(StopScheduleActivity::class.java,
            Intent(c, StopScheduleActivity::class.java).putExtra("stop", stop)).setup().get())
    }
}

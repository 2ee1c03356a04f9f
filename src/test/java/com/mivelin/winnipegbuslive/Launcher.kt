package com.mivelin.winnipegbuslive

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the manifest's launcher activity under Robolectric, at the location given by the system
 * properties lat and lon, and prints what the screen shows. The default test run leaves it out; the
 * README's start command runs it against the stand-in API server.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = System.getProperty("lat", "49.8955").toDouble()
            longitude = System.getProperty("lon", "-97.1384").toDouble()
            accuracy = 20f
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)

        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(screen, Intent(launch)).setup().get()
        val list = activity.findViewById<ListView>(R.id.stopsListView)
        val failed = activity.findViewById<View>(R.id.relativeLayoutNoConnection_ref)
        waitUntil("the nearby stops") { list.adapter != null || failed.visibility == View.VISIBLE }
        val adapter = list.adapter
        val rows = (0 until (adapter?.count ?: 0)).map { adapter!!.getView(it, null, list) }
        // Each row fetches its route badges on its own; a stop that no route serves shows none.
        for (wait in 1..100) {
            if (rows.all { it.findViewById<ViewGroup>(R.id.routesGroup).childCount > 0 }) break
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(30)
        }

        println("== ${activity.supportActionBar?.title} (${fix.latitude}, ${fix.longitude})")
        println(activity.findViewById<TextView>(R.id.realTimeText).text)
        if (failed.visibility == View.VISIBLE) println(text(failed))
        rows.forEach { println("- " + text(it)) }
    }

    private fun text(view: View): String = when (view) {
        is TextView -> view.text.toString()
        is ViewGroup -> (0 until view.childCount).map { text(view.getChildAt(it)) }.filter { it.isNotBlank() }
            .joinToString(" | ")
        else -> ""
    }
}

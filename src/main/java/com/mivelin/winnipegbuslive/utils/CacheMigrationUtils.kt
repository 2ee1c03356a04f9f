/*
 * Deletes the on-disk routes cache once, gated by a stored preference flag and a seven-day window
 * starting at a fixed roll-out instant. Once the window check passes, the flag is set in finally
 * even when deletion throws, so every later call returns at the first check. Calls made before or
 * after the window leave the flag unset and repeat the check on the next call.
 */
package com.mivelin.winnipegbuslive.utils

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.mivelin.winnipegbuslive.tools.MyLog
import java.io.File
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object CacheMigrationUtils {

 private var clock: () -> Long = { System.currentTimeMillis() }

    /**
     * Delete the cached routes once, when called within a week after the 2025 network roll-out.
     */
    fun purgeRouteCacheIfNeeded(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getBoolean("routesPurge2025Done", false)) return

        val tz = TimeZone.getTimeZone("America/Winnipeg")
        val rollout = Calendar.getInstance(tz).apply {
            set(2025, Calendar.JUNE, 29, 3, 5, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

        val weekEnd = rollout + TimeUnit.DAYS.toMillis(7)
        val now = clock()
        // The range includes both ends, so a call at exactly the roll-out instant or exactly seven
        // days later still counts as inside the window.
        val inWindow = now in rollout..weekEnd

        if (!inWindow) return

        try {
            val cacheDir: File = CacheUtils.getCacheDir(context, "routes")
            if (cacheDir.exists()) {
                // The files are counted before deleting, because nothing remains to count
                // afterwards; directories are left out of the count.
                val deleted = cacheDir.walk().filter { it.isFile }.count()
                cacheDir.deleteRecursively()
                MyLog.i(
                    "CacheMigrationUtils",
                    "Route cache purged \u2014 deleted $deleted cached files for 2025 network roll-out."
                )
            }
        } catch (t: Throwable) {
            MyLog.e("CacheMigrationUtils", "Failed to purge route cache", t)
        } finally {
            // Always mark as done so it's not retried
            prefs.edit { putBoolean("routesPurge2025Done", true) }
        }
    }
}

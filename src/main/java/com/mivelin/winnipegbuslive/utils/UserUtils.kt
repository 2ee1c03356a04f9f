/*
 * Reads and writes the preference flags that classify a user: a firstRun flag in the default
 * preferences, plus the stored id and the PREF_SHOW_ADS key kept in the PREF_UNIQUE_ID file.
 */
package com.mivelin.winnipegbuslive.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils
import com.mivelin.winnipegbuslive.ads.UniqueID
import com.mivelin.winnipegbuslive.tools.MyLog

object UserUtils {
    fun isFirstRun(c: Context): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean("firstRun",true)
    }

    /**
     * PREF_SHOW_ADS is written before firstRun is cleared, so a new install always has that key
     * present and isLegacySuperstar returns false for it.
     */
    fun doFirstRunLogic(c: Context) {
        val uid = UniqueID.getUid(c)
        setShowAdsTrue(c)
        MyLog.i("UserUtils", "First run! New user: $uid")
        PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean("firstRun", false).apply()
    }

    private fun setShowAdsTrue(context: Context) {
        val sharedPrefs = context.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE)
        sharedPrefs.edit().putBoolean("PREF_SHOW_ADS", false).apply()
    }

    /**
     * A legacy user has a stored unique ID but no show-ads flag.
     */
    @SuppressLint("UseKtx")
    fun isLegacySuperstar(c: Context): Boolean {
        val sharedPrefs: SharedPreferences = c.getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        val uid: String? = if (sharedPrefs.contains("PREF_UNIQUE_ID")) sharedPrefs.getString("PREF_UNIQUE_ID", null) else null
        val showAdsExist: Boolean = sharedPrefs.contains("PREF_SHOW_ADS");

        // Only whether PREF_SHOW_ADS exists matters, not its value: a non-empty id with the key
        // absent counts as legacy, while a missing or empty id never does.
        val legacyUser: Boolean = !TextUtils.isEmpty(uid) && !showAdsExist;

        return legacyUser;
    }
}

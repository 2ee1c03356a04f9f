/*
 * Decides whether ads should be requested and records which case applied. The Test Lab check runs
 * before the legacy-user check, so a test device that is also a legacy user is tagged test_device.
 * Each branch goes through log, which writes an info line and sets the analytics user property
 * user_type.
 */
package com.mivelin.winnipegbuslive.utils

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivelin.winnipegbuslive.tools.MyLog

object AdUtils {
    private enum class UserType {
        LegacySuperstar,
        Normal,
        TestDevice
    }

    fun checkShouldRequestAds(c: Context): Boolean {

        if (DeviceUtils.isTestLabDevice(c)){
            log(c, UserType.TestDevice)
            return false
        } else if (UserUtils.isLegacySuperstar(c)) {
            log(c, UserType.LegacySuperstar)
            return false
        } else {
            log(c, UserType.Normal)
            return true
        }
    }

    /**
     * Each call to checkShouldRequestAds runs this exactly once, so user_type is overwritten with
     * the latest result every time ads are checked.
     */
    private fun log(context: Context, type: UserType) {
        when (type) {
            UserType.TestDevice -> {
                MyLog.i("AdUtils", "Test Device detected. Don't show ads.")
                FirebaseAnalytics.getInstance(context).setUserProperty("user_type", "test_device")
            }

            UserType.LegacySuperstar -> {
                MyLog.i("AdUtils", "Legacy Superstar detected. Don't show ads.")
                FirebaseAnalytics.getInstance(context).setUserProperty("user_type", "legacy_superstar")
            }

            UserType.Normal -> {
                MyLog.i("AdUtils", "Normal user detected. Show ads.")
                FirebaseAnalytics.getInstance(context).setUserProperty("user_type", "normal")
            }
        }
    }
}

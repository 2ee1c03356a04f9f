package com.mivelin.winnipegbuslive.utils;

import android.content.Context;
import android.provider.Settings;

public abstract class DeviceUtils {

    /**
     * Firebase Test Lab devices carry the system setting "firebase.test.lab" set to "true".
     */
    public static boolean isTestLabDevice(final Context context) {
        return "true".equals(Settings.System.getString(context.getContentResolver(), "firebase.test.lab"));
    }
}

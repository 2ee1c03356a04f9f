/*
 * Asks Google Play Services whether it is usable on this device and logs the answer as one
 * analytics event. The event carries the version constant from the linked client library, which is
 * not queried from the device, and a readable label for the connection result code. This method
 * only logs the result and does not return it, so nothing here changes behaviour when the services
 * are missing.
 */
package com.mivelin.winnipegbuslive.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Contains functions to determine Google Play Services availability
 */
public abstract class GooglePlayServicesUtils {

    /**
     * Checks if the Google Play Services is available, logging the result as an analytics event.
     * @param context Context to query the GooglePlayServices with
     */
    public static void checkGooglePlayServices (final Context context) {
        String version = String.valueOf(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        String result;

        int googleConnectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Maps each known ConnectionResult code to a fixed label so the analytics values group
        // cleanly across devices.
        switch (googleConnectionResult) {
            case ConnectionResult.SUCCESS:
                result = "Success";
                break;
            case ConnectionResult.SERVICE_MISSING:
                result = "Service Missing";
                break;
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                result = "Service Version Update Required";
                break;
            case ConnectionResult.SERVICE_DISABLED:
                result = "Service Disabled";
                break;
            case ConnectionResult.SERVICE_INVALID:
                result = "Service Invalid";
                break;
            case ConnectionResult.SIGN_IN_REQUIRED:
                result = "Sign in Required";
                break;
            case ConnectionResult.SIGN_IN_FAILED:
                result = "Sign in Failed";
                break;
            case ConnectionResult.SERVICE_UPDATING:
                result = "Service Updating";
                break;
            case ConnectionResult.NETWORK_ERROR:
                result = "Network Error";
                break;
            case ConnectionResult.TIMEOUT:
                result = "Timeout";
                break;
            case ConnectionResult.API_UNAVAILABLE:
                result = "API Unavailable";
                break;
            // Any other code keeps its raw number, so code 99 would be logged as "Unknown result:
            // 99".
            default:
                result = "Unknown result: " + googleConnectionResult;
        }

        // The event is sent as two name and value pairs, Version and Connection Result.
        AnalyticsUtils.INSTANCE.logCustomEvent(context, "Google Play Services",
                "Version", version, "Connection Result", result);
    }
}

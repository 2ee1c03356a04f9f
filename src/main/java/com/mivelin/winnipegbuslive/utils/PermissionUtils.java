/*
 * Checks for, requests and reads the outcome of the precise-location runtime permission.
 * requestLocationFinePermission shows the system dialog, and Android then delivers the answer to
 * the activity's onRequestPermissionsResult with the same request code. That callback can pass its
 * two arrays to isPermissionGranted.
 */
package com.mivelin.winnipegbuslive.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public abstract class PermissionUtils {

    /**
     * Check if permission is granted to use precise Locations
     */
    public static boolean hasAccessFineLocationPermission(final Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationFinePermission(final Activity activity, final int requestCode) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                requestCode);
    }

    /**
     * Checks whether the user granted the permission under test.
     */
    public static boolean isPermissionGranted(final @NonNull String[] permissions,
                                              final @NonNull int[] grantResults, final String permissionUnderTest) {
        // If request is cancelled, the result arrays are empty.
        for (int i = 0; i < permissions.length; i++) {
            // The arrays are parallel, so the grant result at index i belongs to permissions[i].
            // Only the first match decides; if the permission is absent or both arrays are empty,
            // the result is false.
            if (permissionUnderTest.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}

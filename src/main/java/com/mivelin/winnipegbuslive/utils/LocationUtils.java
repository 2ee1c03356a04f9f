package com.mivelin.winnipegbuslive.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.provider.Settings;

import com.mivelin.winnipegbuslive.StopsActivity;
import com.mivelin.winnipegbuslive.tools.MyLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class LocationUtils {

    /**
     * Save a Location's provider, longitude, latitude, time and accuracy to SharedPreferences
     */
    public static void saveLocation(final Activity activity, final Location location) {
        final SharedPreferences sharedPreferences = getSharedPreferences(activity);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("stored_provider", location.getProvider());
        editor.putString("stored_lon", String.valueOf(location.getLongitude()));
        editor.putString("stored_lat", String.valueOf(location.getLatitude()));
        editor.putLong("stored_time", location.getTime());
        editor.putFloat("stored_accuracy", location.getAccuracy());
        editor.apply();
    }

    /**
     * Returns null when nothing is saved or any key is absent. Absent keys read as -1 or null.
     */
    public static Location loadLocation(final Activity activity) {
        final SharedPreferences sharedPreferences = getSharedPreferences(activity);

        // No data
        if (!sharedPreferences.contains("stored_provider")) {
            return null;
        }

        final String provider = sharedPreferences.getString("stored_provider", null);
        final double lon = Double.parseDouble(sharedPreferences.getString("stored_lon", "-1"));
        final double lat = Double.parseDouble(sharedPreferences.getString("stored_lat", "-1"));
        final long time = sharedPreferences.getLong("stored_time", -1);
        final float accuracy = sharedPreferences.getFloat("stored_accuracy", -1f);

        // One or more values missing
        if (provider == null || lon == -1 || lat == -1 || time == -1 || accuracy == -1) {
            return null;
        }

        final Location location = new Location(provider);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /**
     * Removes exactly the keys saveLocation writes, so loadLocation returns null afterwards.
     */
    public static void clearLocation(final Activity activity) {
        final SharedPreferences sharedPreferences = getSharedPreferences(activity);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("stored_provider");
        editor.remove("stored_lon");
        editor.remove("stored_lat");
        editor.remove("stored_time");
        editor.remove("stored_accuracy");
        editor.apply();
    }

    private static SharedPreferences getSharedPreferences(final Activity activity) {
        return activity.getSharedPreferences("LOCATION_UTILS_SP", Context.MODE_PRIVATE);
    }

    public static int getLocationModeInt(final Context context) {
        try {
            // Returns -1 when the setting is absent. getLocationModeString labels that value as an
            // error.
            return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            return -1;
        }
    }

    /**
     * @return Location mode as a readable string
     */
    public static String getLocationModeString(final int modeInt) {
        switch (modeInt) {
            case Settings.Secure.LOCATION_MODE_OFF:
                return "Off";
            case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                return "Sensors only";
            case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                return "Battery saving";
            case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                return "High accuracy";
            case -1:
                return "Error (-1)";
            default:
                return "Unknown mode (" + modeInt + ")";
        }
    }

    /**
     * Get the Location that is most accurate, followed by the more recent.
     *
     * @param locations List of Locations to get most accurate location from
     * @return Location with most accuracy and time
     */
    public static Location getMostAccurateLatestLocation(final List<Location> locations) {
        // Only one location provided
        if (locations.size() == 1) {
            return locations.get(0);
        }

        // Sort locations by accuracy and time. First location will be the best possible option
        Collections.sort(locations, new Comparator<Location>() {
            @Override
            public int compare(final Location location1, final Location location2) {
                // Sort smallest to largest accuracy
                final int accuracyDelta = Float.compare(location1.getAccuracy(), location2.getAccuracy());
                if (accuracyDelta != 0) {
                    return accuracyDelta;
                }

                // Sort largest to smallest time
                return Long.compare(location2.getTime(), location1.getTime());
            }
        });

        // Return the most accurate latest location
        return locations.get(0);
    }

    /**
     * Returns true if the provided Location is better than the current best Location
     */
    public static boolean isBetterLocation(final Location newLocation, final Location currentBestLocation) {
        if (newLocation == null) {
            // No new location so old one is best
            MyLog.d(StopsActivity.TAG, "No new Location: The test location was null so it is not better.");
            return false;
        }

        if (currentBestLocation == null) {
            // No current best location, so default to this one.
            MyLog.d(StopsActivity.TAG, "New Location: No current best location, so default to this one." + newLocation.toString());
            return true;
        }

        // Duplicate location
        if (newLocation == currentBestLocation) {
            MyLog.d(StopsActivity.TAG, "New Location: Identical to last one." + newLocation.toString());
            return true;
        }

        // Check whether the new location fix is newer or older (threshold of two minutes)
        final long timeDelta = newLocation.getTime() - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > 120000L;
        final boolean isSignificantlyOlder = timeDelta < -120000L;
        final boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            // If it's been more than two minutes since the current location, use the new location
            // Because a user has likely moved
            MyLog.d(StopsActivity.TAG, "New Location: Significantly newer than last." + newLocation.toString());
            return true;
        }
        if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            MyLog.d(StopsActivity.TAG, "Skip New Location: Significantly older than last." + newLocation.toString());
            return false;
        }

        // Check whether the new location fix is more or less accurate
        final int accuracyDelta = (int) (newLocation.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        // More than 200 m less accurate.
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                currentBestLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            MyLog.d(StopsActivity.TAG, "New Location: More accurate than last." + newLocation.toString());
            return true;
        } else if (isNewer && !isLessAccurate) {
            MyLog.d(StopsActivity.TAG, "New Location: Newer but less accurate than last." + newLocation.toString());
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            MyLog.d(StopsActivity.TAG, "New Location: Newer, not that inaccurate and from same provider as last." + newLocation.toString());
            return true;
        }

        MyLog.d(StopsActivity.TAG, "Skip New Location: Less accurate, older, or not from same provider than last." + newLocation.toString());
        return false;
    }

    /**
     * Checks whether two providers are the same
     */
    private static boolean isSameProvider(final String provider1, final String provider2) {
        // Null-safe: two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Returns true if the ratio of the new location's accuracy to the current best's is at least three
     */
    public static boolean isAccuracyThriceBetter(final Location newLocation, final Location currentBestLocation) {
        // Avoids dividing by zero when the current fix reports zero accuracy.
        if (currentBestLocation.getAccuracy() == 0) {
            return false;
        }
        // The new fix's accuracy over the current one's: 30 m against 10 m gives 3, which returns
        // true.
        final float accuracyRatio = newLocation.getAccuracy() / currentBestLocation.getAccuracy();
        return accuracyRatio >= 3;
    }

}

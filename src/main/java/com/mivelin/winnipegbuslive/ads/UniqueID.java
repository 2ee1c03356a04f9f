package com.mivelin.winnipegbuslive.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public abstract class UniqueID {

    /**
     * The preferences file and the key share this name; UserUtils.isLegacySuperstar reads both.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Returns this install's id: a random UUID made on the first call and kept in preferences.
     */
    public static synchronized String getUid(final Context context) {
        final SharedPreferences sharedPrefs =
                context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String uid = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sharedPrefs.edit().putString(PREF_UNIQUE_ID, uid).apply();
        }
        return uid;
    }
}

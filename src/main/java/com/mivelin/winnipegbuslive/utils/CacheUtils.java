/*
 * Builds named cache directories and reports usage figures for an LruCache.
 */
package com.mivelin.winnipegbuslive.utils;

import android.content.Context;

import androidx.collection.LruCache;

import java.io.File;

public abstract class CacheUtils {

    public static File getCacheDir(final Context context, final String name) {
        // For the name "routes" this gives <app cache dir>/cache/routes.
        return new File(context.getCacheDir() + File.separator + "cache" + File.separator + name);
    }

    public static long getMemCacheUsedKilobytes(final LruCache<String, ?> lruCache) {
        return lruCache.size() / 1000;
    }

    public static int getMemCacheUsedPercentage(final LruCache<String, ?> lruCache) {
        // For example, size 250 and maxSize 1000 gives 250 * 100 / 1000 = 25.
        return Math.round((float) lruCache.size() * 100 / (float) lruCache.maxSize());
    }

}

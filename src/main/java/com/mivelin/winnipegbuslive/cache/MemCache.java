/*
 * Keeps route containers in memory keyed by URL in an LRU cache whose size is counted in estimated
 * units rather than real bytes. The Builder chooses the capacity, either 5 * 1024 by default or a
 * fraction of the VM's maximum heap in kilobytes, and build creates the cache. Each cached
 * container is charged 30 units per route. put skips URLs that are already cached. get logs each
 * hit together with the usage figures from CacheUtils.
 */
package com.mivelin.winnipegbuslive.cache;

import androidx.collection.LruCache;

import com.mivelin.winnipegbuslive.api.models.RoutesModel;
import com.mivelin.winnipegbuslive.tools.MyLog;
import com.mivelin.winnipegbuslive.utils.CacheUtils;

public class MemCache {
    /**
     * 5120 units, or about 170 routes at 30 units each (5120 / 30 = 170.67).
     */
    private static final int DEFAULT_CACHE_SIZE = 5 * 1024;
    // Estimated size of each route in a cached container
    private static final int RESULT_SIZE_GUESS = 10 * 3;

    private LruCache<String, RoutesModel.RoutesContainer> mMemoryCache;
    private final int cacheSize;

    /**
     * Private, so a MemCache can only be made through Builder.build().
     */
    private MemCache(int cacheSize) {
        this.cacheSize = cacheSize;
        setup();
    }

    @Override
    protected void finalize() throws Throwable {
        // close also runs here if the runtime finalizes the object.
        super.finalize();
        close();
    }

    private void setup() {
        MyLog.d("MemCache", "Memory cache created (size = " + cacheSize + ")");

        mMemoryCache = new LruCache<String, RoutesModel.RoutesContainer>(cacheSize) {
            @Override
            protected int sizeOf(String key, RoutesModel.RoutesContainer container) {
                // A container with 4 routes counts as 120 units; an empty container counts 0 and
                // never adds to the total.
                return container.getRoutes().size() * RESULT_SIZE_GUESS;
            }
        };
    }

    public void close() {
        // Empties the cache; it stays usable, and later puts fill it again.
        if(mMemoryCache != null) mMemoryCache.evictAll();
    }

    public RoutesModel.RoutesContainer get(String url) {
        RoutesModel.RoutesContainer container = mMemoryCache.get(url);
        if(container != null) {
            MyLog.i("MemCache", url + " retrieve from mem cache, kb used: " + CacheUtils.getMemCacheUsedKilobytes(mMemoryCache) + " [" + CacheUtils.getMemCacheUsedPercentage(mMemoryCache) + "%]");
        }
        return container;
    }

    public void put(String url, RoutesModel.RoutesContainer container) {
        // The lookup goes through get, so an existing entry is also marked most recently used and
        // logged as a hit. The cached container is kept and the new one is dropped.
        if(get(url) != null) {
            MyLog.w("MemCache", url + " exists. Skip adding to mem cache.");
            return;
        }

        mMemoryCache.put(url, container);
        MyLog.i("MemCache", url + " added to mem cache, kb used: " + CacheUtils.getMemCacheUsedKilobytes(mMemoryCache) + " [" + CacheUtils.getMemCacheUsedPercentage(mMemoryCache) + "%]");
    }

    public static class Builder {
        int cacheSize;

        public Builder() {
            cacheSize = DEFAULT_CACHE_SIZE;
        }

        /**
         * Accepts 0.01 to 0.8 inclusive. With a 256 MB heap (268435456 bytes) and 0.1, the size is
         * 0.1 * 268435456 / 1024 = 26214.4, which rounds to 26214. That figure is compared against
         * the sizeOf units.
         */
        public Builder cacheSizeAsPercentageOfAvailableMemory(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            // Calculate size in KB of the max available VM memory.
            // Stored in kilobytes as LruCache takes an int in its constructor.
            cacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024.0f);
            return this;
        }

        /**
         * Each call creates a new, separate cache using the size set so far.
         */
        public MemCache build() {
            return new MemCache(cacheSize);
        }
    }
}

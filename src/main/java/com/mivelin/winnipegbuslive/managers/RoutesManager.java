/*
 * Loads the routes that serve a transit stop, checking first an in-memory cache, then an HTTP disk
 * cache or the network, and hands the sorted list to a caller-supplied Formatter on the UI thread.
 * getRoutes clears the target view group, cancels any fetch still attached to it and attaches and
 * starts a new RoutesFetcher. The fetcher is an inner class, so it reads the manager's Retrofit
 * API and memory cache directly. It records which layer answered and how long the fetch took.
 */
package com.mivelin.winnipegbuslive.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.mivelin.winnipegbuslive.api.WinnipegTransit;
import com.mivelin.winnipegbuslive.api.WinnipegTransitApi;
import com.mivelin.winnipegbuslive.api.models.RoutesModel;
import com.mivelin.winnipegbuslive.cache.MemCache;
import com.mivelin.winnipegbuslive.providers.OkHttpProvider;
import com.mivelin.winnipegbuslive.tools.MyLog;
import com.mivelin.winnipegbuslive.utils.AsyncUtils;
import com.mivelin.winnipegbuslive.utils.CacheUtils;
import com.mivelin.winnipegbuslive.widgets.AsyncRoutesGroup;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class RoutesManager {

    private static final String TAG = "RoutesManager";

    public enum CacheSource {
        MEM_CACHE, DISK_CACHE, NETWORK
    }

    private final WinnipegTransit.RouteApi api;

    /**
     * Holds one RoutesContainer per stop id and is sized at 20 percent of available memory;
     * entries stay across calls to getRoutes for the life of this manager.
     */
    private final MemCache memCache = new MemCache.Builder().cacheSizeAsPercentageOfAvailableMemory(0.20f).build();

    public RoutesManager(final Context context) {
        // Derives from the shared client so the 30-second timeouts carry over, then adds the API
        // key, a network-level cache-control rewrite and logging, plus a 10 MiB disk cache under
        // the "routes" directory.
        final OkHttpClient okHttpClient = OkHttpProvider.builder()
                .addInterceptor(WinnipegTransitApi.ADD_API_KEY_INTERCEPTOR)
                .addNetworkInterceptor(WinnipegTransitApi.REWRITE_CACHE_CONTROL_ONE_WEEK_INTERCEPTOR)
                .addInterceptor(WinnipegTransitApi.LOGGING_INTERCEPTOR)
                .cache(getRoutesCache(context))
                .build();
        final Moshi moshi = new Moshi.Builder().build();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(WinnipegTransitApi.baseUrl())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build();
        this.api = retrofit.create(WinnipegTransit.RouteApi.class);
    }

    private Cache getRoutesCache(final Context context) {
        final File cacheDir = CacheUtils.getCacheDir(context, "routes");
        final int cacheSize = 10 * 1024 * 1024; // 10 MiB
        return new Cache(cacheDir, cacheSize);
    }

    /**
     * Cancelling the earlier task without interrupting it keeps a slow earlier response from
     * reaching the group after newer data was requested, because a cancelled AsyncTask runs
     * onCancelled instead of onPostExecute.
     */
    public void getRoutes(final String stopId, final AsyncRoutesGroup asyncRoutesGroup, final Formatter formatter) {
        asyncRoutesGroup.removeAllViews(); // clear the views since we're now fetching and populating with new data
        AsyncUtils.cancelTask(asyncRoutesGroup.getTask(), false);
        final RoutesFetcher routesFetcher = new RoutesFetcher(stopId, asyncRoutesGroup, formatter);
        asyncRoutesGroup.setTask(routesFetcher);
        routesFetcher.execute();
    }

    public class RoutesFetcher extends AsyncTask<Void, Void, List<RoutesModel.Route>> {

        private final WeakReference<AsyncRoutesGroup> viewWeakReference;
        private CacheSource cacheSource;
        /**
         * Holds a placeholder until doInBackground renames the worker thread, so a log written
         * from onCancelled before the task started still prints something readable.
         */
        private String threadName = "[not started]";
        private long runTime = 0;

        private String stopId;
        private Formatter formatter;

        private RoutesFetcher(final String stopId, final AsyncRoutesGroup asyncRoutesGroup, final Formatter formatter) {
            this.stopId = stopId;
            this.formatter = formatter;
            viewWeakReference = new WeakReference<>(asyncRoutesGroup);
        }

        @Override
        protected void onPreExecute() {
            // Holds the start timestamp until onPostExecute replaces it with the elapsed
            // milliseconds.
            runTime = System.currentTimeMillis();
        }

        @Override
        protected List<RoutesModel.Route> doInBackground(final Void... voids) {
            AsyncUtils.nameThread("RoutesFetcher", "Stop ID: " + stopId);
            threadName = Thread.currentThread().getName();
            if (isCancelled()) {
                return null;
            }

            // A memory hit returns at once and skips the sort below, so it is reported as
            // MEM_CACHE.
            RoutesModel.RoutesContainer routesContainer = memCache.get(stopId);
            cacheSource = CacheSource.MEM_CACHE;
            if (routesContainer != null) {
                return routesContainer.getRoutes();
            }

            try {
                // The request's time parameter is local Winnipeg time with no zone suffix,
                // formatted fresh for each fetch.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CANADA);
                dateFormat.setTimeZone(TimeZone.getTimeZone("America/Winnipeg"));
                final String currentTime = dateFormat.format(new Date());
                final Response<RoutesModel.RoutesContainer> response = getFromNetwork(stopId, currentTime);
                routesContainer = response.body();
                // A null body or an IOException returns null, and onPostExecute still passes that
                // null list to the Formatter.
                if (routesContainer == null) {
                    return null;
                }

                if (response.raw().cacheResponse() != null) {
                    cacheSource = CacheSource.DISK_CACHE;
                }
                // A conditional request can have both a cache and a network response; because this
                // check runs second, that case is reported as NETWORK.
                if (response.raw().networkResponse() != null) {
                    cacheSource = CacheSource.NETWORK;
                }

                memCache.put(stopId, routesContainer);
            } catch (IOException e) {
                return null;
            }

            Collections.sort(routesContainer.getRoutes(), new RoutesModel.RouteComparator());

            if (isCancelled()) {
                return null;
            }

            return routesContainer.getRoutes();
        }

        private Response<RoutesModel.RoutesContainer> getFromNetwork(final String stopId, final String currentTime) throws IOException {
            return api.routes(stopId, "short", currentTime).execute();
        }

        @Override
        protected void onCancelled() {
            MyLog.d(TAG, threadName + " was cancelled.");
        }

        @Override
        protected void onPostExecute(final List<RoutesModel.Route> routes) {
            formatter.show(routes, viewWeakReference.get(), cacheSource);
            runTime = System.currentTimeMillis() - runTime;
            MyLog.d(TAG, threadName + " read from " + cacheSource.name() + " " + runTime + "ms");
        }
    }

    /**
     * Formatter to process the results from the RoutesFetcher, then optionally show them within an AsyncRoutesGroup.
     */
    public interface Formatter {
        /**
         * Called on the UI thread; routes is null when the fetch failed, and asyncRoutesGroup is
         * null if the group was garbage-collected while only the weak reference held it.
         */
        void show(final List<RoutesModel.Route> routes, final AsyncRoutesGroup asyncRoutesGroup, final CacheSource cacheSource);
    }

}

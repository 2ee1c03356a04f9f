/*
 * Wraps Firebase Analytics event logging behind fixed event names and parameter keys. Every public
 * method builds a Bundle, or passes null for events without parameters, and hands it to logEvent,
 * which sends it to Firebase and mirrors it to the verbose log. All ad lifecycle calls share the
 * single event name ad_event and are told apart by their ad_event parameter. The search methods
 * reuse Firebase's predefined search event names.
 */
package com.mivelin.winnipegbuslive.utils

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.mivelin.winnipegbuslive.tools.MyLog

object AnalyticsUtils {
    /**
     * This is the only method that calls FirebaseAnalytics, so any change to how events are sent
     * belongs here; the log line prints the event name and the bundle, or null when there is no
     * bundle.
     */
    private fun logEvent(context: Context, eventName: String, bundle: Bundle?) {
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
        MyLog.v("FBAnalytics-log", "$eventName - $bundle")
    }

    /**
     * The logCustomEvent overloads differ only in the Bundle put method, which is chosen by the
     * value's Kotlin type; a call with 5 reaches the Int overload, while a call with 5L reaches
     * the Long overload and is stored as a long.
     */
    fun logCustomEvent(c: Context, eventName: String, key: String, value: String) {
        val bundle = Bundle()
        bundle.putString(key, value)
        logEvent(c, eventName, bundle)
    }
    fun logCustomEvent(c: Context, eventName: String, key: String, value: Int) {
        val bundle = Bundle()
        bundle.putInt(key, value)
        logEvent(c, eventName, bundle)
    }
    fun logCustomEvent(c: Context, eventName: String, key: String, value: Long) {
        val bundle = Bundle()
        bundle.putLong(key, value)
        logEvent(c, eventName, bundle)
    }
    fun logCustomEvent(c: Context, eventName: String, key: String, value: Double) {
        val bundle = Bundle()
        bundle.putDouble(key, value)
        logEvent(c, eventName, bundle)
    }
    /**
     * Both pairs go into one Bundle, so if key1 equals key2, the second putString replaces the
     * first and only value2 is sent.
     */
    fun logCustomEvent(c: Context, eventName: String, key1: String, value1: String, key2: String, value2: String) {
        val bundle = Bundle()
        bundle.putString(key1, value1)
        bundle.putString(key2, value2)
        logEvent(c, eventName, bundle)
    }

    fun logNumberSavedStops(c: Context, count: Int) {
        val bundle = Bundle()
        bundle.putInt("count", count)
        logEvent(c, "number_of_saved_stops", bundle)
    }

    fun logEventRequestAd(c: Context, bannerId: String) {
        val bundle = Bundle()
        bundle.putString("ad_id", bannerId)
        logEvent(c, "request_ad", bundle)
    }

    /**
     * first_load_time is added only when a value is given, so a null leaves the key out rather
     * than sending zero.
     */
    fun logEventAdLoaded(c: Context, bannerId: String, firstLoadTime: Int?) {
        val bundle = Bundle()
        bundle.putString("ad_event", "loaded")
        if (firstLoadTime != null) {
            bundle.putInt("first_load_time", firstLoadTime)
        }
        bundle.putString("ad_id", bannerId)
        logEvent(c, "ad_event", bundle)
    }

    fun logEventAdError(c: Context, bannerId: String, reason: String) {
        val bundle = Bundle()
        bundle.putString("ad_event", "error")
        bundle.putString("error_reason", reason)
        bundle.putString("ad_id", bannerId)
        logEvent(c, "ad_event", bundle)
    }

    fun logEventAdClicked(c: Context, bannerId: String) {
        val bundle = Bundle()
        bundle.putString("ad_event", "clicked")
        bundle.putString("ad_id", bannerId)
        logEvent(c, "ad_event", bundle)
    }

    fun logEventAdImpression(c: Context, bannerId: String) {
        val bundle = Bundle()
        bundle.putString("ad_event", "impression")
        bundle.putString("ad_id", bannerId)
        logEvent(c, "ad_event", bundle)
    }

    /**
     * Both search events store the query under the same search_term key.
     */
    fun logEventSearch(c: Context, query: String) {
        val bundle = Bundle()
        bundle.putString("search_term", query)
        logEvent(c, FirebaseAnalytics.Event.SEARCH, bundle)
    }

    fun logEventSearchResults(c: Context, query: String, numResults: Int) {
        val bundle = Bundle()
        bundle.putString("search_term", query)
        bundle.putInt("num_results", numResults)
        logEvent(c, FirebaseAnalytics.Event.VIEW_SEARCH_RESULTS, bundle)
    }

    /**
     * A null bundle sends the event with no parameters, which is why logEvent takes a nullable
     * Bundle.
     */
    fun logEventRemovedAllSavedStops(c: Context) {
        logEvent(c, "removed_all_saved_stops", null)
    }

    fun logEventScheduleRefresh(c: Context) {
        logEvent(c, "refresh", null)
    }

    /**
     * The stop number and stop name go under Firebase's standard item id and item name parameters,
     * the same keys the removed event uses.
     */
    fun logEventFavouriteStopAdded(c: Context, stopNumber: String, stopName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, stopNumber)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stopName)
        logEvent(c, "favourite_stop_added", bundle)
    }

    fun logEventFavouriteStopRemoved(c: Context, stopNumber: String, stopName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, stopNumber)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, stopName)
        logEvent(c, "favourite_stop_removed", bundle)
    }
}

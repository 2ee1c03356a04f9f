/*
 * Runs the app's startup work on RxJava's io scheduler, so onCreate returns without blocking on
 * it. init runs its steps in a fixed order: first-run tasks, route cache purge, loading the unique
 * id, and then setting up Firebase, analytics, crash reporting and AdMob. The unique id must be
 * loaded before analytics and crash reporting, because both tag the user with it.
 */
package com.mivelin.winnipegbuslive

import android.app.Application

import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivelin.winnipegbuslive.ads.UniqueID
import com.mivelin.winnipegbuslive.tools.MyLog
import com.mivelin.winnipegbuslive.utils.CacheMigrationUtils
import com.mivelin.winnipegbuslive.utils.UserUtils

import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class App : Application() {
    private lateinit var uid: String
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate() {
        super.onCreate()
        Completable.fromAction { init() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun init() {
        doFirstRunTasksIfNeeded()
        CacheMigrationUtils.purgeRouteCacheIfNeeded(this)
        // Must come before analytics() and crashlytics(). Both read this lateinit field, which
        // would throw if it were still unset.
        uid = UniqueID.getUid(this)
        MyLog.i("App", uid)
        // Initialises the Firebase app before the analytics and crash reporting instances are
        // fetched.
        firebase()
        analytics()
        crashlytics()
        admob()
    }

    private fun admob() {
        MobileAds.initialize(applicationContext)
        { MyLog.i("App", "Admob initialization completed.") }
    }

    private fun analytics() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        // 15 minutes
        firebaseAnalytics.setSessionTimeoutDuration(900000L)
        firebaseAnalytics.setUserId(uid)
    }

    private fun crashlytics() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setUserId(uid)
    }

    private fun firebase() {
        FirebaseApp.initializeApp(this)
    }

    private fun doFirstRunTasksIfNeeded() {
        // The first-run logic is done only when UserUtils reports a first run.
        if (UserUtils.isFirstRun(this)) {
            UserUtils.doFirstRunLogic(this)
        }

    }
}

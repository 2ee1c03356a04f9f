/*
 * Abstract base activity that shows a single adaptive banner ad, if ads are enabled, for whichever
 * screen extends it. Whether ads are enabled is decided once in onCreate. While ads are enabled,
 * each onStart builds a fresh banner, hands it to the subclass through loadAdView to place in its
 * layout, and then loads it. Resume, pause and destroy are passed on to the current banner. Its
 * listener reports loads, failures, clicks and impressions to analytics under the ad unit id, and
 * only the first load reports how long the request took.
 */
package com.mivelin.winnipegbuslive

import android.location.Location
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.mivelin.winnipegbuslive.tools.MyLog
import com.mivelin.winnipegbuslive.utils.AdUtils
import com.mivelin.winnipegbuslive.utils.AnalyticsUtils

abstract class AdActivity : AppCompatActivity() {
    private val tag = "AdActivity"

    private var admobAdView: AdView? = null
    private var location : Location? = null
    /**
     * Set again in onCreate, so this default only matters before onCreate runs. Every lifecycle
     * override checks it before touching the banner.
     */
    private var shouldRequestAds: Boolean = true

    protected fun setLocation(l: Location) {
        location = l
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shouldRequestAds = AdUtils.checkShouldRequestAds(this)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs every time the activity becomes visible, so a new banner is requested on
        // each start, not only at creation.
        if (shouldRequestAds) {
            MyLog.d(tag, "Requesting ad...")
            requestAd()
        } else {
            AnalyticsUtils.logEventRequestAd(this, "Do not request.")
        }
    }

    override fun onResume() {
        super.onResume()
        if (shouldRequestAds) {
            // Null-safe because the banner may not exist yet, or may already have been destroyed.
            admobAdView?.resume()
        }
    }

    override fun onPause() {
        super.onPause()
        if (shouldRequestAds) {
            admobAdView?.pause()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (shouldRequestAds) {
            // Setting the field to null afterwards stops a later lifecycle call from reaching a
            // destroyed view.
            admobAdView?.destroy()
            admobAdView = null
        }
    }

    private fun requestAd() {
        val adUnitId = getString(R.string.admob_banner_ad_unit_id_1)

        requestAdMobView(adUnitId)
    }

    /**
     * Computes an anchored adaptive size from the full screen width in dp. For example, 1080 px at
     * density 2.75 gives 392.7, which is truncated to 392. The SDK then picks the banner height
     * for the current orientation.
     */
    private fun getAdmobAdaptiveAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Subclasses must add the view to their layout. It is called before loadAd, so the banner is
     * already placed when the request starts.
     */
    abstract fun loadAdView(adView: View)

    private fun requestAdMobView(
        bannerId: String) {

        AnalyticsUtils.logEventRequestAd(this, bannerId)

        // Destroys the banner from an earlier onStart so that repeated starts never leave more
        // than one live AdView.
        admobAdView?.let {
            it.destroy()
            admobAdView = null
        }

        val adView = AdView(this)
        adView.setAdSize(getAdmobAdaptiveAdSize())
        adView.adUnitId = bannerId
        adView.adListener = object : AdListener() {
            // Taken when the listener is built, just before loadAd. The first onAdLoaded can
            // therefore report request latency in milliseconds.
            private val loadTime = System.currentTimeMillis()

            private var firstLoad: Boolean = true

            override fun onAdLoaded() {
                super.onAdLoaded()
                // Later loads from the same view report null, so only the first one records a
                // timing.
                val adRequestTime: Int? = if (firstLoad) {
                    firstLoad = false
                    (System.currentTimeMillis() - loadTime).toInt()
                } else {
                    null
                }
                AnalyticsUtils.logEventAdLoaded(this@AdActivity, bannerId, adRequestTime)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                super.onAdFailedToLoad(adError)
                // Turns known error codes into readable labels. Any other code keeps its number in
                // the text.
                val errorDetails = when (adError.code) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> "AdMob: Internal Error"
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> "AdMob: Invalid Request"
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> "AdMob: Network Error"
                    AdRequest.ERROR_CODE_NO_FILL -> "AdMob: No Fill"
                    AdRequest.ERROR_CODE_MEDIATION_NO_FILL -> "AdMob: No Mediation fill"
                    AdRequest.ERROR_CODE_APP_ID_MISSING -> "AdMob: App ID missing"
                    else -> "AdMob: Unknown (${adError.code})"
                }
                AnalyticsUtils.logEventAdError(this@AdActivity, bannerId, errorDetails)
            }

            override fun onAdClicked() {
                super.onAdClicked()
                AnalyticsUtils.logEventAdClicked(this@AdActivity, bannerId)
            }

            override fun onAdImpression() {
                super.onAdImpression()
                AnalyticsUtils.logEventAdImpression(this@AdActivity, bannerId)
            }
        }

        loadAdView(adView)

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)

        // Stored last so that resume, pause and destroy, and the next request, act on this banner.
        admobAdView = adView
    }
}

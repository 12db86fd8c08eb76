// Stand-in for Google Mobile Ads' native ad types (an ad service; its SDK is not served here).
// setNativeAd makes the registered asset views report clicks to the ad's AdListener and records
// an impression, which fires the paid listener; destroy ends both.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.VideoOptions

class NativeAd(val headline: String?, val body: String?, val callToAction: String?, val icon: Image?) {
    class Image(val drawable: Drawable)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }

    internal var adListener: AdListener? = null
    private var paidListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    fun destroy() {
        adListener = null
        paidListener = null
    }

    internal fun recordImpression() {
        adListener?.onAdImpression()
        paidListener?.onPaidEvent(AdValue(valueMicros = 2_500, currencyCode = "USD", precisionType = 1))
    }

    internal fun recordClick() {
        adListener?.onAdClicked()
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun setVideoOptions(videoOptions: VideoOptions) = this
        fun build() = NativeAdOptions()
    }
}

class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null

    fun setNativeAd(ad: NativeAd) {
        listOfNotNull(mediaView, headlineView, bodyView, callToActionView, iconView)
            .forEach { it.setOnClickListener { ad.recordClick() } }
        // In this class an impression, together with a fixed paid value of 2,500 micros USD, is
        // recorded as soon as the ad is set; the Google Mobile Ads SDK records impressions only
        // after the ad view has been shown and reports the ad's actual value.
        ad.recordImpression()
    }
}

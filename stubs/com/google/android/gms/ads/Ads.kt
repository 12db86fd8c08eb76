// Stand-in for Google Mobile Ads (an ad service; its SDK is not served here): only the members that
// the library calls. Loads answer later on the main looper, as the SDK does: a blank unit id fails,
// any other hands a test native ad to forNativeAd and then reports onAdLoaded.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

object MobileAds {
    @Volatile var muted = false
        private set

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        listener.onInitializationComplete(InitializationStatus())
    }

    @JvmStatic
    fun setAppMuted(muted: Boolean) {
        this.muted = muted
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

class LoadAdError(val code: Int, val message: String)

class AdValue(val valueMicros: Long, val currencyCode: String, val precisionType: Int)

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }

    companion object {
        const val ERROR_CODE_INVALID_REQUEST = 1
    }
}

// The test ads have no video, so the options hold nothing.
class VideoOptions private constructor() {
    class Builder {
        fun setStartMuted(startMuted: Boolean) = this
        fun build() = VideoOptions()
    }
}

class AdLoader private constructor(private val builder: Builder) {

    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            val listener = builder.adListener
            if (builder.adUnitId.isBlank()) {
                listener.onAdFailedToLoad(
                    LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: the ad unit id is blank")
                )
            } else {
                val ad = NativeAd(
                    headline = "Test ad for ${builder.adUnitId}",
                    body = "A native test ad from the stand-in.",
                    callToAction = "Install",
                    icon = NativeAd.Image(ColorDrawable(Color.rgb(0x19, 0x76, 0xD2)))
                )
                ad.adListener = listener
                builder.nativeAdListener?.onNativeAdLoaded(ad)
                listener.onAdLoaded()
            }
        }
    }

    class Builder(context: Context, internal val adUnitId: String) {
        internal var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener = object : AdListener() {}

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(this)
    }
}

/*
 * Keeps at most one AdMob native ad for each of two slots, collapsible and fullscreen, in a
 * process-wide singleton. Each slot has its own unit ID, set by configure and read by the loads.
 * loadInternal builds an AdLoader whose callbacks store the new ad, update the slot's success flag
 * and send load, failure, click and paid events through NativeUnityBridge. isSlotReadyToShown
 * needs both a stored ad and a success flag that no later load has reset. clear destroys the
 * stored ad and drops the loader reference.
 */
package com.beltenex.nativeadmob

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

object NativeAdSlots {

    /**
     * Each method uses the slot to pick its own ad, unit ID, loader and success flag, so the two
     * slots never share state.
     */
    enum class Slot { COLLAPSIBLE, FULLSCREEN }

    /**
     * The current ad for each slot is set in the forNativeAd callback. It is destroyed before it
     * is replaced and when it is cleared.
     */
    @Volatile private var collapsibleAd: NativeAd? = null
    @Volatile private var fullscreenAd: NativeAd? = null
    @Volatile private var collapsibleUnitId = ""
    @Volatile private var fullscreenUnitId = ""

    /**
     * Loader references are set when each load is built and set to null by clear. Nothing else
     * reads them.
     */
    @Volatile private var collapsibleLoader: AdLoader? = null
    @Volatile private var fullscreenLoader: AdLoader? = null

    private var isLastLoadSuccessFullscreen = false
    private var isLastLoadSuccessCollapse = false

    /**
     * Each load reads the unit ID only once, when it starts. A load already running keeps the old
     * ID in its payloads even after this call.
     */
    fun configure(collapsible: String, fullscreen: String) {
        collapsibleUnitId = collapsible
        fullscreenUnitId = fullscreen
    }

    fun get(slot: Slot): NativeAd? = when (slot) {
        Slot.COLLAPSIBLE -> collapsibleAd
        Slot.FULLSCREEN  -> fullscreenAd
    }

    fun clear() {
        clear(Slot.COLLAPSIBLE)
        clear(Slot.FULLSCREEN)
    }

    /**
     * The ad is destroyed before its reference is dropped. Resetting the flag makes
     * isSlotReadyToShown return false until a later load succeeds.
     */
    fun clear(slot: Slot) {
        when (slot) {
            Slot.COLLAPSIBLE -> {
                collapsibleAd?.destroy()
                collapsibleAd = null
                collapsibleLoader = null
                isLastLoadSuccessCollapse = false
            }
            Slot.FULLSCREEN -> {
                fullscreenAd?.destroy()
                fullscreenAd = null
                fullscreenLoader = null
                isLastLoadSuccessFullscreen = false
            }
        }
    }

    /**
     * For example, while a new load is running, the older ad is still stored but this returns
     * false until that load's onAdLoaded runs.
     */
    fun isSlotReadyToShown(slot: Slot): Boolean {
        return when (slot) {
            Slot.COLLAPSIBLE -> collapsibleAd != null && isLastLoadSuccessCollapse
            Slot.FULLSCREEN -> fullscreenAd != null && isLastLoadSuccessFullscreen
        }
    }

    fun loadCollapsible(context: Context) = loadInternal(context, Slot.COLLAPSIBLE)

    fun loadFullscreen(context: Context) = loadInternal(context, Slot.FULLSCREEN)

    /**
     * The flag is reset before the request is built, so an earlier success can't make a newly
     * started load look ready.
     */
    private fun loadInternal(context: Context, slot: Slot) {
        val unitId = when (slot) {
            Slot.COLLAPSIBLE -> {
                // Only the collapsible slot sets this external loading flag. Both onAdLoaded and
                // onAdFailedToLoad clear it.
                NativeManager.isNativeCollapsableLoading = true
                isLastLoadSuccessCollapse = false
                collapsibleUnitId
            }
            Slot.FULLSCREEN -> {
                isLastLoadSuccessFullscreen = false
                fullscreenUnitId
            }
        }

        // The loader holds the application context, not the context passed in by the caller.
        val appContext = context.applicationContext

        val nativeAdListener = object : AdListener() {
            override fun onAdLoaded() {
                when (slot) {
                    Slot.COLLAPSIBLE -> {
                        NativeManager.isNativeCollapsableLoading = false
                        isLastLoadSuccessCollapse = true
                    }
                    Slot.FULLSCREEN -> {
                        isLastLoadSuccessFullscreen = true
                    }
                }
                // The payload carries the slot name, such as "COLLAPSIBLE", and the unit ID
                // captured when this load started.
                NativeUnityBridge.sendAdsMessage(
                    NativeUnityBridge.buildPayload(event = "LOAD_SUCCESS", type = slot.name, adUnitId = unitId)
                )
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                when (slot) {
                    Slot.COLLAPSIBLE -> NativeManager.isNativeCollapsableLoading = false
                    // The fullscreen slot has no loading flag to clear. A failure also leaves any
                    // earlier ad stored, with its flag already false.
                    Slot.FULLSCREEN -> {}
                }
                NativeUnityBridge.sendAdsMessage(
                    NativeUnityBridge.buildPayload(
                        event = "LOAD_FAILED",
                        type = slot.name,
                        adUnitId = unitId,
                        extras = mapOf(
                            "code" to loadAdError.code,
                            "message" to loadAdError.message
                        )
                    )
                )
            }

            // Impressions are not forwarded to the bridge.
            override fun onAdImpression() { }

            override fun onAdClicked() {
                NativeUnityBridge.sendAdsMessage(
                    NativeUnityBridge.buildPayload(event = "CLICKED", type = slot.name, adUnitId = unitId)
                )
                // A click enables the slot's close button. For the fullscreen slot, this happens
                // only while NativeFullActivity.instance exists.
                when (slot) {
                    Slot.COLLAPSIBLE -> NativeManager.enableButtonCloseCollapse(true)
                    Slot.FULLSCREEN -> {
                        if (NativeFullActivity.instance != null)
                            NativeFullActivity.instance?.enableButtonClose(true)
                    }
                }
            }
        }

        val builder = AdLoader.Builder(appContext, unitId)
            .forNativeAd { ad: NativeAd ->
                ad.setOnPaidEventListener { adValue ->
                    val valueMicros = adValue.valueMicros
                    NativeUnityBridge.sendAdsMessage(
                        NativeUnityBridge.buildPayload(
                            event = "PAID",
                            type = slot.name,
                            adUnitId = unitId,
                            extras = mapOf(
                                "value_micros" to valueMicros,
                                "value" to valueMicros / 1_000_000.0,
                                "currency" to adValue.currencyCode,
                                "precision" to adValue.precisionType,
                                "adsource" to "AdMob",
                                "ad_format" to "native"
                            )
                        )
                    )
                }

                // The previous ad in the slot is destroyed before the new one takes its place.
                // Each slot therefore keeps only one live ad.
                when (slot) {
                    Slot.COLLAPSIBLE -> {
                        collapsibleAd?.destroy()
                        collapsibleAd = ad
                    }
                    Slot.FULLSCREEN -> {
                        fullscreenAd?.destroy()
                        fullscreenAd = ad
                    }
                }
            }
            .withAdListener(nativeAdListener)
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(
                        VideoOptions.Builder()
                            .setStartMuted(true)
                            .build()
                    ).build()
            )

        // The loader is built after the listener and options are attached, because the callbacks
        // above capture slot and unitId for this request.
        val adLoader = builder.build()

        // Keep a reference to the loader for this slot
        when (slot) {
            Slot.COLLAPSIBLE -> collapsibleLoader = adLoader
            Slot.FULLSCREEN -> fullscreenLoader = adLoader
        }

        // A plain request with no extras is sent. Results come back only through the callbacks
        // above.
        adLoader.loadAd(AdRequest.Builder().build())
    }


    /**
     * Returns the configured unit ID for the slot, whether or not an ad has loaded.
     */
    fun getAdId(slot: Slot): String {
        return when (slot) {
            Slot.COLLAPSIBLE -> collapsibleUnitId
            Slot.FULLSCREEN -> fullscreenUnitId
        }
    }

}

/*
 * Exposes Google Mobile Ads native ads to a game-engine bridge as one singleton. Ad unit keys are
 * stored here and passed to NativeAdSlots, which holds the loaded ads, and lifecycle events go
 * back as payloads through NativeUnityBridge. The collapsible ad is drawn in place: a
 * bottom-anchored FrameLayout is added once to the activity's content view, and an insets listener
 * keeps it above the system bars. Each show empties that container and fills it with a newly
 * inflated layout. The fullscreen ad is shown by starting NativeFullActivity, and view changes are
 * posted to the main thread through doInMainThread.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NativeManager {
    @JvmStatic
    var keyNativeFull: String = ""
    @JvmStatic
    var keyNativeCollapsable: String = ""
    /**
     * Hex colour for the collapsible ad's call-to-action background, parsed with Color.parseColor
     * on every show, so it must be in a form that call accepts, such as "#RRGGBB".
     */
    var colorCTAButton: String = "#669900"


    var isNativeCollapsableLoading = false

    @JvmStatic
    private var isShowingNativeCollapsable = false
    @JvmStatic
    private var nativeAdContainerViewCollapse: FrameLayout? = null
    var buttonCloseCollapse: View? = null
    /**
     * Last requested close-button states; the collapsible value is applied again after each show,
     * because every show inflates a new close button.
     */
    var currentEnableButtonCloseFullScreen: Boolean = true
    var currentEnableButtonCloseCollapse: Boolean = true
    const val NATIVE_TAG = "AdMobUnityBridge"
    @JvmStatic
    fun setCTAButtonColor(colorHex:String){
        colorCTAButton =colorHex
    }

    @JvmStatic
    private fun isLoadingNativeCollapsable(): Boolean { return isNativeCollapsableLoading }


    @JvmStatic
    fun setKey(keyFullScreen: String, keyCollapsible: String) {
        keyNativeCollapsable = keyCollapsible
        keyNativeFull = keyFullScreen
        NativeAdSlots.configure(keyCollapsible, keyFullScreen)
    }
    @JvmStatic
    fun initMobileAds(activity: Activity) {
        // Initialization runs on a new thread, and its completion callback posts the INITIALIZED
        // payload to the main thread; setAppMuted runs on that same thread once initialize
        // returns.
        val initThread = Thread {
            MobileAds.initialize(activity) { initializationStatus: InitializationStatus ->
                val payload = NativeUnityBridge.buildPayload("INITIALIZED", "", "", emptyMap())
                doInMainThread { NativeUnityBridge.sendAdsMessage(payload) }
            }
            MobileAds.setAppMuted(true)
        }
        initThread.start()
    }

    @JvmStatic
    fun loadCollapsible(context: Context) {
        NativeAdSlots.loadCollapsible(context)
    }

    @JvmStatic
    fun loadFullscreen(context: Context) {
        NativeAdSlots.loadFullscreen(context)
    }

    @JvmStatic
    fun isShowingCollapsable(): Boolean { return isShowingNativeCollapsable }

    @JvmStatic
    fun isNativeAdCollapseReady(): Boolean {
        return NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.COLLAPSIBLE)
    }

    @JvmStatic
    fun isNativeAdFullReady(): Boolean {
        return NativeAdSlots.isSlotReadyToShown(NativeAdSlots.Slot.FULLSCREEN)
    }

    @JvmStatic
    fun showNativeCollapse(activity: Activity, bottomSpacingPx: Int) {
        // A negative spacing is clamped, so -20 becomes 0 and the ad sits right on the safe inset.
        val extraBottom = bottomSpacingPx.coerceAtLeast(0)
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.COLLAPSIBLE)
        // With no ad in the slot, DISPLAY_FAILED with reason not_ready is sent from the caller's
        // thread and no view is touched.
        if (ad == null) {
            val errorPayload = NativeUnityBridge.buildPayload(
                "DISPLAY_FAILED",
                type = "COLLAPSIBLE",
                adUnitId = keyNativeCollapsable,
                extras = mapOf("reason" to "not_ready")
            )
            NativeUnityBridge.sendAdsMessage(errorPayload)
            return
        }

        // The ad was read from the slot before this launch, so the coroutine populates that
        // instance even if the slot changes before it runs.
        CoroutineScope(Dispatchers.Main).launch {
            // Tạo hoặc tái sử dụng container holder
            if (nativeAdContainerViewCollapse == null) {
                val container = FrameLayout(activity)
                val params = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,      // full width
                    ViewGroup.LayoutParams.WRAP_CONTENT,      // height tùy nội dung QC
                    Gravity.BOTTOM                             // neo đáy
                )
                params.setMargins(0, 0, 0, 0)
                container.layoutParams = params
                container.isClickable = false
                container.isFocusable = false

                nativeAdContainerViewCollapse = container
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                content.addView(container)
                // Tính bottomMargin dựa trên inset hiện tại + spacing
                updateCollapseContainerBottom(activity, extraBottom)
                // Registering again on every show replaces the previous listener, so the latest
                // spacing is the one used when insets change.
                ViewCompat.setOnApplyWindowInsetsListener(content) { _: View, insets: WindowInsetsCompat ->
                    updateCollapseContainerBottom(activity, extraBottom)
                    insets
                }
            } else {
                val content = activity.findViewById<ViewGroup>(android.R.id.content)
                updateCollapseContainerBottom(activity, extraBottom)
                ViewCompat.setOnApplyWindowInsetsListener(content) { _: View, insets: WindowInsetsCompat ->
                    updateCollapseContainerBottom(activity, extraBottom)
                    insets
                }
            }
            // Làm sạch nội dung cũ
            nativeAdContainerViewCollapse?.removeAllViews()
            isShowingNativeCollapsable = true
            val nativeAdView = activity.layoutInflater.inflate(R.layout.native_collapse, nativeAdContainerViewCollapse, false)
            val nativeView = nativeAdView.findViewById<NativeAdView>(R.id.native_ad_view)
            val ctaButtonAds = nativeView.findViewById<View>(R.id.ad_call_to_action)
            // A flat ColorDrawable replaces whatever background the layout gave the button,
            // including any shape or rounded corners.
            ctaButtonAds.background = ColorDrawable(Color.parseColor(colorCTAButton))
            buttonCloseCollapse = nativeAdView.findViewById(R.id.btnClose)
            // Assets are bound before the view is attached, so the ad never shows an empty
            // template.
            populateUnifiedNativeAdView(ad, nativeView)
            nativeAdContainerViewCollapse?.addView(nativeAdView)
            // setOnClickListener makes the view clickable again, which is why the stored enable
            // state is applied after it and not before.
            buttonCloseCollapse?.setOnClickListener {
                hideNativeCollapse(true)
            }
            activeButtonCloseCollapse(currentEnableButtonCloseCollapse)
        }
    }

    @JvmStatic
    fun hideNativeCollapse(sendEvent: Boolean) {
        doInMainThread {
            // The slot is cleared first, even when no container exists yet.
            NativeAdSlots.clear(NativeAdSlots.Slot.COLLAPSIBLE)
            if (nativeAdContainerViewCollapse == null) {
                Log.d(NATIVE_TAG, "nativeAdContainerViewCollapse is null, nothing to hide")
            } else {
                // The container stays attached to the content view and is only emptied, keeping
                // its margin and insets listener for the next show.
                nativeAdContainerViewCollapse?.removeAllViews()
                Log.d(NATIVE_TAG, "nativeAdContainerViewCollapse removed all views")
            }
            buttonCloseCollapse = null
            isShowingNativeCollapsable = false
            // The close button passes true; a caller hiding the ad itself can pass false to skip
            // the HIDDEN_COLLAPSE event.
            if(sendEvent){
                val payload = NativeUnityBridge.buildPayload(
                    "HIDDEN_COLLAPSE",
                    type = "COLLAPSIBLE",
                    adUnitId = keyNativeCollapsable
                )
                NativeUnityBridge.sendAdsMessage(payload)
            }
        }
    }

    @JvmStatic
    fun enableButtonCloseCollapse(enable:Boolean){
        currentEnableButtonCloseCollapse = enable
        // The bridge may call from its own thread; the view is changed on the main thread.
        doInMainThread { activeButtonCloseCollapse(enable) }
    }
    /**
     * Only clickability and focus are toggled; the click listener stays attached, so enabling
     * again needs no new listener.
     */
    private fun activeButtonCloseCollapse(value:Boolean){
        buttonCloseCollapse?.isClickable = value
        buttonCloseCollapse?.isFocusable = value
    }
    @JvmStatic
    private fun updateCollapseContainerBottom(context: Activity, extraBottomPx:Int?) {
        val systemBottomInset = getBottomSafeInsetPx(context)
        val spacing = extraBottomPx?.coerceAtLeast(0) ?: 0
        val targetBottomMargin = systemBottomInset + spacing
        val currentLayoutParams = nativeAdContainerViewCollapse?.layoutParams as? FrameLayout.LayoutParams
        val layoutParams = currentLayoutParams ?: FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        )
        layoutParams.gravity = Gravity.BOTTOM
        layoutParams.bottomMargin = targetBottomMargin
        nativeAdContainerViewCollapse?.layoutParams = layoutParams
        nativeAdContainerViewCollapse?.requestLayout()
    }

    @JvmStatic
    private fun getBottomSafeInsetPx(activity: Activity): Int {
        val root = activity.findViewById<View>(android.R.id.content)
        val insets = ViewCompat.getRootWindowInsets(root)
        // The larger of the system-bar and cutout insets is used rather than their sum, so the ad
        // clears both without double spacing.
        val navBarBottom = insets?.getInsets(WindowInsetsCompat.Type.systemBars())?.bottom ?: 0
        val cutoutBottom = insets?.displayCutout?.safeInsetBottom ?: 0
        return maxOf(navBarBottom, cutoutBottom)
    }


    @JvmStatic
    fun showNativeFull(context: Context){
        // DISPLAYED is sent before the activity is started and without checking that the
        // fullscreen slot holds an ad.
        val payload = NativeUnityBridge.buildPayload(
            "DISPLAYED",
            type = "FULLSCREEN",
            adUnitId = keyNativeFull
        )
        NativeUnityBridge.sendAdsMessage(payload)

        // Zero animation resources start the activity with no transition, and
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        val options = ActivityOptions.makeCustomAnimation(context, 0, 0).toBundle()
        val intent = Intent(context, NativeFullActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent, options)
    }

    @JvmStatic
    fun enableButtonCloseFullscreen(enable: Boolean) {
        // A live activity is updated on the main thread, and the value is stored either way for
        // later use.
        if (NativeFullActivity.instance != null) {
            doInMainThread { NativeFullActivity.instance?.enableButtonClose(enable) }
        }
        currentEnableButtonCloseFullScreen = enable
    }

    @JvmStatic
    fun isButtonCloseFullScreenEnable(): Boolean { return NativeFullActivity.instance?.isButtonCloseEnable() ?: true }


    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        // This throws ClassCastException if ad_media is not a MediaView.
        adView.mediaView = adView.findViewById<MediaView>(R.id.ad_media)
        adView.headlineView = adView.findViewById<View>(R.id.ad_headline)
        adView.bodyView = adView.findViewById<View>(R.id.ad_body)
        // The SDK is given btnOverlay as the call-to-action view, so clicks there count as ad
        // clicks; the visible ad_call_to_action button only shows the text.
        adView.callToActionView = adView.findViewById<View>(R.id.btnOverlay)
        adView.iconView = adView.findViewById<View>(R.id.ad_app_icon)
        val button = adView.findViewById<Button>(R.id.ad_call_to_action)
        button.text = nativeAd.callToAction ?: ""
        // A null or empty call to action falls back to the label "Open".
        if(button.text.isNullOrEmpty())
        {
            button.text = "Open"
        }

        val headlineView = adView.headlineView as? TextView
        headlineView?.apply {
            text = nativeAd.headline ?: ""
            // Missing text assets use INVISIBLE so they keep their layout space, while a missing
            // icon below uses GONE and collapses its space.
            visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
        }

        // Cập nhật các thành phần khác nếu hiển thị
        val bodyView = adView.bodyView as? TextView
        bodyView?.apply {
            text = nativeAd.body ?: ""
            visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
        }
        val callToActionView = adView.callToActionView as? TextView
        callToActionView?.apply {
            text = nativeAd.callToAction ?: ""
            visibility = if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE
        }

        val iconImage: NativeAd.Image? = nativeAd.icon
        val iconView = adView.iconView as? ImageView
        if (iconImage == null) {
            iconView?.visibility = View.GONE
        } else {
            iconView?.apply {
                setImageDrawable(iconImage.drawable)
                visibility = View.VISIBLE
            }
        }

        // setNativeAd comes last, after every asset view has been registered on the NativeAdView.
        adView.setNativeAd(nativeAd)
    }

    fun destroyNativeAdFullscreen() {
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)
        if (ad != null) {
            try {
                // Only the ad object is destroyed; any exception is logged and not rethrown.
                ad.destroy()
                Log.d(NATIVE_TAG, "NativeAd FULLSCREEN destroyed")
            } catch (e: Exception) {
                Log.d(NATIVE_TAG, "Error destroying NativeAd FULLSCREEN", e)
            }
        } else {
            Log.d(NATIVE_TAG, "No NativeAd FULLSCREEN to destroy")
        }
    }

    fun dpToPx(context: Context, dp: Int): Int {
        val scale = context.resources.displayMetrics.density
        // The result is truncated toward zero, so 16 dp at density 2.625 gives 42 px.
        return (dp * scale).toInt()
    }

    private fun doInMainThread(action: () -> Unit) {
        // Every call makes a new scope on Dispatchers.Main, which posts the action, so it runs
        // later even when called from the main thread.
        CoroutineScope(Dispatchers.Main).launch { action() }
    }
}

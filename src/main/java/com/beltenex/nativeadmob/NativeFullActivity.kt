/*
 * Shows the native ad held in the fullscreen slot as a full-screen activity. If the slot is empty,
 * it reports a display failure to the Unity bridge and closes at once. onCreate starts a
 * five-second countdown that hides the close button before renderAds runs, so renderAds finds the
 * button invisible and leaves it unclickable. When the countdown ends, the button appears but
 * becomes usable only if NativeManager's stored close flag is set, and enableButtonClose updates
 * that flag. The companion instance and isShowingAvailableAds expose the live screen and are
 * cleared on hide or destroy.
 */
package com.beltenex.nativeadmob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NativeFullActivity : AppCompatActivity() {

    companion object{
        /**
         * Points at the activity currently on screen. It is set first in onCreate and cleared by
         * hideAd, or by onDestroy only while it still points at that activity.
         */
        var instance: NativeFullActivity? = null
    }

    /**
     * True only after renderAds has placed an ad; hideAd and onDestroy reset it.
     */
    var isShowingAvailableAds = false

    /**
     * First accessed inside the countdown, which then sets clickable false after the listener's
     * implicit true. renderAds later replaces this hideAd listener on the same view.
     */
    private val btnClose: ImageView by lazy {
        findViewById<ImageView>(R.id.btnClose).apply {
            setOnClickListener { hideAd() }
        }
    }
    private val btnCloseSub: ImageView by lazy {
        findViewById<ImageView>(R.id.btnCloseSub)
    }
    private val tvCountdown: TextView by lazy {
        findViewById<TextView>(R.id.tvCountdown)
    }

    private val ctaButton: TextView by lazy {
        findViewById<TextView>(R.id.ad_call_to_action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        instance = this
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nativefull)

        // Content stays clear of the system bars: the listener pads the root view by the system
        // bar insets.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Back only closes the ad once the close button is usable
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isButtonCloseEnable()) {
                    hideAd()
                }
            }
        })

        // Must run before renderAds, because it hides the close button and renderAds checks that
        // visibility before applying the stored close state.
        startCountdownWithCoroutines()

        renderAds()
    }


    private fun renderAds(){
        val adToShow = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)
        // With no ad ready, the bridge gets a DISPLAY_FAILED payload with reason not_ready, and
        // the activity finishes without drawing anything.
        if (adToShow == null){
            NativeUnityBridge.sendAdsMessage(
                NativeUnityBridge.buildPayload(
                    "DISPLAY_FAILED",
                    "FULLSCREEN",
                    null,
                    mapOf("reason" to "not_ready")
                )
            )
            finish()
            return
        }
        this.isShowingAvailableAds = true
        val adContainer = findViewById<FrameLayout>(R.id.fl_adplaceholder)
        val adView = layoutInflater.inflate(
            R.layout.full_screen_native_ads,
            null
        ) as NativeAdView

        // The ad view is populated before it is attached, so lookups through the activity reach
        // only the activity layout.
        populateUnifiedNativeAdView(adToShow, adView)
        adContainer.removeAllViews()
        adContainer.addView(adView)

        val btnCTA = adView.findViewById<View>(R.id.ad_call_to_action)
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, which
        // would end this render.
        btnCTA.background = ColorDrawable(Color.parseColor(NativeManager.colorCTAButton))

        // Looks up the same view the lazy property holds. This listener replaces hideAd, so a tap
        // finishes directly and onDestroy resets instance and the showing flag.
        val btnClose = findViewById<ImageView>(R.id.btnClose)
        btnClose.setOnClickListener {
            // The shown ad leaves the slot if it is still there, so it is not shown again; destroy
            // is wrapped so finish still runs if it throws.
            try { if (NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN) === adToShow) NativeAdSlots.clear(NativeAdSlots.Slot.FULLSCREEN) else adToShow.destroy() } catch (_: Throwable) {}
            finish()
        }
        // setOnClickListener makes the button clickable; while the countdown runs it stays unusable,
        // and the countdown's end applies the stored state.
        if (btnClose.visibility == View.VISIBLE) this.enableButtonClose(NativeManager.currentEnableButtonCloseFullScreen) else btnClose.isClickable = false

    }

    fun populateUnifiedNativeAdView(nativeAd: NativeAd, adView: NativeAdView) {
        adView.mediaView = adView.findViewById(R.id.ad_media)

        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        // The activity's overlay, not a view inside the ad layout, is registered as the
        // call-to-action, so taps on it go to the ad; the inner button below only shows the text.
        adView.callToActionView = this.findViewById(R.id.btnOverlay)

        adView.findViewById<AppCompatButton>(R.id.ad_call_to_action).text = nativeAd.callToAction
        adView.iconView = adView.findViewById(R.id.ad_app_icon)

        (adView.headlineView as? TextView)?.apply {
            text = nativeAd.headline ?: ""
            visibility = if (nativeAd.headline == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.bodyView as? TextView)?.apply {
            text = nativeAd.body ?: ""
            visibility = if (nativeAd.body == null) View.INVISIBLE else View.VISIBLE
        }

        (adView.callToActionView as? TextView)?.apply {
            text = nativeAd.callToAction ?: ""
            visibility = if (nativeAd.callToAction == null) View.INVISIBLE else View.VISIBLE
        }

        val iconImage = nativeAd.icon
        (adView.iconView as? ImageView)?.apply {
            if (iconImage == null) {
                visibility = View.GONE
            } else {
                setImageDrawable(iconImage.drawable)
                visibility = View.VISIBLE
            }
        }

        // Called after every asset view is assigned, so the SDK binds the ad to those views.
        adView.setNativeAd(nativeAd)
    }


    private fun startCountdownWithCoroutines() {
        btnClose.visibility = View.INVISIBLE
        btnClose.isClickable = false

        btnCloseSub.visibility = View.INVISIBLE

        btnClose.isFocusable = false
        tvCountdown.visibility = View.VISIBLE
        tvCountdown.text = "5"
        CoroutineScope(Dispatchers.Main).launch {
            // Shows 5, 4, 3, 2, 1 for one second each, so the button appears after about five
            // seconds.
            for (i in 5 downTo 1) {
                tvCountdown.text = i.toString()
                delay(1000)
            }
            btnClose.visibility = View.VISIBLE
            btnCloseSub.visibility = View.VISIBLE
            // When the stored flag is false, the button is shown but stays unclickable, and back
            // does nothing, until enableButtonClose(true) is called.
            if (NativeManager.currentEnableButtonCloseFullScreen){
                btnClose.isClickable = true
                btnClose.isFocusable = true
            }
            tvCountdown.visibility = View.INVISIBLE


        }
    }

    fun hideAd() {
        // The work is posted to the main thread, so finish runs after the current callback
        // returns.
        CoroutineScope(Dispatchers.Main).launch {
            isShowingAvailableAds = false
            instance = null
            finish()
        }
    }

    /**
     * Applies the state to the button at once and stores it, so the countdown's end and a later
     * render use the same value.
     */
    fun enableButtonClose(enable: Boolean){
        this.btnClose.isClickable = enable
        this.btnClose.isFocusable = enable
        NativeManager.currentEnableButtonCloseFullScreen = enable
    }

    /**
     * Clickability doubles as the enabled state, and the back callback reads it.
     */
    fun isButtonCloseEnable() : Boolean {
        return this.btnClose.isClickable
    }

    override fun onDestroy() {
        super.onDestroy()
        CoroutineScope(Dispatchers.Main).launch {
            isShowingAvailableAds = false
            // Clears the reference only if no newer activity has replaced it.
            if (instance === this@NativeFullActivity) {
                instance = null
            }
        }
    }
}

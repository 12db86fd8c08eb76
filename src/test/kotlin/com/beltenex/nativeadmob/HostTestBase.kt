/*
 * Resets NativeManager's shared state, gives every test the unit ids full-unit and collapse-unit,
 * and builds a fresh plain activity before each test. The helpers then drive the main looper and
 * read back the JSON events that NativeManager sent. Loads and shows answer only when the looper
 * runs, so tests call idle after each step. Tests call loadBoth before showCollapse or openFull,
 * because showing with an empty slot fails with not_ready.
 */
package com.beltenex.nativeadmob

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.DisplayCutout
import android.view.InsetsSource
import android.view.InsetsState
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** A plain game activity calling NativeManager as Unity does; events are read from the Unity stand-in's log. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTestBase {
    lateinit var game: Activity

    @Before
    fun startGame() {
        // NativeManager and NativeAdSlots are objects, so their state outlives each test.
        NativeManager.hideNativeCollapse(false)
        // Drains the main looper so the hide has finished before the slots are cleared.
        idle()
        NativeAdSlots.clear()
        // The container field is private, so reflection nulls it; otherwise the next showCollapse
        // would reuse the container left by the previous test's activity.
        NativeManager::class.java.getDeclaredField("nativeAdContainerViewCollapse").apply { isAccessible = true }.set(null, null)
        NativeManager.isNativeCollapsableLoading = false
        NativeManager.currentEnableButtonCloseCollapse = true
        NativeManager.currentEnableButtonCloseFullScreen = true
        // Resets the CTA colour, which configureSetsUnitIdsAndCtaColourOfBothFormats changes to
        // blue.
        NativeManager.colorCTAButton = "#669900"
        NativeFullActivity.instance = null
        NativeManager.setKey("full-unit", "collapse-unit")
        game = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * Advances the main looper's clock by the given seconds and runs each task due by then; with 0
     * it runs only the tasks already due.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Each log line reads "NativeAdManager.OnNativeAdEvent: {json}", so the text after the first
     * ": " is the payload; the list keeps the order in which the events were sent.
     */
    fun events(name: String): List<JSONObject> = ShadowLog.getLogsForTag("Unity")
        .map { JSONObject(it.msg.substringAfter(": ")) }
        .filter { it.getString("event") == name }

    fun loadBoth() {
        NativeManager.loadCollapsible(game)
        NativeManager.loadFullscreen(game)
        idle()
    }

    /**
     * Takes the content view's last child as the strip's container, which holds only while nothing
     * is added to the content after it.
     */
    fun showCollapse(spacing: Int = 0): ViewGroup {
        NativeManager.showNativeCollapse(game, spacing)
        idle()
        val content = game.findViewById<ViewGroup>(android.R.id.content)
        return content.getChildAt(content.childCount - 1) as ViewGroup
    }

    fun openFull(): NativeFullActivity {
        NativeManager.showNativeFull(game)
        // Robolectric records the intent instead of launching it, so the fullscreen activity is
        // built and set up here from that intent.
        val started = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(NativeFullActivity::class.java, started).setup().get()
    }

    /** Whether the ad still reports to its listeners: a destroyed one sends no PAID when shown. */
    fun isLive(ad: NativeAd): Boolean {
        val before = events("PAID").size
        // A throwaway view is enough, because setting the ad records an impression at once.
        NativeAdView(game).setNativeAd(ad)
        return events("PAID").size > before
    }

    /** Gives the game's window a navigation bar and a display cutout at the bottom, in px. */
    fun setBottomInsets(navigationBar: Int, cutout: Int) {
        // Copies the current insets state, adds a navigation bar of the given height along the
        // display's bottom edge and a bottom cutout, then hands it back so the window dispatches
        // the new insets; navigationBar 48 gives the frame from bottom minus 48 to bottom.
        val controller = game.window.decorView.viewRootImpl.insetsController
        val state = InsetsState(controller.state, true)
        val frame = state.displayFrame
        val type = WindowInsets.Type.navigationBars()
        state.getOrCreateSource(InsetsSource.createId(null, 0, type), type)
            .setFrame(Rect(frame.left, frame.bottom - navigationBar, frame.right, frame.bottom))
        state.setDisplayCutout(DisplayCutout(android.graphics.Insets.of(0, 0, 0, cutout), null, null, null, Rect(0, 0, 0, cutout)))
        controller.onStateChanged(state)
        idle()
    }

    /**
     * Shorthand that infers the view type at the call site, as in container.find<TextView>(id).
     */
    fun <T : View> View.find(id: Int): T = findViewById(id)
}

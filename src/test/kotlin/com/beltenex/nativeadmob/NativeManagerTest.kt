/*
 * Exercises each NativeManager call the way Unity makes it: configuring, initialising, loading
 * both formats, showing and hiding the bottom strip, the fullscreen activity with its countdown,
 * clicks, paid events and clean-up. Each test checks the JSON events that were sent, as well as
 * the views and slots that the call left behind.
 */
package com.beltenex.nativeadmob

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** One test for each thing the library does, through NativeManager's calls as Unity makes them. */
class NativeManagerTest : HostTestBase() {

    @Test
    fun configureSetsUnitIdsAndCtaColourOfBothFormats() {
        NativeManager.setKey("F1", "C1")
        NativeManager.setCTAButtonColor("#0000FF")
        loadBoth()
        // loadBoth requests the collapsible ad first, and the answers run on the main looper in
        // the order they were posted, so C1 comes before F1.
        assertEquals(listOf("C1", "F1"), events("LOAD_SUCCESS").map { it.getString("adUnitId") })
        val collapseCta = showCollapse().find<View>(R.id.ad_call_to_action)
        // "#0000FF" parses to the same opaque blue as Color.BLUE.
        assertEquals(Color.BLUE, (collapseCta.background as ColorDrawable).color)
        val fullCta = openFull().findViewById<View>(R.id.ad_call_to_action)
        assertEquals(Color.BLUE, (fullCta.background as ColorDrawable).color)
    }

    @Test
    fun initMobileAdsMutesThenSendsInitializedOnTheMainThread() {
        NativeManager.initMobileAds(game)
        val deadline = System.currentTimeMillis() + 10_000
        // Muting happens off the test thread, so this polls for up to ten seconds.
        while (!MobileAds.muted && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertTrue(MobileAds.muted)
        // INITIALIZED stays absent until the looper runs, which shows that the event is posted to
        // the main thread.
        assertTrue(events("INITIALIZED").isEmpty())
        idle()
        assertEquals(1, events("INITIALIZED").size)
    }

    @Test
    fun loadCollapsibleSetsLoadingUntilItSucceeds() {
        NativeManager.loadCollapsible(game)
        // The loading flag is set as soon as the call is made, while the slot stays not ready
        // until the posted answer runs.
        assertTrue(NativeManager.isNativeCollapsableLoading)
        assertFalse(NativeManager.isNativeAdCollapseReady())
        idle()
        assertFalse(NativeManager.isNativeCollapsableLoading)
        assertTrue(NativeManager.isNativeAdCollapseReady())
        val event = events("LOAD_SUCCESS").single()
        assertEquals("COLLAPSIBLE", event.getString("type"))
        assertEquals("collapse-unit", event.getString("adUnitId"))
    }

    @Test
    fun loadFullscreenFillsTheFullscreenSlot() {
        NativeManager.loadFullscreen(game)
        idle()
        val event = events("LOAD_SUCCESS").single()
        assertEquals("FULLSCREEN", event.getString("type"))
        assertEquals("full-unit", event.getString("adUnitId"))
        assertTrue(NativeManager.isNativeAdFullReady())
        // Loading the fullscreen format leaves the collapsible slot empty.
        assertFalse(NativeManager.isNativeAdCollapseReady())
    }

    @Test
    fun queriesFollowTheSlotsAndTheStrip() {
        assertFalse(NativeManager.isNativeAdFullReady())
        assertNull(NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN))
        loadBoth()
        assertNotNull(NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN))
        assertEquals("collapse-unit", NativeAdSlots.getAdId(NativeAdSlots.Slot.COLLAPSIBLE))
        assertFalse(NativeManager.isShowingCollapsable())
        showCollapse()
        assertTrue(NativeManager.isShowingCollapsable())
        // The fullscreen close button is enabled by default after the reset in startGame.
        assertTrue(NativeManager.isButtonCloseFullScreenEnable())
    }

    @Test
    fun showNativeCollapsePutsThePopulatedAdAtTheBottom() {
        NativeManager.showNativeCollapse(game, 0)
        // Before any load, the show fails at once and reports the reason not_ready.
        assertEquals("not_ready", events("DISPLAY_FAILED").single().getString("reason"))
        loadBoth()
        val container = showCollapse(16)
        val params = container.layoutParams as FrameLayout.LayoutParams
        // With no insets, a spacing of 16 becomes a bottom margin of exactly 16.
        assertEquals(16, params.bottomMargin)
        // The test ad's headline is "Test ad for " followed by the unit id, so this proves the
        // collapsible unit's ad was used.
        assertEquals("Test ad for collapse-unit", container.find<TextView>(R.id.ad_headline).text)
        assertEquals("A native test ad from the stand-in.", container.find<TextView>(R.id.ad_body).text)
        assertEquals("Install", container.find<TextView>(R.id.ad_call_to_action).text)
        assertNotNull(container.find<ImageView>(R.id.ad_app_icon).drawable)
    }

    @Test
    fun closeButtonHidesTheStrip() {
        loadBoth()
        val container = showCollapse()
        container.find<View>(R.id.btnClose).performClick()
        idle()
        // A close empties the container, clears the slot, and sends HIDDEN_COLLAPSE with the unit
        // id.
        assertEquals(0, container.childCount)
        assertNull(NativeAdSlots.get(NativeAdSlots.Slot.COLLAPSIBLE))
        assertFalse(NativeManager.isShowingCollapsable())
        assertEquals("collapse-unit", events("HIDDEN_COLLAPSE").single().getString("adUnitId"))
    }

    @Test
    fun enableButtonCloseCollapseIsKeptForTheNextShow() {
        loadBoth()
        NativeManager.enableButtonCloseCollapse(false)
        val close = showCollapse().find<View>(R.id.btnClose)
        // Disabling before the show is applied to the newly built strip.
        assertFalse(close.isClickable)
        Thread { NativeManager.enableButtonCloseCollapse(true) }.apply { start(); join() }
        // Enabling from a worker thread changes nothing until the main looper runs, so the UI
        // change is posted.
        assertFalse(close.isClickable)
        idle()
        assertTrue(close.isClickable)
    }

    @Test
    fun showNativeFullCountsDownThenShowsTheCloseButton() {
        loadBoth()
        val activity = openFull()
        assertEquals("full-unit", events("DISPLAYED").single().getString("adUnitId"))
        val ad = activity.findViewById<FrameLayout>(R.id.fl_adplaceholder).getChildAt(0) as NativeAdView
        assertEquals("Test ad for full-unit", ad.find<TextView>(R.id.ad_headline).text)
        val countdown = activity.findViewById<TextView>(R.id.tvCountdown)
        val close = activity.findViewById<View>(R.id.btnClose)
        // The countdown starts at 5 and drops by one each second: after 4 s it reads 1 and the
        // close button is still invisible; at 5 s the button shows and the countdown hides.
        assertEquals("5", countdown.text)
        idle(4)
        assertEquals("1", countdown.text)
        assertEquals(View.INVISIBLE, close.visibility)
        idle(1)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(View.INVISIBLE, countdown.visibility)
    }

    @Test
    fun closeButtonDestroysTheFullscreenAdAndBackFinishes() {
        loadBoth()
        // The ad is taken before the activity opens so that its liveness can be checked after the
        // close destroys it.
        val ad = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)!!
        val closed = openFull()
        idle(5)
        closed.findViewById<View>(R.id.btnClose).performClick()
        assertTrue(closed.isFinishing)
        assertFalse(isLive(ad))
        assertFalse(NativeManager.isNativeAdFullReady())
        // The close emptied the slot, so a second ad must be loaded before back can be tested.
        NativeManager.loadFullscreen(game)
        idle()
        val backed = openFull()
        idle(5)
        backed.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(backed.isFinishing)
        // Finishing by back also clears the static instance.
        assertNull(NativeFullActivity.instance)
    }

    @Test
    fun enableButtonCloseFullscreenReachesALiveActivityAndTheNextOne() {
        loadBoth()
        val first = openFull()
        idle(5)
        Thread { NativeManager.enableButtonCloseFullscreen(false) }.apply { start(); join() }
        // The disable from another thread reaches the live activity only after the looper runs.
        assertTrue(first.findViewById<View>(R.id.btnClose).isClickable)
        idle()
        assertFalse(first.findViewById<View>(R.id.btnClose).isClickable)
        assertFalse(NativeManager.isButtonCloseFullScreenEnable())
        first.finish()
        idle()
        NativeManager.loadFullscreen(game)
        idle()
        // The disabled state is kept and applied to the next fullscreen activity.
        assertFalse(openFull().findViewById<View>(R.id.btnClose).isClickable)
    }

    @Test
    fun clickSendsClickedAndEnablesThatFormatsCloseButton() {
        loadBoth()
        NativeManager.enableButtonCloseCollapse(false)
        NativeManager.enableButtonCloseFullscreen(false)
        val container = showCollapse()
        // A click on any registered asset view sends CLICKED and enables that format's close
        // button.
        container.find<View>(R.id.ad_headline).performClick()
        idle()
        assertTrue(container.find<View>(R.id.btnClose).isClickable)
        val full = openFull()
        assertFalse(NativeManager.isButtonCloseFullScreenEnable())
        // In the fullscreen activity the overlay takes the click, and the close button becomes
        // enabled without any idle.
        full.findViewById<View>(R.id.btnOverlay).performClick()
        assertTrue(NativeManager.isButtonCloseFullScreenEnable())
        assertEquals(listOf("COLLAPSIBLE", "FULLSCREEN"), events("CLICKED").map { it.getString("type") })
    }

    @Test
    fun impressionSendsPaidWithValueInUnits() {
        loadBoth()
        showCollapse()
        val paid = events("PAID").single()
        assertEquals(2500L, paid.getLong("value_micros"))
        // 2,500 micros divided by 1,000,000 gives 0.0025 in the currency's units.
        assertEquals(0.0025, paid.getDouble("value"), 1e-12)
        assertEquals("USD", paid.getString("currency"))
        assertEquals(1, paid.getInt("precision"))
        assertEquals("AdMob", paid.getString("adsource"))
        assertEquals("native", paid.getString("ad_format"))
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun cleanUpDestroysAdsAndDpToPxTruncates() {
        loadBoth()
        val full = NativeAdSlots.get(NativeAdSlots.Slot.FULLSCREEN)!!
        NativeManager.destroyNativeAdFullscreen()
        assertFalse(isLive(full))
        val collapse = NativeAdSlots.get(NativeAdSlots.Slot.COLLAPSIBLE)!!
        NativeAdSlots.clear(NativeAdSlots.Slot.FULLSCREEN)
        assertSame(collapse, NativeAdSlots.get(NativeAdSlots.Slot.COLLAPSIBLE))
        assertFalse(NativeManager.isNativeAdFullReady())
        NativeAdSlots.clear()
        assertNull(NativeAdSlots.get(NativeAdSlots.Slot.COLLAPSIBLE))
        assertFalse(isLive(collapse))
        // At 420 dpi the density is 2.625, so 3 dp is 7.875 px, which is truncated to 7 rather
        // than rounded to 8.
        assertEquals(7, NativeManager.dpToPx(game, 3))
    }
}

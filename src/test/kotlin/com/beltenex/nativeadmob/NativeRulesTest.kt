/*
 * Covers the rules that NativeManager's calls rest on: when a slot counts as ready and what a
 * reload or a failed load leaves in it, how the strip's bottom margin follows the insets, how a
 * second show and a silent hide behave, how missing assets are filled, and when the fullscreen
 * activity refuses back or finishes itself.
 */
package com.beltenex.nativeadmob

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.beltenex.nativeadmob.NativeAdSlots.Slot.COLLAPSIBLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The slot, strip and fullscreen rules that NativeManager's calls rest on. */
class NativeRulesTest : HostTestBase() {

    // Slots

    @Test
    fun slotIsReadyOnlyAfterASuccessfulLoadAndAReloadDestroysTheOldAd() {
        loadBoth()
        val first = NativeAdSlots.get(COLLAPSIBLE)!!
        NativeManager.loadCollapsible(game)
        // A reload marks the slot not ready until its answer arrives, even though the previous ad
        // is still held.
        assertFalse(NativeManager.isNativeAdCollapseReady())
        idle()
        assertNotSame(first, NativeAdSlots.get(COLLAPSIBLE))
        // The replaced ad is destroyed once the new one arrives.
        assertFalse(isLive(first))
        NativeManager.setKey("", "")
        NativeManager.loadCollapsible(game)
        idle()
        val failed = events("LOAD_FAILED").single()
        // Blank unit ids fail with ERROR_CODE_INVALID_REQUEST and a non-empty message.
        assertEquals(AdRequest.ERROR_CODE_INVALID_REQUEST, failed.getInt("code"))
        assertTrue(failed.getString("message").isNotEmpty())
        assertFalse(NativeManager.isNativeCollapsableLoading)
        // After the failure the slot still holds the earlier ad, but it no longer counts as ready.
        assertTrue(NativeAdSlots.get(COLLAPSIBLE) != null && !NativeManager.isNativeAdCollapseReady())
    }

    @Test
    fun setKeyChangesOnlyLoadsStartedAfterIt() {
        NativeManager.loadCollapsible(game)
        NativeManager.setKey("F2", "C2")
        idle()
        // The unit id is read when the load starts, so the load already in flight reports
        // collapse-unit, while getAdId already returns C2.
        assertEquals("collapse-unit", events("LOAD_SUCCESS").single().getString("adUnitId"))
        assertEquals("C2", NativeAdSlots.getAdId(COLLAPSIBLE))
    }

    // The strip

    @Test
    fun stripMarginIsTheLargerBottomInsetPlusNonNegativeSpacing() {
        loadBoth()
        setBottomInsets(navigationBar = 48, cutout = 80)
        // The larger bottom inset is taken, so with a bar of 48 and a cutout of 80 the inset is
        // 80; adding the spacing of 16 gives 96.
        assertEquals(96, (showCollapse(16).layoutParams as FrameLayout.LayoutParams).bottomMargin)
        setBottomInsets(navigationBar = 48, cutout = 0)
        // With no cutout the inset is 48, and the negative spacing of -12 counts as 0, so the
        // margin is 48.
        assertEquals(48, (showCollapse(-12).layoutParams as FrameLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun secondShowReusesTheContainerAndKeepsTheCloseButtonState() {
        loadBoth()
        NativeManager.enableButtonCloseCollapse(false)
        val first = showCollapse()
        val second = showCollapse()
        // The second show reuses the same container and replaces its content, so it still holds
        // one child and keeps the disabled close state.
        assertSame(first, second)
        assertEquals(1, second.childCount)
        assertFalse(second.find<View>(R.id.btnClose).isClickable)
    }

    @Test
    fun hideWithoutEventSendsNothing() {
        loadBoth()
        showCollapse()
        NativeManager.hideNativeCollapse(false)
        idle()
        // Passing false hides the strip without sending HIDDEN_COLLAPSE.
        assertTrue(events("HIDDEN_COLLAPSE").isEmpty())
        assertFalse(NativeManager.isShowingCollapsable())
    }

    @Test
    fun populateFallsBackToOpenAndHidesMissingAssets() {
        val view = game.layoutInflater.inflate(R.layout.native_collapse, null).find<NativeAdView>(R.id.native_ad_view)
        NativeManager.populateUnifiedNativeAdView(NativeAd(null, null, null, null), view)
        // A null call to action shows "Open"; a missing headline or body becomes INVISIBLE, which
        // keeps its space, while a missing icon becomes GONE.
        assertEquals("Open", view.find<TextView>(R.id.ad_call_to_action).text)
        assertEquals(View.INVISIBLE, view.find<View>(R.id.ad_headline).visibility)
        assertEquals(View.INVISIBLE, view.find<View>(R.id.ad_body).visibility)
        assertEquals(View.GONE, view.find<View>(R.id.ad_app_icon).visibility)
        NativeManager.populateUnifiedNativeAdView(NativeAd("Headline", "Body", "", null), view)
        // An empty call-to-action string also falls back to "Open".
        assertEquals("Open", view.find<TextView>(R.id.ad_call_to_action).text)
    }

    // The fullscreen activity

    @Test
    fun backIsIgnoredWhileTheCloseButtonIsDisabled() {
        loadBoth()
        NativeManager.enableButtonCloseFullscreen(false)
        val activity = openFull()
        idle(5)
        val close = activity.findViewById<View>(R.id.btnClose)
        assertEquals(View.VISIBLE, close.visibility)
        // After the countdown the button is visible but not clickable, and back is then ignored as
        // well.
        assertFalse(close.isClickable)
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun fullscreenWithAnEmptySlotFailsAndFinishes() {
        val activity = openFull()
        // With an empty slot the activity sends DISPLAY_FAILED with reason not_ready and finishes
        // itself.
        assertEquals("not_ready", events("DISPLAY_FAILED").single().getString("reason"))
        assertTrue(activity.isFinishing)
    }
}

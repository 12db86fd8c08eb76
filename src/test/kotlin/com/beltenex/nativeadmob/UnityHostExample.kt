package com.beltenex.nativeadmob

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start: does Unity's part, and no more, on Robolectric's Android. The game's activity calls
 * NativeManager as a game does; every message that Unity would receive is printed.
 * Run with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class UnityHostExample {

    private fun advance(seconds: Long = 0) {
        Thread.sleep(200) // lets the SDK's own thread finish its work
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    }

    private fun queries() = println(
        "collapse ready=${NativeManager.isNativeAdCollapseReady()} " +
            "full ready=${NativeManager.isNativeAdFullReady()} " +
            "showing collapse=${NativeManager.isShowingCollapsable()}"
    )

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()

        NativeManager.setKey("example-fullscreen-unit", "example-collapsible-unit")
        NativeManager.setCTAButtonColor("#1565C0")
        NativeManager.initMobileAds(game)
        advance()
        NativeManager.loadCollapsible(game)
        NativeManager.loadFullscreen(game)
        queries()
        advance()
        queries()

        NativeManager.showNativeCollapse(game, 24)
        advance()
        queries()
        NativeManager.hideNativeCollapse(true)
        advance()
        queries()

        NativeManager.showNativeFull(game)
        val started = shadowOf(game).nextStartedActivity
        val full = Robolectric.buildActivity(NativeFullActivity::class.java, started).setup().get()
        advance(6)
        println("fullscreen showing ad=${full.isShowingAvailableAds} close enabled=${NativeManager.isButtonCloseFullScreenEnable()}")
    }
}

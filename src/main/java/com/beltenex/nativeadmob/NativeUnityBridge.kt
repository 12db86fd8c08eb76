package com.beltenex.nativeadmob

import com.unity3d.player.UnityPlayer
import org.json.JSONObject

/**
 * Sends every ad event to Unity as the JSON text of one object: event, type, adUnitId and the
 * event's extras, each under its own key.
 */
object NativeUnityBridge {
    const val UNITY_GAME_OBJECT = "NativeAdManager"
    const val UNITY_METHOD = "OnNativeAdEvent"

    fun buildPayload(event: String, type: String, adUnitId: String?, extras: Map<String, Any?> = emptyMap()): String {
        val json = JSONObject()
            .put("event", event)
            .put("type", type)
            .put("adUnitId", adUnitId ?: "")
        for ((key, value) in extras) json.put(key, value)
        return json.toString()
    }

    fun sendAdsMessage(payload: String) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, payload)
    }
}

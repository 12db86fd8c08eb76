// Stand-in for Unity's UnityPlayer (the host engine; its classes are not served here). It only
// logs each message, so a run shows what Unity would receive.
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    @JvmStatic
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        Log.i("Unity", "$gameObject.$method: $message")
    }
}

// Stand-in for Google Mobile Ads' initialization types (an ad service; its SDK is not served here).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

// Stand-in for Google Mobile Ads: no ad network is here. Requests get no fill (onAdFailedToLoad,
// code 3), a banner stays empty, and no reward is ever granted on the stand-in's own; only a test
// that sets StandInAds.fill gets an ad, and only its StandInAds.watchToEnd earns the reward.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

object StandInAds {
    @Volatile @JvmField var fill = false
    @Volatile @JvmField var watchToEnd = false
    internal fun post(r: () -> Unit) { Handler(Looper.getMainLooper()).post(r) }
}

open class AdError(val code: Int, val message: String)
class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder { fun build() = AdRequest() }
}

fun interface OnInitializationCompleteListener { fun onInitializationComplete(status: Any) }

object MobileAds {
    @JvmStatic fun initialize(context: Context, listener: OnInitializationCompleteListener) =
        StandInAds.post { listener.onInitializationComplete(Unit) }
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

class AdView(context: Context) : View(context) {
    /**
     * Loads nothing, unlike the real AdView, so the banner stays blank.
     */
    fun loadAd(request: AdRequest) {}
}

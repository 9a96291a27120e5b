// Stand-in for Google Mobile Ads' rewarded ad (see ../MobileAds.kt): no fill unless a test sets
// StandInAds.fill; shown, it is dismissed at once, with the reward only if a test set StandInAds.watchToEnd.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StandInAds

class RewardItem(val amount: Int, val type: String)
fun interface OnUserEarnedRewardListener { fun onUserEarnedReward(reward: RewardItem) }

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

class RewardedAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    /**
     * Shows nothing, unlike the real ad; it is dismissed at once.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) = StandInAds.post {
        if (StandInAds.watchToEnd) listener.onUserEarnedReward(RewardItem(1, "reward"))
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        @JvmStatic fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            StandInAds.post {
                if (StandInAds.fill) callback.onAdLoaded(RewardedAd())
                else callback.onAdFailedToLoad(LoadAdError(3, "No fill."))
            }
    }
}

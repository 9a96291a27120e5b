package slide.watchFrenzy

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

/**
 * Manages loading and showing a rewarded video ad.
 * Ensures user consent and ad SDK init happen before any ad request.
 */
object RewardedAdManager {

    private const val TAG = "RewardedAdManager"

    /** Rewarded ad unit. */
    private const val AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"

    /** Why the ad flow ended without granting a reward (to distinguish "ad didn't load" vs "you dismissed"). */
    enum class FailureReason {
        /** Ad was not loaded yet or failed to load within the wait window. */
        NotLoaded,
        /** User dismissed the ad before earning the reward. */
        UserDismissed,
        /** Show failed (error after load). */
        ShowFailed,
        /** Ads not available due to consent. */
        NoConsent
    }

    private var consentInformation: ConsentInformation? = null

    @Volatile private var rewardedAd: RewardedAd? = null
    @Volatile private var isLoading = false
    @Volatile private var consentResolved = false
    @Volatile private var adsSdkInitialized = false

    /** Pending show request so we can wait for async ad load (up to ~12s). */
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var pendingOnReward: (() -> Unit)? = null
    @Volatile private var pendingOnFailure: ((FailureReason) -> Unit)? = null
    @Volatile private var pendingActivity: Activity? = null
    @Volatile private var pendingShowDeadlineMs: Long = 0L
    @Volatile private var retryScheduled = false

    private const val PENDING_SHOW_WINDOW_MS = 12_000L
    private const val LOAD_RETRY_DELAY_MS = 1_500L

    fun getConsentInformation(activity: Activity): ConsentInformation {
        // Cached after the first call; later calls return the same instance whatever activity is
        // passed.
        consentInformation?.let { return it }
        val info = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation = info
        return info
    }

    /**
     * Loads consent and preloads the rewarded ad so we're ready with minimal delay when the user asks for it.
     */
    fun prewarm(activity: Activity) {
        val params = ConsentRequestParameters.Builder().build()
        val ci = getConsentInformation(activity)
        ci.requestConsentInfoUpdate(
            activity,
            params,
            {
                // prewarm only marks consent resolved when ads may be requested, so show() still
                // runs the full consent flow otherwise.
                if (ci.canRequestAds()) {
                    consentResolved = true
                    ensureSdkInitialized(activity)
                    load(activity)
                }
            },
            { e ->
                Log.w(TAG, "Consent info update (prewarm) failed: ${e.message}")
            }
        )
    }

    /**
     * Opens the privacy options form so the user can change consent.
     * Only has effect when privacyOptionsRequirementStatus is REQUIRED; otherwise onNoFormAvailable is called.
     */
    fun showPrivacyOptions(
        activity: Activity,
        onNoFormAvailable: () -> Unit,
        onFormDismissed: () -> Unit
    ) {
        val params = ConsentRequestParameters.Builder().build()
        val ci = getConsentInformation(activity)
        ci.requestConsentInfoUpdate(
            activity,
            params,
            {
                if (ci.getPrivacyOptionsRequirementStatus() ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                ) {
                    UserMessagingPlatform.showPrivacyOptionsForm(activity) { formError ->
                        if (formError != null) {
                            Log.w(TAG, "Privacy options form error: ${formError.message}")
                        }
                        // Called after the form closes whether or not it reported an error.
                        onFormDismissed()
                    }
                } else {
                    onNoFormAvailable()
                }
            },
            { e ->
                Log.w(TAG, "Privacy options consent update failed: ${e.message}")
                // An update failure is reported as no form available, so the caller always gets
                // exactly one of the two callbacks.
                onNoFormAvailable()
            }
        )
    }

    /**
     * Shows a consent form if required, then initializes ads and loads a rewarded ad if needed.
     * - If consent already resolved and an ad is loaded: show immediately, then call onReward when user earns reward.
     * - If not loaded: we wait up to ~12s for the ad to load, then show and credit. If it never loads, we call onFailure(NotLoaded).
     */
    fun show(
        activity: Activity,
        onReward: () -> Unit,
        onFailureOrDismissed: (FailureReason) -> Unit
    ) {
        if (!consentResolved) {
            // show() is re-run only after the consent flow completes; canRequestAds() is checked
            // again because the form may have changed the answer.
            runConsentFlow(activity) {
                if (consentInformation?.canRequestAds() == true) {
                    // Re-run show now that consent is resolved (avoid duplicate consent check).
                    show(activity, onReward, onFailureOrDismissed)
                } else {
                    onFailureOrDismissed(FailureReason.NoConsent)
                }
            }
            return
        }
        // Consent may be resolved yet still forbid ads, for example after the user changes it
        // through the privacy options form.
        if (consentInformation?.canRequestAds() != true) {
            onFailureOrDismissed(FailureReason.NoConsent)
            return
        }
        ensureSdkInitialized(activity)
        val ad = rewardedAd
        if (ad != null) {
            attachAndShow(activity, ad, onReward, onFailureOrDismissed)
            return
        }
        // Wait for ad to load (up to ~12s). If it never loads, we call onFailure(NotLoaded).
        pendingActivity = activity
        pendingOnReward = onReward
        pendingOnFailure = onFailureOrDismissed
        // The deadline is checked only when a load fails; a load that succeeds after it still
        // shows the ad.
        pendingShowDeadlineMs = System.currentTimeMillis() + PENDING_SHOW_WINDOW_MS
        load(activity)
    }

    /** Runs UMP consent info update and optional form; then invokes onResolved. */
    private fun runConsentFlow(activity: Activity, onResolved: () -> Unit) {
        val params = ConsentRequestParameters.Builder().build()
        val ci = getConsentInformation(activity)
        ci.requestConsentInfoUpdate(
            activity,
            params,
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    if (formError != null) {
                        Log.w(TAG, "Consent form error: ${formError.message}")
                    }
                    // Consent is marked resolved even when the form fails, so show() is re-entered
                    // once and then decides from canRequestAds() rather than looping through the
                    // flow again.
                    consentResolved = true
                    onResolved()
                }
            },
            { e ->
                Log.w(TAG, "Consent info update failed: ${e.message}")
                // Failure of the info update also counts as resolved; the re-entered show() then
                // reports NoConsent if ads still can't be requested.
                consentResolved = true
                onResolved()
            }
        )
    }

    private fun ensureSdkInitialized(activity: Activity) {
        if (adsSdkInitialized) return
        // The flag is set before initialize() completes, so later calls never initialize twice; ad
        // loads may start before init finishes.
        adsSdkInitialized = true
        MobileAds.initialize(activity.applicationContext) { /* init complete */ }
    }

    private fun load(activity: Activity) {
        // A load already in flight is not duplicated; the pending request is served by that load's
        // callback. If an ad is already present it is delivered now.
        if (isLoading || rewardedAd != null) {
            if (rewardedAd != null) tryDeliverPendingShow(activity)
            return
        }
        isLoading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            activity.applicationContext,
            AD_UNIT_ID,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "Rewarded ad loaded")
                    rewardedAd = ad
                    isLoading = false
                    tryDeliverPendingShow(activity)
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(TAG, "Rewarded ad load failed: ${error.message}")
                    rewardedAd = null
                    isLoading = false
                    handleLoadFailure(activity)
                }
            }
        )
    }

    /** If we have a pending show request and a just-loaded ad, show it and clear pending state. */
    private fun tryDeliverPendingShow(activity: Activity) {
        // Returns without doing anything unless a show() is waiting; prewarm loads reach here with
        // nothing pending and simply keep the ad for later.
        val onReward = pendingOnReward ?: return
        val onFailure = pendingOnFailure ?: return
        val ad = rewardedAd ?: return
        // Use the activity that requested the show; fallback to loading activity.
        val act = pendingActivity ?: activity
        // Pending state is cleared before showing so a later load or retry cannot deliver the same
        // request a second time.
        clearPending()
        attachAndShow(act, ad, onReward, onFailure)
    }

    /** On load failure: if we're still in pending window and haven't scheduled a retry, schedule one; otherwise fail the pending request. */
    private fun handleLoadFailure(activity: Activity) {
        // With no pending request a failed load is dropped and no retry happens; the next show()
        // starts a new load.
        val onFailure = pendingOnFailure ?: return
        val now = System.currentTimeMillis()
        // At most one retry is queued at a time; with a 12000 ms window and 1500 ms delay, a
        // request can see several retries before the deadline passes.
        if (now < pendingShowDeadlineMs && !retryScheduled) {
            retryScheduled = true
            mainHandler.postDelayed({
                retryScheduled = false
                // The request may already have been served or failed while the retry waited, in
                // which case no new load is started.
                if (pendingOnFailure != null) {
                    load(activity)
                }
            }, LOAD_RETRY_DELAY_MS)
            return
        }
        clearPending()
        onFailure(FailureReason.NotLoaded)
    }

    private fun clearPending() {
        pendingOnReward = null
        pendingOnFailure = null
        pendingActivity = null
        pendingShowDeadlineMs = 0L
    }

    /** Preloads a rewarded ad so the next show() can show immediately. No-op until the ads SDK is initialized. */
    private fun preload(activity: Context) {
        if (!adsSdkInitialized || rewardedAd != null || isLoading) return
        isLoading = true
        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(
            activity.applicationContext,
            AD_UNIT_ID,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    Log.d(TAG, "Rewarded ad preloaded")
                    rewardedAd = ad
                    isLoading = false
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w(TAG, "Rewarded ad preload failed: ${error.message}")
                    rewardedAd = null
                    isLoading = false
                }
            }
        )
    }

    private fun attachAndShow(
        activity: Activity,
        ad: RewardedAd,
        onReward: () -> Unit,
        onFailureOrDismissed: (FailureReason) -> Unit
    ) {
        // Local per show, so a reward earned on one ad cannot leak into the outcome of a later
        // show.
        var rewardEarned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Each RewardedAd instance is shown once; clearing it here lets load/preload fetch
                // a fresh one instead of reshowing the same instance.
                rewardedAd = null
                preload(activity) // preload next ad
                if (rewardEarned) {
                    onReward()
                } else {
                    onFailureOrDismissed(FailureReason.UserDismissed)
                }
            }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                Log.w(TAG, "Rewarded ad show failed: ${error.message}")
                rewardedAd = null
                preload(activity)
                onFailureOrDismissed(FailureReason.ShowFailed)
            }
        }
        // The reward callback only sets a flag; onReward runs from the dismiss callback, so the
        // reward is credited only after the ad closes and never together with UserDismissed.
        ad.show(activity) {
            rewardEarned = true
        }
    }
}

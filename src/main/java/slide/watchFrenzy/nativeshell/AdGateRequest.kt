package slide.watchFrenzy.nativeshell

import slide.watchFrenzy.RewardedAdManager

/**
 * A rewarded-ad gate request for a face and its detail. [retry] holds the failure reason
 * when non-null.
 */
data class AdGateRequest(val face: Face, val detail: FaceDetail, val retry: RewardedAdManager.FailureReason? = null)

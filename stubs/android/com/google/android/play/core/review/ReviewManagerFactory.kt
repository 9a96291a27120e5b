// Stand-in for Play in-app review (play-review): there is no Play Store here, so asking for a review
// flow fails and callers take their fallback (the store listing). Called members only.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object ReviewManagerFactory {
    @JvmStatic fun create(context: Context): ReviewManager = ReviewManager()
}

class ReviewManager internal constructor() {
    fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forException(IllegalStateException("No Play Store on this device"))

    /**
     * Completes at once; nothing is shown.
     */
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> = Tasks.forResult(null)
}

/** A granted review flow; the stand-in never grants one. */
class ReviewInfo internal constructor()

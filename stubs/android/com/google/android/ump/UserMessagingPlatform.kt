// Stand-in for the UMP consent SDK: no consent service is here. The update succeeds, no consent form
// or privacy options form is required, and ads may be requested.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError(val errorCode: Int, val message: String)
class ConsentRequestParameters private constructor() {
    class Builder { fun build() = ConsentRequestParameters() }
}

fun interface OnConsentInfoUpdateSuccessListener { fun onConsentInfoUpdateSuccess() }
fun interface OnConsentInfoUpdateFailureListener { fun onConsentInfoUpdateFailure(error: FormError) }
fun interface OnConsentFormDismissedListener { fun onConsentFormDismissed(error: FormError?) }

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    /**
     * The success listener runs at once, inside this call, and the activity and parameters go
     * unused; the UMP SDK calls back only after fetching consent status.
     */
    fun requestConsentInfoUpdate(activity: Activity, params: ConsentRequestParameters,
                                 onSuccess: OnConsentInfoUpdateSuccessListener, onFailure: OnConsentInfoUpdateFailureListener) =
        onSuccess.onConsentInfoUpdateSuccess()
    fun canRequestAds() = true
    fun getPrivacyOptionsRequirementStatus() = PrivacyOptionsRequirementStatus.NOT_REQUIRED
}

object UserMessagingPlatform {
    private val info = ConsentInformation()
    @JvmStatic fun getConsentInformation(context: Context) = info
    @JvmStatic fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
    @JvmStatic fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) =
        listener.onConsentFormDismissed(null)
}

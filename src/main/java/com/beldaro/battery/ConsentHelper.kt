/*
 * Asks the consent platform for an up-to-date consent status, showing a consent form if one is
 * required, and calls onAdsApproved once ads may be requested. The approval can come from either
 * of two places: the status already stored on the device, checked right after the update is
 * requested, or the form-completion callback that runs after the update succeeds.
 */
package com.beldaro.battery

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

class ConsentHelper(private val activity: Activity) {
  fun requestConsentInfo(onAdsApproved: () -> Unit) {
    val adsApproved = AtomicBoolean(false)
    val params = ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build()
    val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
    consentInformation.requestConsentInfoUpdate(
      activity,
      params,
      {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { e ->
          Log.w(TAG, String.format("%s: %s", e?.errorCode, e?.message))
          // The flag keeps this callback from approving a second time when the stored-status check
          // at the end of the method has already approved.
          if (consentInformation.canRequestAds() && !adsApproved.get()) {
            adsApproved.set(true)
            onAdsApproved()
          }
        }
      },
      { e ->
        Log.w(TAG, String.format("%s: %s", e.errorCode, e.message))
      }
    )
    // This checks the stored status without waiting for the update, so a returning user who has
    // already consented gets ads at once.
    if (consentInformation.canRequestAds()) {
      adsApproved.set(true)
      onAdsApproved()
    }
  }

  companion object { val TAG: String = Companion::class.java.simpleName }
}

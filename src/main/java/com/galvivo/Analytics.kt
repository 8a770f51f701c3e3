package com.galvivo

import com.galvivo.analytics.consentmode.serviceflow.ConsentModeServiceFlow
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

/** Analytics calls of the SDK: the consent mode screen. */
object Analytics {
    /**
     * Shows the consent screen of [consentMode] over the game's activity; [listener] gets every
     * form's status on submit, or a canceled result on close (with [isRequire], close shows it again).
     */
    @JvmStatic
    fun showConsentMode(consentMode: ConsentMode, isRequire: Boolean, listener: ConsentModeListener) {
        LoggerImpl.apiCalledLog("Analytics", "showConsentMode(isRequire = $isRequire)")
        ConsentModeServiceFlow(Android.activity!!, consentMode).show(isRequire, listener)
    }

    /** The forms to ask consent for, one per provider, and the privacy policy page. */
    class ConsentMode(val formList: List<ConsentForm>, val privacyPolicy: String) {
        class ConsentForm @JvmOverloads constructor(
            val providerName: String,
            val isMainForm: Boolean,
            val dataUsageTitle: String,
            val personalizationTitle: String,
            val retentionPeriod: Int,
            val consentStatus: ConsentStatus = ConsentStatus()
        )

        class ConsentStatus @JvmOverloads constructor(
            var providerName: String = "",
            var isGrantedDataUsage: Boolean = false,
            var isGrantedPersonalization: Boolean = false
        ) {
            /** When this consent runs out, in epoch milliseconds; set by [consent]. */
            var expireTime = 0L

            /** Records the consent as given now: it runs out after [retentionPeriod] days. */
            fun consent(retentionPeriod: Int) {
                expireTime = System.currentTimeMillis() + retentionPeriod * 86_400_000L
            }
        }
    }

    interface ConsentModeListener {
        fun onConsentModeDismissed(result: ResultAPI, statusList: List<ConsentMode.ConsentStatus>)
    }
}

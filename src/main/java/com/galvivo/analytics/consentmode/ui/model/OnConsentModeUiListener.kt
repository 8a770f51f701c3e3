package com.galvivo.analytics.consentmode.ui.model

import com.galvivo.Analytics

/** What the consent screen's buttons ask of its flow. */
internal interface OnConsentModeUiListener {
    fun onSubmit(consentMode: Analytics.ConsentMode)
    fun onPrivacyPolicy()
    fun onClose()
}

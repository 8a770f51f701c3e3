/*
 * Shows the consent UI and turns the user's action into one dismissal callback. A submit collects
 * each form's consent status, closes the UI and reports them. A close either shows the UI again
 * when consent is required, or reports a canceled result with an empty list. The privacy-policy
 * link opens through a host activity that launches a view intent for the URL and finishes itself
 * once the viewer returns.
 */
package com.galvivo.analytics.consentmode.serviceflow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.analytics.consentmode.ui.ConsentModeUi
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

internal class ConsentModeServiceFlow(private val activity: Activity, private val consentMode: Analytics.ConsentMode) {
    val consentModeUi = ConsentModeUi(activity, this.consentMode)
    fun show(isRequire: Boolean = false, listener: Analytics.ConsentModeListener) {
        LoggerImpl.d("[ConsentModeServiceFlow] show()")
        consentModeUi.show(isRequire, object : OnConsentModeUiListener {
            override fun onSubmit(consentMode: Analytics.ConsentMode) {
                // Statuses are collected in formList order; each one is first given its form's
                // provider name and consented with that form's retention period.
                val consentStatusList = arrayListOf<Analytics.ConsentMode.ConsentStatus>()
                consentMode.formList.forEach { form ->
                    val status = form.consentStatus
                    status.providerName = form.providerName
                    status.consent(form.retentionPeriod)
                    consentStatusList.add(status)
                }
                // The UI is finished before the listener runs, so the listener always sees the
                // dialog already dismissed.
                consentModeUi.finish()
                listener.onConsentModeDismissed(ResultAPI(), consentStatusList)
            }
            override fun onPrivacyPolicy() {
                openUrl(activity, this@ConsentModeServiceFlow.consentMode.privacyPolicy)
            }
            override fun onClose() {
                // In required mode the dialog cannot be dismissed: it is shown again with the same
                // listener on a later main-loop pass, outside the current close handling, and the
                // listener hears nothing until a submit.
                if (isRequire) {
                    Handler(Looper.getMainLooper()).post {
                        show(true, listener)
                    }
                } else {
                    consentModeUi.finish()
                    listener.onConsentModeDismissed(ResultAPI(-6, ResultAPI.Code.AnalyticsConsentModeCanceled), arrayListOf())
                }
            }
        })
    }
    private fun openUrl(parentActivity: Activity, url: String) {
        LoggerImpl.d("[ConsentModeServiceFlow] openUrl: $url")
        // A blank URL does nothing: no host activity is launched and no callback follows.
        if (url.isBlank()) {
            return
        }
        val extras = Intent().putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(parentActivity, extras, object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                (activity as AppCompatActivity).registerForActivityResult(object : ActivityResultContract<Uri, Int>() {
                    override fun createIntent(context: Context, input: Uri): Intent = Intent(Intent.ACTION_VIEW, input)
                    override fun parseResult(resultCode: Int, intent: Intent?): Int = resultCode
                }) {
                    LoggerImpl.d("[ConsentModeServiceFlow] openUrl result: $it")
                    activity.finish()
                }.launch(Uri.parse(url))
            }
            override fun onDestroy(activity: Activity) {
                // Only a destroy that isCalledFinish() reports as not finished is logged.
                if (!isCalledFinish()) {
                    LoggerImpl.w("[ConsentModeServiceFlow] openUrl customTabs forced destroy.")
                }
            }
        })
    }
}

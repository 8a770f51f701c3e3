/*
 * Builds and runs the consent screen for one ConsentMode inside a separate activity that show
 * launches. The checks write straight into each form's shared ConsentStatus, and the adapter is
 * then told to redraw, so the statuses hold the user's choices when submit hands the ConsentMode
 * back. Buttons only forward to the OnConsentModeUiListener; closing the activity is left to
 * finish.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Analytics
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.ui.model.OnConsentModeUiListener
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

/**
 * The consent screen of one ConsentMode in a HiveUiActivity: one ConsentModeFormUi row per form,
 * then the privacy policy link, submit and close. The checks change each form's consentStatus.
 */
internal class ConsentModeUi(private val activity: Activity, val consentMode: Analytics.ConsentMode) {
    class Strings(val dataUsageTitle: String, val personalizationTitle: String)

    /**
     * Read once from the game's activity at construction, not from the activity that shows the
     * screen.
     */
    val strings = Strings(activity.getString(R.string.hive_consent_mode_data_usage), activity.getString(R.string.hive_consent_mode_personalization))
    var isRequire = false
        private set
    /** The HiveUiActivity showing the screen, while it is open. */
    private var uiActivity: Activity? = null
    private var formUi: ConsentModeFormUi? = null

    /** Opens the screen from the game's activity; a screen still open is replaced. */
    fun show(isRequire: Boolean, listener: OnConsentModeUiListener) {
        LoggerImpl.d("[ConsentModeUi] show(isRequire = $isRequire)")
        this.isRequire = isRequire
        // Closing any screen still open first means only one uiActivity is tracked at a time.
        finish()
        HiveUiActivity.launch(activity, Intent(), object : OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                // Kept so finish can close this screen and popups can sit over it rather than over
                // the game's activity.
                uiActivity = activity
                // The adapter reads the theme of the HiveUiActivity.
                val formUi = ConsentModeFormUi(activity, this@ConsentModeUi)
                this@ConsentModeUi.formUi = formUi
                val root = LinearLayout(activity)
                root.orientation = LinearLayout.VERTICAL
                root.addView(RecyclerView(activity).apply {
                    layoutManager = LinearLayoutManager(activity)
                    adapter = formUi
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                // The buttons are added in this order below the list: privacy policy, submit,
                // close.
                listOf(
                    R.string.hive_consent_mode_privacy_policy to { listener.onPrivacyPolicy() },
                    R.string.hive_consent_mode_submit to { listener.onSubmit(consentMode) },
                    R.string.hive_consent_mode_close to { listener.onClose() }
                ).forEach { (text, onClick) ->
                    root.addView(Button(activity).apply {
                        setText(text)
                        setTouchEffect { onClick() }
                    })
                }
                activity.setContentView(root)
            }
        })
    }

    fun finish() {
        // Safe to call with no screen open; uiActivity is also cleared so a second call does
        // nothing.
        uiActivity?.finish()
        uiActivity = null
    }

    /** Toggles data usage; switching it off switches personalization off too. */
    fun onDataUsageCheck(form: Analytics.ConsentMode.ConsentForm) {
        val status = form.consentStatus
        // The rule kept is that personalization is never granted without data usage: from (true,
        // true) a tap gives (false, false), and from (false, false) it gives (true, false).
        status.isGrantedDataUsage = !status.isGrantedDataUsage
        if (!status.isGrantedDataUsage) {
            status.isGrantedPersonalization = false
        }
        // Redraws every row, since the statuses were changed in place and the adapter cannot tell
        // which row.
        formUi?.notifyDataSetChanged()
    }

    /** Toggles personalization, only while data usage is granted. */
    fun onPersonalizationCheck(form: Analytics.ConsentMode.ConsentForm) {
        val status = form.consentStatus
        // With data usage off the tap is ignored and no redraw happens.
        if (status.isGrantedDataUsage) {
            status.isGrantedPersonalization = !status.isGrantedPersonalization
            formUi?.notifyDataSetChanged()
        }
    }

    fun onDataUsagePopup(title: String) = popup(title, R.string.hive_consent_mode_data_usage_info)

    fun onPersonalizationPopup(title: String) = popup(title, R.string.hive_consent_mode_personalization_info)

    private fun popup(title: String, message: Int) {
        // OK only dismisses the dialog; it changes no consent status.
        AlertDialog.Builder(uiActivity).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show()
    }
}

/*
 * Inflates the consent form row layout and fetches each of its views once by id, so code that
 * fills a row uses typed fields instead of repeated lookups.
 */
package com.galvivo.analytics.consentmode.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.galvivo.analytics.consentmode.R

/** The views of hive_consent_mode_form.xml, bound by hand the way view binding names them. */
class HiveConsentModeFormBinding private constructor(val root: View) {
    val hiveConsentModeFormRoot = root
    /**
     * requireViewById throws when the id is not in the inflated layout, so a field that no longer
     * matches the layout fails as soon as a binding is built rather than on first use.
     */
    val hiveConsentModeFormDivider: View = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_divider)
    val hiveConsentModeFormDataUsageBtnCheck: AppCompatImageView = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_data_usage_btn_check)
    val hiveConsentModeFormDataUsageTitle: TextView = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_data_usage_title)
    val hiveConsentModeFormDataUsageBtnMeatball: AppCompatImageView = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_data_usage_btn_meatball)
    val hiveConsentModeFormPersonalizationLayout: View = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_personalization_layout)
    val hiveConsentModeFormPersonalizationBtnCheck: AppCompatImageView = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_personalization_btn_check)
    val hiveConsentModeFormPersonalizationTitle: TextView = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_personalization_title)
    val hiveConsentModeFormPersonalizationBtnMeatball: AppCompatImageView = ViewCompat.requireViewById(root, R.id.hive_consent_mode_form_personalization_btn_meatball)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): HiveConsentModeFormBinding {
            // Inflating with attachToParent false still lets the parent shape the root's layout
            // params, and returns the layout root itself rather than the parent.
            val root = inflater.inflate(R.layout.hive_consent_mode_form, parent, false)
            if (attachToParent) {
                // With a null parent nothing is attached, even when attachToParent is true.
                parent?.addView(root)
            }
            return HiveConsentModeFormBinding(root)
        }
    }
}

/*
 * Adapter that draws one row per entry of consentModeUi.consentMode.formList; each row has a
 * data-usage toggle and, for non-main forms, a personalization toggle, each with a title and an
 * info button. Binding reads the current consent statuses and sets check icons, alpha and enabled
 * state; taps are only forwarded to ConsentModeUi, which owns the state changes. The main form's
 * data-usage grant gates every other row: while it is denied, the other rows are drawn unchecked
 * and disabled.
 */
package com.galvivo.analytics.consentmode.ui

import android.app.Activity
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Analytics
import com.galvivo.analytics.consentmode.R
import com.galvivo.analytics.consentmode.databinding.HiveConsentModeFormBinding
import com.galvivo.ui.effect.setTouchEffect

internal class ConsentModeFormUi(private val activity: Activity, private val consentModeUi: ConsentModeUi) : RecyclerView.Adapter<ConsentModeFormUi.ConsentModeFormViewHolder>() {
    /**
     * Rows are reused across positions, so every padding, visibility, icon and enabled value set
     * during binding is set on both branches to clear what an earlier position left behind.
     */
    inner class ConsentModeFormViewHolder(val formBinding: HiveConsentModeFormBinding) : RecyclerView.ViewHolder(formBinding.root) {
        /**
         * Stays null until the first bind, and every tap handler does nothing while it is null;
         * each bind replaces it so taps act on the form now shown.
         */
        var form: Analytics.ConsentMode.ConsentForm? = null

        /** The row's top padding from the layout, given back when a later position reuses the row. */
        val paddingTop = formBinding.hiveConsentModeFormRoot.paddingTop

        init {
            // The check button and the title text both toggle the same data-usage consent.
            formBinding.hiveConsentModeFormDataUsageBtnCheck.setTouchEffect { _ ->
                form?.let { consentModeUi.onDataUsageCheck(it) }
            }
            formBinding.hiveConsentModeFormDataUsageTitle.setOnClickListener {
                form?.let { consentModeUi.onDataUsageCheck(it) }
            }
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setTouchEffect { _ ->
                form?.let {
                    // In required mode the popup title comes from consentModeUi.strings, not from
                    // the form's own title.
                    val title = if (consentModeUi.isRequire) {
                        consentModeUi.strings.dataUsageTitle
                    } else {
                        it.dataUsageTitle
                    }
                    consentModeUi.onDataUsagePopup(title)
                }
            }
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.setTouchEffect { _ ->
                form?.let { consentModeUi.onPersonalizationCheck(it) }
            }
            formBinding.hiveConsentModeFormPersonalizationTitle.setOnClickListener {
                form?.let { consentModeUi.onPersonalizationCheck(it) }
            }
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setTouchEffect { _ ->
                form?.let {
                    val title = if (consentModeUi.isRequire) {
                        consentModeUi.strings.personalizationTitle
                    } else {
                        it.personalizationTitle
                    }
                    consentModeUi.onPersonalizationPopup(title)
                }
            }
        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsentModeFormViewHolder {
        val binding = HiveConsentModeFormBinding.inflate(activity.layoutInflater, parent, false)
        return ConsentModeFormViewHolder(binding)
    }
    override fun onBindViewHolder(holder: ConsentModeFormViewHolder, position: Int) {
        val consentForm = consentModeUi.consentMode.formList[position]
        // Only the first row drops its top padding; a row bound at position 0 and later reused at
        // position 3 gets its layout padding back from paddingTop.
        if (position == 0) {
            holder.formBinding.hiveConsentModeFormRoot.setPadding(0, 0, 0, 0)
        } else {
            holder.formBinding.hiveConsentModeFormRoot.setPadding(0, holder.paddingTop, 0, 0)
        }
        // The main form shows only its data-usage row; the divider and personalization row are
        // hidden, and shown again when the row is reused for another form.
        if (consentForm.isMainForm) {
            holder.formBinding.hiveConsentModeFormDivider.visibility = View.GONE
            holder.formBinding.hiveConsentModeFormPersonalizationLayout.visibility = View.GONE
        } else {
            holder.formBinding.hiveConsentModeFormDivider.visibility = View.VISIBLE
            holder.formBinding.hiveConsentModeFormPersonalizationLayout.visibility = View.VISIBLE
        }

        // field setting
        holder.formBinding.hiveConsentModeFormDataUsageTitle.text = consentForm.dataUsageTitle
        holder.formBinding.hiveConsentModeFormPersonalizationTitle.text = consentForm.personalizationTitle

        // depend dataUsage checked
        val mainDataUsage = consentModeUi.consentMode.formList.firstOrNull { it.isMainForm }?.consentStatus
        // Example: main form denied, so a non-main row shows both toggles unchecked and disabled
        // even if its own status is granted. The main row itself always takes the else branch, so
        // it stays enabled and can be granted again.
        if (mainDataUsage?.isGrantedDataUsage == false && !consentForm.isMainForm) {
            checkOff(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
            checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
            formDataUsage(holder.formBinding, false)
            formPersonalization(holder.formBinding, false)
        } else {
            formDataUsage(holder.formBinding, true)
            // dataUsage granted
            if (consentForm.consentStatus.isGrantedDataUsage) {
                checkOn(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
                formPersonalization(holder.formBinding, true)
                // personalization granted
                if (consentForm.consentStatus.isGrantedPersonalization) {
                    checkOn(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                } else {
                    checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                }
            } else {
                // With data usage denied, personalization is drawn off and disabled whatever its
                // stored value.
                checkOff(holder.formBinding.hiveConsentModeFormDataUsageBtnCheck)
                checkOff(holder.formBinding.hiveConsentModeFormPersonalizationBtnCheck)
                formPersonalization(holder.formBinding, false)
            }
        }
        // Set last, after all views reflect this form, so the tap handlers and the drawn state
        // refer to the same form.
        holder.form = consentForm
    }
    override fun getItemCount(): Int {
        // Read from formList on every call, so the count always matches the list the rows are
        // bound from.
        return consentModeUi.consentMode.formList.size
    }
    /**
     * Enabling restores full alpha and the normal info icon; disabling dims to 0.6 and swaps in
     * the disabled icon from the theme. The divider's alpha follows data usage, so a gated row
     * dims as a whole.
     */
    private fun formDataUsage(formBinding: HiveConsentModeFormBinding, enable: Boolean) {
        if (enable) {
            formBinding.hiveConsentModeFormDataUsageBtnCheck.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageTitle.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.isEnabled = true
            formBinding.hiveConsentModeFormDataUsageBtnCheck.alpha = 1.0f
            formBinding.hiveConsentModeFormDataUsageTitle.alpha = 1.0f
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.alpha = 1.0f
            formBinding.hiveConsentModeFormDivider.alpha = 1.0f
            val value = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatball, value, true)
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setImageDrawable(ContextCompat.getDrawable(activity, value.resourceId))
        } else {
            formBinding.hiveConsentModeFormDataUsageBtnCheck.alpha = 0.6f
            formBinding.hiveConsentModeFormDataUsageTitle.alpha = 0.6f
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.alpha = 0.6f
            formBinding.hiveConsentModeFormDivider.alpha = 0.6f
            val value = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatballDisable, value, true)
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.setImageDrawable(ContextCompat.getDrawable(activity, value.resourceId))
            formBinding.hiveConsentModeFormDataUsageBtnCheck.isEnabled = false
            formBinding.hiveConsentModeFormDataUsageTitle.isEnabled = false
            formBinding.hiveConsentModeFormDataUsageBtnMeatball.isEnabled = false
        }
    }
    /**
     * Same enable and dim rules as formDataUsage, limited to the personalization views; the
     * divider is left to formDataUsage.
     */
    private fun formPersonalization(formBinding: HiveConsentModeFormBinding, enable: Boolean) {
        if (enable) {
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationTitle.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.isEnabled = true
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.alpha = 1.0f
            formBinding.hiveConsentModeFormPersonalizationTitle.alpha = 1.0f
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.alpha = 1.0f
            val value = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatball, value, true)
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setImageDrawable(ContextCompat.getDrawable(activity, value.resourceId))
        } else {
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.alpha = 0.6f
            formBinding.hiveConsentModeFormPersonalizationTitle.alpha = 0.6f
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.alpha = 0.6f
            val value = TypedValue()
            activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonMeatballDisable, value, true)
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.setImageDrawable(ContextCompat.getDrawable(activity, value.resourceId))
            formBinding.hiveConsentModeFormPersonalizationBtnCheck.isEnabled = false
            formBinding.hiveConsentModeFormPersonalizationTitle.isEnabled = false
            formBinding.hiveConsentModeFormPersonalizationBtnMeatball.isEnabled = false
        }
    }
    /**
     * The check icons come from theme attributes, so the active theme decides which drawables are
     * used for on and off.
     */
    private fun checkOn(view: AppCompatImageView) {
        val value = TypedValue()
        activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonCheckOn, value, true)
        view.setImageDrawable(ContextCompat.getDrawable(activity, value.resourceId))
    }
    private fun checkOff(view: AppCompatImageView) {
        val value = TypedValue()
        activity.theme.resolveAttribute(R.attr.hiveConsentModeButtonCheckOff, value, true)
        view.setImageDrawable(ContextCompat.getDrawable(activity, value.resourceId))
    }
}

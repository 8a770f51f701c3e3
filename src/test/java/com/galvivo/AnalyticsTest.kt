/*
 * Drives the analytics consent screen under Robolectric: each test starts showConsentMode from a
 * host activity, builds the HiveUiActivity that call launched, taps its views and checks what the
 * listener wrote into the result and statusList fields. The mode holds two forms, "main" flagged
 * as the main form and "ads", so the list shows two rows. The helpers find views by their position
 * on the screen and by row and view id. Every tap idles the main looper, so posted work runs
 * before the next assertion reads any state.
 */
package com.galvivo

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Analytics.ConsentMode
import com.galvivo.base.Android
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * The activity is set up before Android.initialize receives it, so the library has a host to
     * start the consent screen from; shadowOf(game) later reads the intents it started.
     */
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get().also { Android.initialize(it) }
    /**
     * Stays null until the listener fires, so assertNull(result) shows that no callback was made.
     */
    private var result: ResultAPI? = null
    private var statusList: List<ConsentMode.ConsentStatus> = listOf()
    /**
     * The "main" form comes first and is the main one; the first test expects each status to
     * expire at least 29 days out, in line with the 30 passed in form().
     */
    private val mode = ConsentMode(listOf(form("main", true), form("ads", false)), "https://example.com/privacy")

    /**
     * The titles are "$name data" and "$name ads", so the "ads" form's second title is "ads ads",
     * the title the meatball dialog is expected to show.
     */
    private fun form(name: String, isMain: Boolean) = ConsentMode.ConsentForm(name, isMain, "$name data", "$name ads", 30)

    /** Starts the flow as a game does and builds the screen it launched. */
    private fun show(isRequire: Boolean): HiveUiActivity {
        // The listener's parameters shadow the test's fields, hence the this@AnalyticsTest
        // qualifier on each write.
        Analytics.showConsentMode(mode, isRequire, object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: ResultAPI, statusList: List<ConsentMode.ConsentStatus>) {
                this@AnalyticsTest.result = result
                this@AnalyticsTest.statusList = statusList
            }
        })
        return nextScreen()
    }

    /**
     * Builds the screen from the intent the game started most recently, then idles so the list
     * lays out its rows before callers look them up.
     */
    private fun nextScreen() = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Screen children: 0 the forms' list, 1 privacy policy, 2 submit, 3 close. */
    private fun HiveUiActivity.child(index: Int) = (requireViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(index)

    /**
     * Indexes the RecyclerView's attached children, so only rows already laid out can be reached;
     * requireViewById throws if the row lacks the id.
     */
    private fun HiveUiActivity.row(row: Int, id: Int): View = (child(0) as RecyclerView).getChildAt(row).requireViewById(id)

    private fun tap(view: View) = view.performClick().also { idle() }

    private val dataUsage = R.id.hive_consent_mode_form_data_usage_btn_check
    private val personalization = R.id.hive_consent_mode_form_personalization_btn_check

    /**
     * All switches start off: main data usage on, then the ads title tap turns on ads data usage
     * like its check button does, then ads personalization, giving (true,false) and (true,true).
     */
    @Test
    fun showConsentModeReportsEachFormsStatusOnSubmit() {
        val screen = show(false)
        tap(screen.row(0, dataUsage))
        tap(screen.row(1, R.id.hive_consent_mode_form_data_usage_title))
        tap(screen.row(1, personalization))
        tap(screen.row(1, R.id.hive_consent_mode_form_personalization_btn_meatball))
        // The meatball button opens an alert dialog titled with the form's second text.
        assertEquals("ads ads", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        tap(screen.child(1))
        // The privacy policy tap starts another HiveUiActivity, and that screen's own next started
        // intent carries the policy URL.
        assertEquals("https://example.com/privacy", shadowOf(nextScreen()).nextStartedActivity.dataString)
        tap(screen.child(2))
        assertTrue(result!!.isSuccess())
        assertEquals(listOf("main", "ads"), statusList.map { it.providerName })
        assertEquals(listOf(true to false, true to true), statusList.map { it.isGrantedDataUsage to it.isGrantedPersonalization })
        // 29 days of 86,400,000 ms each, so an expiry based on the 30 given per form passes even
        // if the clock moves while the test runs.
        assertTrue(statusList.all { it.expireTime > System.currentTimeMillis() + 29 * 86_400_000L })
        assertTrue(screen.isFinishing)
    }

    /**
     * The ads personalization tap is ignored while ads data usage is off, and ads data usage stays
     * disabled until main data usage is on; turning ads data usage back off also clears its
     * personalization.
     */
    @Test
    fun personalizationNeedsDataUsageAndMainDataUsageOffDisablesOtherRows() {
        val screen = show(false)
        // The status is read from the mode object the test passed in, so the screen changes the
        // caller's forms in place.
        val ads = mode.formList[1].consentStatus
        tap(screen.row(1, personalization))
        assertFalse(ads.isGrantedPersonalization)
        assertFalse(screen.row(1, dataUsage).isEnabled)
        tap(screen.row(0, dataUsage))
        assertTrue(screen.row(1, dataUsage).isEnabled)
        tap(screen.row(1, dataUsage))
        tap(screen.row(1, personalization))
        assertTrue(ads.isGrantedPersonalization)
        tap(screen.row(1, dataUsage))
        assertFalse(ads.isGrantedDataUsage || ads.isGrantedPersonalization)
    }

    /**
     * Rebinding the main row's holder to position 1 checks that binding always sets the
     * personalization layout's visibility, rather than keeping whatever the main form's row
     * showed; the cast is unchecked because adapter is typed Adapter<*>.
     */
    @Test
    @Suppress("UNCHECKED_CAST")
    fun theMainFormsRowRecycledForAnotherFormShowsItsPersonalization() {
        val list = show(false).child(0) as RecyclerView
        val mainRow = list.getChildViewHolder(list.getChildAt(0))
        (list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(mainRow, 1)
        assertEquals(View.VISIBLE, mainRow.itemView.requireViewById<View>(R.id.hive_consent_mode_form_personalization_layout).visibility)
    }

    /**
     * With isRequire true, close finishes the screen without calling the listener and starts a
     * fresh screen listing both forms; with false, close reports AnalyticsConsentModeCanceled and
     * an empty status list.
     */
    @Test
    fun closeCancelsOrWithIsRequireShowsTheScreenAgain() {
        val required = show(true)
        tap(required.child(3))
        assertNull(result)
        assertTrue(required.isFinishing)
        assertEquals(2, (nextScreen().child(0) as RecyclerView).adapter!!.itemCount)
        val optional = show(false)
        tap(optional.child(3))
        assertEquals(ResultAPI.Code.AnalyticsConsentModeCanceled, result!!.code)
        assertTrue(statusList.isEmpty() && optional.isFinishing)
    }
}

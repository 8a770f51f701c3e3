/*
 * Tests PlatformHelper's share sheet, runtime permission request, in-app browser and update
 * completion under Robolectric. One listener object implements all three callback interfaces and
 * stores what it receives in got, in a different shape per callback, so each test compares got
 * after a call. Calls that need a screen start a HiveUiActivity, which hiveUi builds from the
 * game's last started intent. The tests then drive that screen's result callbacks by hand and idle
 * the main looper.
 */
package com.galvivo

import android.Manifest.permission.ACCESS_FINE_LOCATION as FINE
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.browser.customtabs.CustomTabsIntent
import appupdate.AppUpdateService
import com.galvivo.PlatformHelper.InAppBrowserParam.Builder
import com.galvivo.base.Android
import com.galvivo.platformhelper.PlatformShare
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformHelperTest {
    private val game = Robolectric.buildActivity(Activity::class.java).setup().get().also { Android.initialize(it) }
    private val pm = shadowOf(game.packageManager)
    /**
     * Holds the last callback's value: a Boolean? from share, "code granted denied" from the
     * permission request, or the result code's name from the browser.
     */
    private var got: Any? = null
    private val listener = object : PlatformHelper.PlatformHelperListener, PlatformHelper.RequestUserPermissionsListener,
        PlatformHelper.InAppBrowserListener {
        override fun onShare(isSuccess: Boolean?) { got = isSuccess }
        override fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>) {
            got = "${result.code} $granted $denied"
        }
        override fun onInAppBrowser(result: ResultAPI) { got = result.code.name }
    }

    /**
     * Registers an activity in package "b" for the intent, so lookups for that intent find a
     * handler.
     */
    private fun resolve(intent: Intent) =
        pm.addResolveInfoForIntent(intent, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b" } })

    private fun hiveUi() = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(game).nextStartedActivity).setup().get()

    /**
     * Opens the page, answers the page's request with result code 0 and idles, then checks that
     * the screen finished, reported Success and opened the URL; the page intent is returned so
     * callers can inspect its extras.
     */
    private fun browse(param: PlatformHelper.InAppBrowserParam): Intent {
        PlatformHelper.showInAppBrowser(param, listener)
        val ui = hiveUi()
        val opened = shadowOf(ui).nextStartedActivityForResult.intent
        shadowOf(ui).receiveResult(opened, 0, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ui.isFinishing && got == "Success" && opened.dataString == "https://a.b")
        return opened
    }

    /**
     * With no handler for ACTION_SEND_MULTIPLE of any type, share reports false. Once one is
     * registered, the started intent wraps the share intent in EXTRA_INTENT, carrying the text and
     * both media URIs.
     */
    @Test
    fun shareOpensTheShareSheet() {
        val media = listOf(Uri.parse("content://a/1"), Uri.parse("content://a/2"))
        PlatformHelper.share(PlatformShare("hi", media), listener)
        assertEquals(false, got)
        resolve(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*"))
        PlatformHelper.share(PlatformShare("hi", media), listener)
        val sent = shadowOf(game).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(got == true && sent.getStringExtra(Intent.EXTRA_TEXT) == "hi")
        assertEquals(media, sent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    /**
     * An empty list gives CommonInvalidParam. CAMERA is already granted, so only FINE is
     * requested; answering -1 (PackageManager.PERMISSION_DENIED) reports Success with CAMERA
     * granted and FINE denied.
     */
    @Test
    fun requestUserPermissionsAsksTheOnesNotGranted() {
        PlatformHelper.requestUserPermissions(listOf(), listener)
        assertEquals("CommonInvalidParam [] []", got)
        shadowOf(game.application).grantPermissions(CAMERA)
        PlatformHelper.requestUserPermissions(listOf(CAMERA, FINE), listener)
        val ui = hiveUi()
        val asked = shadowOf(ui).lastRequestedPermission
        assertEquals(listOf(FINE), asked.requestedPermissions.toList())
        ui.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Success [$CAMERA] [$FINE]", got)
    }

    /**
     * Package "b" both handles http links and exports a service for the custom tabs action, which
     * is what lets a custom tab be chosen. "#ff0000" reaches the tab as the ARGB int 0xffff0000.
     */
    @Test
    fun showInAppBrowserOpensACustomTab() {
        resolve(Intent(Intent.ACTION_VIEW, Uri.parse("http://")))
        val service = ComponentName("b", "S")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        val tab = browse(Builder("https://a.b").setNavigationColor("#ff0000").setUrlBarHiding(false).build())
        assertEquals(0xffff0000.toInt(), tab.getIntExtra(CustomTabsIntent.EXTRA_NAVIGATION_BAR_COLOR, 0))
        assertFalse(tab.getBooleanExtra(CustomTabsIntent.EXTRA_ENABLE_URLBAR_HIDING, true))
    }

    /**
     * A blank URL is rejected. With no custom tabs service registered and auto redirect off, the
     * call reports CommonNotSupported; with the default setting the page still opens, without a
     * custom tabs session extra.
     */
    @Test
    fun withoutCustomTabsAPlainBrowserIfAllowed() {
        PlatformHelper.showInAppBrowser(Builder(" ").build(), listener)
        assertEquals("CommonInvalidParam", got)
        PlatformHelper.showInAppBrowser(Builder("https://a.b").setAutoRedirectToExternalBrowser(false).build(), listener)
        assertEquals("CommonNotSupported", got)
        assertFalse(browse(Builder("https://a.b").build()).hasExtra(CustomTabsIntent.EXTRA_SESSION))
    }

    /**
     * Neither the call before the download nor completeUpdate(2) sets installed; only the
     * no-argument call after downloaded becomes true does.
     */
    @Test
    fun completeUpdateInstallsNow() {
        AppUpdateService.downloaded = false
        PlatformHelper.completeUpdate()
        AppUpdateService.downloaded = true
        PlatformHelper.completeUpdate(2)
        assertFalse(AppUpdateService.installed)
        PlatformHelper.completeUpdate()
        assertTrue(AppUpdateService.installed)
    }
}

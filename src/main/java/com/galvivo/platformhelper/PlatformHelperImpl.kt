/*
 * Runs PlatformHelper's share, permission, update and browser jobs from the game's activity.
 * Anything needing a result from another screen goes through HiveUiActivity.launchForResult, which
 * calls back once the screen returns. Bad input is reported to the listener with a
 * CommonInvalidParam result and starts nothing.
 */
package com.galvivo.platformhelper

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import appupdate.AppUpdateService
import com.galvivo.PlatformHelper.InAppBrowserListener
import com.galvivo.PlatformHelper.InAppBrowserParam
import com.galvivo.PlatformHelper.PlatformHelperListener
import com.galvivo.PlatformHelper.RequestUserPermissionsListener
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity

/** PlatformHelper's jobs, done from the game's activity (Android.activity). */
internal object PlatformHelperImpl {
    fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
        val activity = Android.activity!!
        val media = platformShare.media
        val intent = Intent(if (media.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND)
            .setType(if (media.isEmpty()) "text/plain" else "*/*")
            .putExtra(Intent.EXTRA_TEXT, platformShare.text)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Several media go in as an ArrayList under EXTRA_STREAM, and a single one as one Uri.
        if (media.size > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(media))
        } else if (media.size == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, media[0])
        }
        // If no installed activity accepts the intent, the listener gets false and no chooser
        // opens.
        if (activity.packageManager.queryIntentActivities(intent, 0).isEmpty()) {
            LoggerImpl.w("[PlatformHelper] share: nothing can take it")
            listener.onShare(false)
            return
        }
        activity.startActivity(Intent.createChooser(intent, null))
        // true only means the chooser was started, not that anything was shared.
        listener.onShare(true)
    }

    /** Reports the granted ones without asking and asks Android for the rest. */
    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        // An empty request list is refused with empty lists, and Android is not asked.
        if (requests.isEmpty()) {
            listener.onRequestUserPermissions(ResultAPI(-1, ResultAPI.Code.CommonInvalidParam, "requests is empty"), listOf(), listOf())
            return
        }
        // Permissions already granted are kept out of the request to Android.
        val (granted, asked) = requests.partition {
            ContextCompat.checkSelfPermission(Android.activity!!, it) == PackageManager.PERMISSION_GRANTED
        }
        HiveUiActivity.launchForResult(Android.activity!!, ActivityResultContracts.RequestMultiplePermissions(), asked.toTypedArray()) { results ->
            val (yes, no) = asked.partition { results[it] == true }
            // For example, requests [A, B, C] with A already granted, B allowed and C denied give
            // granted [A, B] and denied [C]; already-granted ones come first.
            listener.onRequestUserPermissions(ResultAPI(), granted + yes, no)
        }
    }

    /** Installs an update the app store has downloaded when completeState is 1 (now). */
    fun completeUpdate(completeState: Int) {
        // Any other state, or an update not yet downloaded, does nothing.
        if (completeState == 1 && AppUpdateService.downloaded) {
            AppUpdateService.completeUpdate()
        }
    }

    /** A Custom Tab, else a plain browser if allowed; the listener is told when the user comes back. */
    fun showInAppBrowser(param: InAppBrowserParam, listener: InAppBrowserListener) {
        // A blank url is refused before any browser is chosen.
        if (param.url.isBlank()) {
            listener.onInAppBrowser(ResultAPI(-1, ResultAPI.Code.CommonInvalidParam, "url is blank"))
            return
        }
        // getPackageName returns null when no installed browser offers Custom Tabs.
        val intent = if (CustomTabsClient.getPackageName(Android.activity!!, null) != null) {
            val builder = CustomTabsIntent.Builder().setUrlBarHidingEnabled(param.urlBarHiding)
            param.navigationColor?.let {
                // navigationColor must be a string Color.parseColor accepts, such as "#RRGGBB".
                builder.setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setNavigationBarColor(Color.parseColor(it)).build())
            }
            builder.build().intent
        } else if (param.autoRedirectToExternalBrowser) {
            // The plain view intent gets its url set below, like the Custom Tab intent does.
            Intent(Intent.ACTION_VIEW)
        } else {
            listener.onInAppBrowser(ResultAPI(-1, ResultAPI.Code.CommonNotSupported, "no browser supports Custom Tabs"))
            return
        }
        intent.data = Uri.parse(param.url)
        // Any return from the browser reports success; the activity result is not inspected.
        HiveUiActivity.launchForResult(Android.activity!!, ActivityResultContracts.StartActivityForResult(), intent) {
            listener.onInAppBrowser(ResultAPI())
        }
    }
}

/*
 * Lists every permission the app's manifest requests and sorts each into Common or a dangerous
 * category. For each one it looks up a title and a text from string resources named after the
 * category. The filled view data is then posted to the listener on the main thread.
 */
package com.galvivo.permission

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import com.galvivo.Permission
import com.galvivo.Permission.PermissionCategory.*
import com.galvivo.R
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.logger.LoggerImpl

/** The permission notice: what the app's manifest requests, dangerous ones by category. */
object PermissionImpl {
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Requires Android.initialize to have run; otherwise the !! throws.
        val activity = Android.activity!!
        val pm = activity.packageManager
        val data = Permission.PermissionViewData(activity.getString(R.string.permission_contents), arrayListOf(), arrayListOf())
        // requestedPermissions is null when the manifest requests nothing, which leaves both lists
        // empty.
        pm.getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.forEach { name ->
            val category = if (isDangerous(pm, name)) categoryOf(name) else Common
            // Builds resource names such as "permission_camera_title". A category without that
            // string gives getIdentifier 0, and getString then fails.
            fun text(part: String) = activity.getString(activity.resources.getIdentifier("permission_${category.name.lowercase()}_$part", "string", activity.packageName))
            (if (category == Common) data.commons else data.permissions).add(Permission.PermissionViewUnitData(text("title"), text("contents"), name, category))
        }
        LoggerImpl.d("[PermissionImpl] $data")
        // Posted through the main looper, so the listener runs later even when this is called on
        // the main thread.
        Android.runOnMain { listener.onPermissionViewData(ResultAPI(), data) }
    }

    /** Undefined permissions can't be asked for either. */
    private fun isDangerous(pm: PackageManager, name: String) = try {
        (pm.getPermissionInfo(name, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS
    } catch (e: PackageManager.NameNotFoundException) {
        // A permission unknown to the system counts as not dangerous and goes to Common.
        false
    }

    /** For dangerous permissions only. */
    private fun categoryOf(name: String) = when {
        "CAMERA" in name -> Camera
        "CONTACTS" in name || "ACCOUNTS" in name -> Contacts
        "MEDIA_IMAGES" in name || "MEDIA_VIDEO" in name || "MEDIA_VISUAL" in name -> Photo
        "LOCATION" in name -> Location
        "RECORD_AUDIO" in name -> Microphone
        "PHONE" in name || "CALL" in name || "VOICEMAIL" in name || "SIP" in name -> Phone
        "NOTIFICATIONS" in name -> Push
        "STORAGE" in name || "MEDIA_AUDIO" in name -> Storage
        else -> Other
    }
}

/*
 * Checks that requestPermissionViewData splits the package's permissions into the listed ones and
 * the common ones, each tagged with a category and carrying non-empty title and contents text. The
 * platform's permission definitions are loaded into the package manager shadow first, then the
 * main looper is idled so the callback has run before the result is read.
 */
package com.galvivo

import android.Manifest.permission.*
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.galvivo.Permission.PermissionCategory.*
import com.galvivo.base.Android
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionTest {
    @Test
    fun manifestPermissionsByCategory() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Android.initialize(activity)
        // Robolectric lacks the platform's permission definitions.
        val pm = activity.packageManager
        // Reads the permission infos from the framework APK on the host; if that file is missing
        // or unreadable, the !! throws and the test errors.
        pm.getPackageArchiveInfo("/usr/share/android-framework-res/framework-res.apk", PackageManager.GET_PERMISSIONS)!!
            .permissions!!.forEach(shadowOf(pm)::addPermissionInfo)
        lateinit var got: Permission.PermissionViewData
        Permission.requestPermissionViewData(object : Permission.PermissionViewDataListener {
            override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData) {
                // got is only set on success, so a failed callback leaves it uninitialized and the
                // later read throws.
                if (result.isSuccess()) got = data
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // Expects CAMERA and ACCESS_FINE_LOCATION in the main list under Camera and Location, in
        // that order, and INTERNET alone in the commons under Common.
        assertEquals(listOf(listOf(CAMERA to Camera, ACCESS_FINE_LOCATION to Location), listOf(INTERNET to Common)),
            listOf(got.permissions, got.commons).map { units -> units.map { it.nativePermissionName to it.permissionCategory } })
        assertTrue((got.permissions + got.commons).all { it.title.isNotEmpty() && it.contents.isNotEmpty() } && got.contents.isNotEmpty())
    }
}

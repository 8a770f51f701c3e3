/*
 * Deprecated public entry point for permission view data: its single request method logs the call,
 * forwards the listener to PermissionImpl, then logs the return. The nested types describe the
 * result, a PermissionViewData holding introductory text and two lists of per-permission units,
 * each tagged with a PermissionCategory.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl

@Deprecated(
    message = "4.16.2, GCPSDK4-906"
)
object Permission {
    val TAG = Permission::class.java.simpleName

    @Deprecated(
        message = "4.16.2, GCPSDK4-906"
    )
    fun requestPermissionViewData(listener: PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")
        PermissionImpl.requestPermissionViewData(listener = listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated(
        message = "4.16.2, GCPSDK4-906"
    )
    /**
     * Each category carries an explicit id instead of relying on ordinal, so reordering the
     * constants leaves the ids unchanged.
     */
    enum class PermissionCategory(val id: Int) {
        Camera(1),
        Contacts(2),
        Location(3),
        Microphone(4),
        Phone(5),
        Photo(6),
        Push(7),
        Storage(8),
        Common(9),
        Other(99999)
    }

    @Deprecated(
        message = "4.16.2, GCPSDK4-906"
    )
    interface PermissionViewDataListener {
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData)
    }

    @Deprecated(
        message = "4.16.2, GCPSDK4-906"
    )
    class PermissionViewData(
        var contents: String,
        var permissions: ArrayList<PermissionViewUnitData>,
        var commons: ArrayList<PermissionViewUnitData>
    ) {
        /**
         * Builds a multi-line dump: a header, the contents text, then for each unit its title,
         * contents, native name and category name, one per line with a blank line before each
         * unit; with both lists empty only the header and contents appear.
         */
        override fun toString(): String {
            val sb = StringBuilder()
            sb.append("\n==== PermissionViewData ====\n")
            sb.append("\n")
            sb.append(contents)
            sb.append("\n")
            for (data in permissions) {
                sb.append("\n")
                sb.append(data.title)
                sb.append("\n")
                sb.append(data.contents)
                sb.append("\n")
                sb.append(data.nativePermissionName)
                sb.append("\n")
                sb.append(data.permissionCategory)
                sb.append("\n")
            }
            // Commons are printed in the same format as permissions, so the dump does not show
            // which list a unit came from.
            for (data in commons) {
                sb.append("\n")
                sb.append(data.title)
                sb.append("\n")
                sb.append(data.contents)
                sb.append("\n")
                sb.append(data.nativePermissionName)
                sb.append("\n")
                sb.append(data.permissionCategory)
                sb.append("\n")
            }
            return sb.toString()
        }
    }

    @Deprecated(
        message = "4.16.2, GCPSDK4-906"
    )
    class PermissionViewUnitData(
        var title: String,
        var contents: String,
        var nativePermissionName: String,
        var permissionCategory: PermissionCategory
    )
}

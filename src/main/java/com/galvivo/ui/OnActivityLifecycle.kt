package com.galvivo.ui

import android.app.Activity
import android.os.Bundle

/** What a HiveUiActivity does, handed to HiveUiActivity.launch. */
abstract class OnActivityLifecycle {
    internal var calledFinish = false

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

    open fun onDestroy(activity: Activity) {}

    /** Whether the activity was finished on purpose rather than destroyed by the system or back. */
    fun isCalledFinish(): Boolean = calledFinish
}

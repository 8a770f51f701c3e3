/*
 * launch stores an OnActivityLifecycle in a static map under a new id and passes that id to
 * HiveUiActivity as an intent extra. onCreate removes the entry by that id, so each lifecycle
 * drives a single creation. launchForResult builds on this to run an ActivityResultContract from a
 * see-through HiveUiActivity that finishes when the result arrives.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.R

/**
 * The SDK's own activity: it hands its onCreate and onDestroy to the OnActivityLifecycle given to
 * [launch]. The extra "hive_ui_clear_background" gives it a see-through background.
 */
class HiveUiActivity : AppCompatActivity() {
    private var lifecycle: OnActivityLifecycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate for it to take effect.
        if (intent.getBooleanExtra("hive_ui_clear_background", false)) {
            setTheme(R.style.Theme_Hive_Clear)
        }
        super.onCreate(savedInstanceState)
        // remove makes the entry one-shot: a later onCreate for the same intent finds nothing and
        // finishes at once.
        lifecycle = lifecycles.remove(intent.getIntExtra(EXTRA_ID, 0))
        lifecycle?.onCreate(this, savedInstanceState) ?: finish()
    }

    override fun finish() {
        // Marks the lifecycle so that isCalledFinish can tell an explicit finish from other ways
        // of being destroyed.
        lifecycle?.calledFinish = true
        super.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycle?.onDestroy(this)
    }

    companion object {
        private const val EXTRA_ID = "hive_ui_lifecycle_id"
        /**
         * Shared by all launches; ids start at 1, so the default 0 read in onCreate never matches
         * one.
         */
        private val lifecycles = HashMap<Int, OnActivityLifecycle>()
        private var lastId = 0

        fun launch(parentActivity: Activity, extras: Intent, lifecycle: OnActivityLifecycle) {
            // The id is stored before the activity starts, so onCreate can find it.
            lifecycles[++lastId] = lifecycle
            val intent = Intent(parentActivity, HiveUiActivity::class.java).putExtras(extras).putExtra(EXTRA_ID, lastId)
            parentActivity.startActivity(intent)
        }

        /** Launches [input] from a see-through HiveUiActivity, which finishes and hands the result to [done]. */
        fun <I, O> launchForResult(parentActivity: Activity, contract: ActivityResultContract<I, O>, input: I, done: (O) -> Unit) {
            launch(parentActivity, Intent().putExtra("hive_ui_clear_background", true), object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    (activity as HiveUiActivity).registerForActivityResult(contract) {
                        // The activity finishes before done runs, so done sees the caller's screen
                        // again.
                        activity.finish()
                        done(it)
                    }.launch(input)
                }
            })
        }
    }
}

/*
 * Writes SDK messages to android.util.Log under the single tag "Hive", each prefixed with "[tag]"
 * apart from the d and w calls.
 */
package com.galvivo.logger

import android.util.Log

/** The SDK's log, onto android.util.Log under one tag. */
object LoggerImpl {
    private const val TAG = "Hive"

    fun apiCalledLog(tag: String, message: String) = Log.i(TAG, "[$tag] called: $message")

    fun apiReturnLog(tag: String, message: String) = Log.i(TAG, "[$tag] return: $message")

    fun iL(tag: String, message: String) = Log.i(TAG, "[$tag] $message")

    /**
     * Writes exactly what iL writes.
     */
    fun i(tag: String, message: String) = Log.i(TAG, "[$tag] $message")

    fun d(message: String) = Log.d(TAG, message)

    fun w(message: String) = Log.w(TAG, message)
}

package com.galvivo.base

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

/**
 * The SDK's hold on Android: the game hands over its activity with [initialize] before
 * AuthV4.setup, and every part that shows something or keeps something uses it.
 */
@SuppressLint("StaticFieldLeak")
object Android {
    @JvmStatic
    var activity: Activity? = null
        private set

    @JvmStatic
    fun initialize(activity: Activity) {
        this.activity = activity
    }

    /** The SDK's own storage in the app (did, agreement, saved session). */
    val prefs: SharedPreferences
        get() = activity!!.getSharedPreferences("hive", Context.MODE_PRIVATE)

    fun runOnMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /** Java serialization of [obj] as hex text, read back by [deserialize]. */
    fun serialize(obj: Serializable): String {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(obj) }
        return bytes.toByteArray().joinToString("") { "%02x".format(it) }
    }

    fun deserialize(hexString: String): Any? {
        val bytes = hexString.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() }
    }
}

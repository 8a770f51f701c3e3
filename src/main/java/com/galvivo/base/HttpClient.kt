package com.galvivo.base

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The SDK's client of the sign-in server at Configuration.serverUrl: a JSON POST off the main
 * thread, the answer handed to the callback on the main thread. An answer with "error" is a
 * failed call.
 */
object HttpClient {
    private val executor = Executors.newSingleThreadExecutor()

    fun post(path: String, body: JSONObject, callback: (ResultAPI, JSONObject) -> Unit) {
        executor.execute {
            var json = JSONObject()
            val result = try {
                val connection = URL("${Configuration.serverUrl}/$path").openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                if (json.has("error")) {
                    ResultAPI(-8, ResultAPI.Code.CommonServerError, json.getString("error"))
                } else {
                    ResultAPI()
                }
            } catch (e: Exception) {
                ResultAPI(-4, ResultAPI.Code.CommonNetworkError, e.toString())
            }
            Android.runOnMain { callback(result, json) }
        }
    }
}

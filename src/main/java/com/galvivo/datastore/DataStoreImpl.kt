/*
 * Checks keys on the device, then sends each call through request. request needs a signed-in
 * player, puts that player's session into the JSON body, and lets each call add its own fields.
 * The server's JSON answer is turned into the value the listener expects. A bad key, or no
 * signed-in player, reaches the listener's failure path without any request being made.
 */
package com.galvivo.datastore

import com.galvivo.DataStore.DataStoreGetListener
import com.galvivo.DataStore.DataStoreMyDataListener
import com.galvivo.DataStore.DataStoreSetListener
import com.galvivo.DataStore.DataStoreUsersDataListener
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.HttpClient
import com.galvivo.module.interfaces.HiveDataStore
import org.json.JSONObject

/** The signed-in player's values, kept on the sign-in server. */
object DataStoreImpl : HiveDataStore {
    override fun set(key: String?, value: String?, listener: DataStoreSetListener) {
        // A null or blank key fails locally. A null value is stored as the empty string through
        // the map overload.
        if (key.isNullOrBlank()) return listener.onDataStoreSet(invalidKey())
        set(mapOf(key to (value ?: "")), listener)
    }

    override fun set(data: Map<String, String>, listener: DataStoreSetListener) {
        // One blank key refuses the whole batch, and an empty map is refused too; nothing is sent
        // in either case.
        if (data.isEmpty() || data.keys.any { it.isBlank() }) return listener.onDataStoreSet(invalidKey())
        // Both the no-player failure and the server's answer arrive at onDataStoreSet.
        request("data/set", { it.put("data", JSONObject(data)) }, listener::onDataStoreSet) { result, _ -> listener.onDataStoreSet(result) }
    }

    override fun get(key: String?, listener: DataStoreGetListener) {
        if (key.isNullOrBlank()) return listener.onDataStoreGet(invalidKey(), null)
        // optString with a null fallback hands the listener null when the answer has no "value".
        request("data/get", { it.put("key", key) }, { listener.onDataStoreGet(it, null) }) { result, json ->
            listener.onDataStoreGet(result, json.optString("value", null))
        }
    }

    override fun getMyData(listener: DataStoreMyDataListener) {
        // The body is the session alone, with nothing added.
        request("data/my", { it }, { listener.onDataStoreMyData(it, mapOf()) }) { result, json ->
            listener.onDataStoreMyData(result, map(json) { it })
        }
    }

    override fun getUsersData(key: String?, listener: DataStoreUsersDataListener) {
        // The key is echoed back even when it is null or blank.
        if (key.isNullOrBlank()) return listener.onDataStoreUsersData(invalidKey(), key, mapOf())
        // Each key under the answer's "data" is converted with toLong before it reaches the
        // listener.
        request("data/users", { it.put("key", key) }, { listener.onDataStoreUsersData(it, key, mapOf()) }) { result, json ->
            listener.onDataStoreUsersData(result, key, map(json) { it.toLong() })
        }
    }

    /** A request for the signed-in player, body added to its session; fail gets the error when nobody is signed in. */
    private fun request(path: String, body: (JSONObject) -> JSONObject, fail: (ResultAPI) -> Unit, callback: (ResultAPI, JSONObject) -> Unit) {
        // body receives the session JSON, so its fields sit next to the session's in one object.
        AuthV4Impl.withPlayer(fail) { player -> HttpClient.post(path, body(AuthV4Impl.session(player)), callback) }
    }

    private fun <K> map(json: JSONObject, key: (String) -> K): Map<K, String> {
        // An answer without "data" gives an empty map. For example, {"data":{"a":"1"}} becomes
        // {"a" to "1"}.
        val data = json.optJSONObject("data") ?: JSONObject()
        return data.keys().asSequence().associate { key(it) to data.getString(it) }
    }

    private fun invalidKey() = ResultAPI(-1, ResultAPI.Code.CommonInvalidParam, "The key is null or blank.")
}

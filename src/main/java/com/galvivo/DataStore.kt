/*
 * Static facade that forwards each data store request to a HiveDataStore obtained lazily from
 * createDataStore. When that instance is null, each method instead calls its listener right away
 * with a library-missing ResultAPI and an empty result, either null data or an empty map.
 */
package com.galvivo

import com.galvivo.datastore.DataStoreImpl
import com.galvivo.module.interfaces.HiveDataStore

object DataStore {
    @JvmStatic
    fun set(key: String?, value: String?, listener: DataStoreSetListener) {
        // The elvis fallback fires when dataStore is null, so the listener still gets a callback
        // carrying the error.
        dataStore?.set(key = key, value = value, listener = listener)
            ?: listener.onDataStoreSet(result = libraryMissingError)
    }

    @JvmStatic
    fun set(data: Map<String, String>, listener: DataStoreSetListener) {
        dataStore?.set(data = data, listener = listener)
            ?: listener.onDataStoreSet(result = libraryMissingError)
    }

    @JvmStatic
    fun get(key: String?, listener: DataStoreGetListener) {
        dataStore?.get(key = key, listener = listener)
            ?: listener.onDataStoreGet(result = libraryMissingError, data = null)
    }

    @JvmStatic
    fun getMyData(listener: DataStoreMyDataListener) {
        dataStore?.getMyData(listener = listener)
            ?: listener.onDataStoreMyData(result = libraryMissingError, myData = mapOf())
    }

    @JvmStatic
    fun getUsersData(key: String?, listener: DataStoreUsersDataListener) {
        dataStore?.getUsersData(key = key, listener = listener)
            ?: listener.onDataStoreUsersData(result = libraryMissingError, key = key, usersData = mapOf())
    }

    /**
     * Kotlin's lazy runs createDataStore once, on first access, and caches the result, including
     * null, so a missing store is not looked up again.
     */
    private val dataStore: HiveDataStore? by lazy { createDataStore() }

    private val libraryMissingError: ResultAPI
        get() = ResultAPI(
            -13,
            code = ResultAPI.Code.CommonLibraryMissing,
            message = "DataStore library missing."
        )

    interface DataStoreSetListener {
        fun onDataStoreSet(result: ResultAPI)
    }

    interface DataStoreGetListener {
        fun onDataStoreGet(result: ResultAPI, data: String?)
    }

    interface DataStoreMyDataListener {
        fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>)
    }

    interface DataStoreUsersDataListener {
        fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>)
    }
}

/** The SDK's data store. */
internal fun createDataStore(): HiveDataStore? = DataStoreImpl

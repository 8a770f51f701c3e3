/*
 * Declares the data store's calls. Each one reports through its listener rather than a return
 * value, and single keys may be passed as null.
 */
package com.galvivo.module.interfaces

import com.galvivo.DataStore.DataStoreGetListener
import com.galvivo.DataStore.DataStoreMyDataListener
import com.galvivo.DataStore.DataStoreSetListener
import com.galvivo.DataStore.DataStoreUsersDataListener

/** The data store behind DataStore. */
interface HiveDataStore {
    fun set(key: String?, value: String?, listener: DataStoreSetListener)

    fun set(data: Map<String, String>, listener: DataStoreSetListener)

    fun get(key: String?, listener: DataStoreGetListener)

    fun getMyData(listener: DataStoreMyDataListener)

    fun getUsersData(key: String?, listener: DataStoreUsersDataListener)
}

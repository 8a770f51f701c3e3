/*
 * Checks the per-player key-value store against the test server: values written while one player
 * is signed in are read back for the current player only, and getUsersData collects one key across
 * all players that set it. Each call reports through its own listener interface, adapted here into
 * the await callback, with the value paired with its result.
 */
package com.galvivo

import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI.Code
import idp.IdentityProviders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataStoreTest : SignInServerTest() {
    /**
     * A factory rather than one object, so each await gets a listener bound to its own done
     * callback.
     */
    private val set = { done: (ResultAPI) -> Unit -> object : DataStore.DataStoreSetListener {
        override fun onDataStoreSet(result: ResultAPI) = done(result)
    } }

    /**
     * The guest stores level 3; then the Facebook player stores level 5 and a name. Reads come
     * from the current player, a missing key gives null, and getUsersData maps each player id to
     * that player's value.
     */
    @Test
    fun thePlayersValuesAreStoredReadAndListed() {
        setup()
        val guest = signIn(GUEST).second
        assertTrue(await<ResultAPI> { DataStore.set("level", "3", set(it)) }.isSuccess())
        IdentityProviders.accounts["FACEBOOK"] = IdentityProviders.Account("fb-1")
        val player = signIn(FACEBOOK).second
        await<ResultAPI> { DataStore.set(mapOf("level" to "5", "name" to "Kim"), set(it)) }
        assertEquals("5", get("level").second)
        assertNull(get("coins").second)
        assertEquals(mapOf("level" to "5", "name" to "Kim"), await<Map<String, String>> { done ->
            DataStore.getMyData(object : DataStore.DataStoreMyDataListener {
                override fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>) = done(myData)
            })
        })
        assertEquals(mapOf(guest.playerId to "3", player.playerId to "5"), usersData("level").second)
    }

    /**
     * Reads fail with AuthV4NotSignedIn before any sign-in; afterwards a blank, null or empty key
     * gives CommonInvalidParam for set, get and getUsersData alike.
     */
    @Test
    fun blankKeysAndCallsWithoutAPlayerAreErrors() {
        setup()
        assertEquals(Code.AuthV4NotSignedIn, get("level").first.code)
        signIn(GUEST)
        assertEquals(Code.CommonInvalidParam, await<ResultAPI> { DataStore.set(" ", "1", set(it)) }.code)
        assertEquals(Code.CommonInvalidParam, get(null).first.code)
        assertEquals(Code.CommonInvalidParam, usersData("").first.code)
    }

    /**
     * The key is nullable so the null-key case can be passed through.
     */
    private fun get(key: String?) = await<Pair<ResultAPI, String?>> { done ->
        DataStore.get(key, object : DataStore.DataStoreGetListener {
            override fun onDataStoreGet(result: ResultAPI, data: String?) = done(result to data)
        })
    }

    private fun usersData(key: String?) = await<Pair<ResultAPI, Map<Long, String>>> { done ->
        DataStore.getUsersData(key, object : DataStore.DataStoreUsersDataListener {
            override fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>) = done(result to usersData)
        })
    }
}

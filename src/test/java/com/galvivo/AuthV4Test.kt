/*
 * Exercises the sign-in API end to end against the test server and the IdentityProviders and
 * PlayGamesServices accounts each test sets: setup, guest and provider sign-in, auth keys,
 * conflicts, friends and profiles, maintenance notices and web pages. Most calls go through await,
 * which hands the test a done callback. The listener factories at the bottom adapt each AuthV4
 * listener interface to such a callback, pairing the result with its payload where there is one.
 * State lives in AuthV4 itself, so order inside a test matters: setup must run before sign-in
 * succeeds, and later calls act on whichever player an earlier call signed in.
 */
package com.galvivo

import android.app.Activity
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType.*
import com.galvivo.ResultAPI.Code
import com.galvivo.ui.HiveUiActivity
import games.PlayGamesServices
import idp.IdentityProviders
import idp.IdentityProviders.Account
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AuthV4Test : SignInServerTest() {
    /**
     * The first setup succeeds, asks for the terms, is not an auto sign-in and lists four
     * providers in a fixed order, the same list Helper.getIdpList returns. A second setup keeps
     * the did and no longer asks; resetAgreement makes the next setup ask again.
     */
    @Test
    fun setupKeepsTheDidAndAsksForTheTermsUntilAgreed() {
        val first = setup()
        assertTrue(first.result.isSuccess() && first.askedTerms && !first.isAutoSignIn)
        assertEquals(listOf(GUEST, GOOGLE, GOOGLE_PLAY_GAMES, FACEBOOK), first.providers)
        assertEquals(first.providers, AuthV4.Helper.getIdpList())
        val second = setup()
        assertEquals(first.did, second.did)
        assertFalse(second.askedTerms)
        AuthV4.resetAgreement()
        assertTrue(setup().askedTerms)
    }

    /**
     * Before setup, sign-in fails with AuthV4NotInitialized. Afterwards a repeated guest sign-in
     * returns the same player, AUTO restores the saved session, and once signOut has cleared it
     * AUTO reports AuthV4NoSavedSession.
     */
    @Test
    fun guestSignInIsSavedRestoredByAutoAndEndedBySignOut() {
        assertEquals(Code.AuthV4NotInitialized, signIn(GUEST).first.code)
        setup()
        val (result, guest) = signIn(GUEST)
        assertTrue(result.isSuccess() && guest.isGuest())
        assertEquals(guest.playerId, signIn(GUEST).second.playerId)
        assertTrue(AuthV4.isAutoSignIn())
        assertEquals(guest.playerId, AuthV4.getPlayerInfo()!!.playerId)
        assertEquals(guest.playerId, signIn(AUTO).second.playerId)
        await<ResultAPI> { done -> AuthV4.signOut(signOutListener(done)) }
        assertFalse(AuthV4.isAutoSignIn())
        assertEquals(Code.AuthV4NoSavedSession, signIn(AUTO).first.code)
    }

    /**
     * With no device account the provider fails with AuthV4NoProviderAccount; once "fb-1" exists,
     * the player records that id and the permissions set beforehand reach the provider. Signing in
     * again finds the same player.
     */
    @Test
    fun providerSignInUsesTheDevicesAccountWithTheFacebookPermissions() {
        setup()
        assertEquals(Code.AuthV4NoProviderAccount, signIn(FACEBOOK).first.code)
        IdentityProviders.accounts["FACEBOOK"] = Account("fb-1")
        AuthV4.setFacebookPermission(listOf("email"))
        val player = signIn(FACEBOOK).second
        assertEquals("fb-1", player.providerInfoData[FACEBOOK]!!.providerUserId)
        assertEquals(listOf("email"), IdentityProviders.askedPermissions["FACEBOOK"])
        assertEquals(player.playerId, signIn(FACEBOOK).second.playerId)
    }

    /**
     * A blank key is rejected before anything reaches the server, so no player is created. A valid
     * key is stored under the custom name "CUSTOM"; connecting a second key adds it to the guest
     * who is signed in at that point.
     */
    @Test
    fun authKeySignsInAndConnectsACustomProvider() {
        setup()
        assertEquals(Code.CommonInvalidParam, await<Pair<ResultAPI, PlayerInfo>> { AuthV4.signInWithAuthKey(" ", signInListener(it)) }.first.code)
        assertTrue(server.players.isEmpty())
        val player = await<Pair<ResultAPI, PlayerInfo>> { AuthV4.signInWithAuthKey("key-1", signInListener(it)) }.second
        assertEquals("key-1", player.customProviderInfoData["CUSTOM"]!!.providerUserId)
        signIn(GUEST)
        assertEquals(Code.CommonInvalidParam, connect { AuthV4.connectWithAuthKey(null, it) }.first.code)
        assertTrue(connect { AuthV4.connectWithAuthKey("key-2", it) }.first.isSuccess())
        assertEquals("key-2", AuthV4.getPlayerInfo()!!.customProviderInfoData["CUSTOM"]!!.providerUserId)
    }

    /**
     * Deleting removes the player from the server and ends the saved session, so the next guest
     * sign-in creates a player with a new id.
     */
    @Test
    fun playerDeleteRemovesThePlayer() {
        setup()
        val guest = signIn(GUEST).second
        assertTrue(await<ResultAPI> { AuthV4.playerDelete(signOutListener(it)) }.isSuccess())
        assertFalse(AuthV4.isAutoSignIn() || server.players.containsKey(guest.playerId))
        assertNotEquals(guest.playerId, signIn(GUEST).second.playerId)
    }

    /**
     * The guest's Google connect conflicts with the player already holding "g-1". resolveConflict
     * keeps the guest, and selectConflict is rejected once nothing is pending. After a second
     * connect, selectConflict switches to the Google player, who then gains and loses a Facebook
     * link and a custom key.
     */
    @Test
    fun connectConflictIsResolvedOrSelectedAndDisconnectUnlinks() {
        setup()
        IdentityProviders.accounts["GOOGLE"] = Account("g-1")
        val googlePlayer = signIn(GOOGLE).second
        val guest = signIn(GUEST).second
        val (result, conflict) = connect { AuthV4.connect(GOOGLE, it) }
        assertEquals(Code.AuthV4ConflictPlayer, result.code)
        assertEquals(googlePlayer.playerId, conflict.playerId)
        assertTrue(await<ResultAPI> { done -> AuthV4.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) = done(result)
        }) }.isSuccess())
        assertEquals(Code.CommonInvalidParam, selectConflict(googlePlayer.playerId).first.code)
        assertEquals(guest.playerId, AuthV4.getPlayerInfo()!!.playerId)

        connect { AuthV4.connect(GOOGLE, it) }
        assertEquals(googlePlayer.playerId, selectConflict(googlePlayer.playerId).second.playerId)
        assertEquals(googlePlayer.playerId, AuthV4.getPlayerInfo()!!.playerId)

        IdentityProviders.accounts["FACEBOOK"] = Account("fb-1")
        assertTrue(connect { AuthV4.connect(FACEBOOK, it) }.first.isSuccess())
        assertTrue(AuthV4.getPlayerInfo()!!.providerInfoData.containsKey(FACEBOOK))
        await<ResultAPI> { AuthV4.disconnect(FACEBOOK, disconnectListener(it)) }
        assertFalse(AuthV4.getPlayerInfo()!!.providerInfoData.containsKey(FACEBOOK))
        connect { AuthV4.connectWithAuthKey("key-1", it) }
        await<ResultAPI> { AuthV4.disconnectWithName("CUSTOM", disconnectListener(it)) }
        assertTrue(AuthV4.getPlayerInfo()!!.customProviderInfoData.isEmpty())
    }

    /**
     * The friend is signed in as "fb-2" before the device account becomes "fb-1" with friends fb-2
     * and fb-3; only fb-2 has a player, so the map holds that one entry. The unknown id 99 yields
     * no profile.
     */
    @Test
    fun profilesFriendsAndTalkPlusTokenComeFromTheServer() {
        setup()
        assertEquals(Code.AuthV4NotSignedIn, talkPlusToken().first.code)
        IdentityProviders.accounts["FACEBOOK"] = Account("fb-2")
        val friend = signIn(FACEBOOK).second
        IdentityProviders.accounts["FACEBOOK"] = Account("fb-1", listOf("fb-2", "fb-3"))
        val friends = await<Map<String, Long>> { done -> AuthV4.getProviderFriendsList(FACEBOOK, object : AuthV4.AuthV4ProviderFriendsListener {
            override fun onGetProviderFriendsList(result: ResultAPI, providerType: AuthV4.ProviderType, providerUserIdList: Map<String, Long>) = done(providerUserIdList)
        }) }
        assertEquals(mapOf("fb-2" to friend.playerId), friends)
        val profiles = await<List<AuthV4.ProfileInfo>> { done -> AuthV4.getProfile(arrayListOf(friend.playerId, 99L), object : AuthV4.AuthV4GetProfileListener {
            override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>) = done(profileInfoList)
        }) }
        assertEquals(listOf(friend.playerName), profiles.map { it.playerName })
        assertTrue(talkPlusToken().second.isNotEmpty())
    }

    /**
     * The check fails until the device has a Play Games id. After sign-in, resuming the game calls
     * the changed listener only when the device id differs from the signed-in one: the first
     * restart, still "gp-1", adds nothing, and the switch to "gp-2" adds one entry.
     */
    @Test
    fun checkProviderAndProviderChangedTellTheDevicesAccount() {
        setup()
        val checked = { await<Pair<ResultAPI, AuthV4.ProviderInfo>> { done -> AuthV4.checkProvider(GOOGLE_PLAY_GAMES, providerListener(done)) } }
        assertEquals(Code.AuthV4NoProviderAccount, checked().first.code)
        PlayGamesServices.playerId = "gp-1"
        assertEquals("gp-1", checked().second.providerUserId)
        signIn(GOOGLE_PLAY_GAMES)
        val changed = mutableListOf<AuthV4.ProviderInfo>()
        AuthV4.setProviderChangedListener(providerListener { changed.add(it.second) })
        game.pause().stop().restart().resume()
        assertTrue(changed.isEmpty())
        PlayGamesServices.playerId = "gp-2"
        game.pause().stop().restart().resume()
        assertEquals(listOf("gp-2"), changed.map { it.providerUserId })
    }

    /**
     * The notice is listed with action EXIT. With isShow true the listener stays silent until the
     * dialog's positive button is pressed, and the activity then finishes. The blacklist entry is
     * keyed by the device's did.
     */
    @Test
    fun maintenanceAndBlockNoticesAreListedOrShown() {
        val did = setup().did
        server.maintenance.add(JSONObject("{title:'Down',message:'Soon back',button:'Quit',action:2}"))
        val notices = { isShow: Boolean -> await<List<AuthV4.AuthV4MaintenanceInfo>> { done -> AuthV4.checkMaintenance(isShow, maintenanceListener(done)) } }
        assertEquals(AuthV4.AuthV4MaintenanceActionType.EXIT, notices(false).single().action)
        val shown = mutableListOf<List<AuthV4.AuthV4MaintenanceInfo>>()
        AuthV4.checkMaintenance(true, maintenanceListener { shown.add(it) })
        idleUntil { dialog() != null }
        assertTrue(shown.isEmpty())
        dialog()!!.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shown.isNotEmpty() }
        assertTrue(activity.isFinishing)
        server.blacklist[did] = JSONObject("{title:'Blocked',message:'-',button:'OK',action:3}")
        val blocked = await<List<AuthV4.AuthV4MaintenanceInfo>> { AuthV4.checkBlacklist(false, maintenanceListener(it)) }
        assertEquals("Blocked", blocked.single().title)
    }

    /**
     * Item 0 of the sign-in picker signs in a guest. In the conflict selection item 1 picks the
     * second map's player, here the Google one. Cancelling the picker reports AuthV4Canceled.
     */
    @Test
    fun signInPickerAndConflictSelection() {
        setup()
        val picked = await<Pair<ResultAPI, PlayerInfo>> { done ->
            AuthV4.showSignIn(signInListener(done))
            shadowOf(dialog()).clickOnItem(0)
        }
        assertTrue(picked.second.isGuest())
        IdentityProviders.accounts["GOOGLE"] = Account("g-1")
        val googlePlayer = signIn(GOOGLE).second
        signIn(GUEST)
        connect { AuthV4.connect(GOOGLE, it) }
        val chosen = await<Pair<ResultAPI, PlayerInfo>> { done ->
            AuthV4.showConflictSelection(mapOf("player_id" to picked.second.playerId), mapOf("player_id" to googlePlayer.playerId), signInListener(done))
            shadowOf(dialog()).clickOnItem(1)
        }
        assertEquals(googlePlayer.playerId, chosen.second.playerId)
        val canceled = await<Pair<ResultAPI, PlayerInfo>> { done ->
            AuthV4.showSignIn(signInListener(done))
            dialog()!!.cancel()
        }
        assertEquals(Code.AuthV4Canceled, canceled.first.code)
    }

    /**
     * showMyInquiry fails with AuthV4NotSignedIn because no one is signed in. The chatbot call
     * starts a HiveUiActivity, which opens the page for a result with the did and the URL-encoded
     * extra text (the space becomes %20). A RESULT_OK reply reports success once and finishes that
     * screen.
     */
    @Test
    fun pagesOpenWithWhatTheyNeedAndTellWhenTheUserIsBack() {
        setup()
        Configuration.setAgeGateU13(true)
        assertTrue(AuthV4.getAgeGateU13())
        val failed = await<ResultAPI> { done -> AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener {
            override fun onAuthV4ShowMyInquiry(result: ResultAPI) = done(result)
        }) }
        assertEquals(Code.AuthV4NotSignedIn, failed.code)
        val back = mutableListOf<ResultAPI>()
        AuthV4.showChatbotInquiry("level 3", object : AuthV4.AuthV4ShowChatbotInquiryListener {
            override fun onAuthV4ShowChatbotInquiry(result: ResultAPI) { back.add(result) }
        })
        val hive = Robolectric.buildActivity(HiveUiActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val page = shadowOf(hive).nextStartedActivityForResult.intent
        // Calling setup() here only supplies the did, which the first test shows stays the same
        // across setups.
        assertEquals("https://web.test/chatbot?did=${setup().did}&additional_info=level%203", page.dataString)
        shadowOf(hive).receiveResult(page, Activity.RESULT_OK, null)
        assertTrue(back.single().isSuccess() && hive.isFinishing)
    }

    /**
     * The conflict test reads conflictPlayer as the other player that already owns the account.
     */
    private fun connect(call: (AuthV4.AuthV4ConnectListener) -> Unit) = await<Pair<ResultAPI, PlayerInfo>> { done ->
        call(object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo) = done(result to conflictPlayer)
        })
    }

    private fun selectConflict(playerId: Long) = await<Pair<ResultAPI, PlayerInfo>> { AuthV4.selectConflict(playerId, signInListener(it)) }

    private fun talkPlusToken() = await<Pair<ResultAPI, String>> { done ->
        AuthV4.getHiveTalkPlusLoginToken(object : AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener {
            override fun onAuthV4GetHiveTalkPlusLoginToken(resultApi: ResultAPI, loginToken: String) = done(resultApi to loginToken)
        })
    }

    private fun signOutListener(done: (ResultAPI) -> Unit) = object : AuthV4.AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) = done(result)
    }

    private fun disconnectListener(done: (ResultAPI) -> Unit) = object : AuthV4.AuthV4DisconnectListener {
        override fun onAuthV4Disconnect(result: ResultAPI) = done(result)
    }

    /**
     * Serves both checkProvider and setProviderChangedListener, since both take an
     * AuthV4CheckProviderListener.
     */
    private fun providerListener(done: (Pair<ResultAPI, AuthV4.ProviderInfo>) -> Unit) = object : AuthV4.AuthV4CheckProviderListener {
        override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo) = done(result to providerInfo)
    }

    private fun maintenanceListener(done: (List<AuthV4.AuthV4MaintenanceInfo>) -> Unit) = object : AuthV4.AuthV4MaintenanceListener {
        override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>) = done(maintenanceInfo)
    }
}

/*
 * Tests the Google Play Games calls and the AuthV4.Helper flows built on them, against the
 * PlayGamesServices state each test sets (player id, achievements and leaderboards) and the
 * sign-in test server. The achievement and leaderboard factories turn a done callback into the
 * matching listener. Whether a call succeeds depends on PlayGamesServices.playerId, and for Helper
 * calls also on which player is signed in and whether a Play Games link remains. The order of
 * calls inside each test is therefore part of what it checks.
 */
package com.galvivo

import com.galvivo.AuthV4.Helper
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderType.*
import com.galvivo.ResultAPI.Code
import games.PlayGamesServices
import games.PlayGamesServices.Achievement
import idp.IdentityProviders
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProviderGoogleTest : SignInServerTest() {
    /**
     * Factories, so each await gets a listener bound to its own done callback.
     */
    private val achievement = { done: (ResultAPI) -> Unit -> object : ProviderGoogle.GoogleAchievementsListener {
        override fun onAchievementsResult(resultAPI: ResultAPI) = done(resultAPI)
    } }
    private val leaderboard = { done: (ResultAPI) -> Unit -> object : ProviderGoogle.GoogleLeaderboardsListener {
        override fun onLeaderboardsResult(resultAPI: ResultAPI) = done(resultAPI)
    } }

    /**
     * "steps" has a total of 5: an increment of 3 leaves it locked, and 3 more (6 in all) unlocks
     * it. Revealing an unknown id fails with its own code, and showing achievements starts the
     * "games.SHOW_ACHIEVEMENTS" intent.
     */
    @Test
    fun achievementsAreRevealedUnlockedAndIncrementedToTheirTotal() {
        PlayGamesServices.playerId = "gp-1"
        PlayGamesServices.achievements["first"] = Achievement()
        PlayGamesServices.achievements["steps"] = Achievement(5)
        ProviderGoogle.achievementsReveal("first")
        assertTrue(PlayGamesServices.achievements["first"]!!.revealed)
        assertTrue(await<ResultAPI> { ProviderGoogle.achievementsUnlock("first", achievement(it)) }.isSuccess())
        assertTrue(PlayGamesServices.achievements["first"]!!.unlocked)
        ProviderGoogle.achievementsIncrement("steps", 3, achievement { })
        assertFalse(PlayGamesServices.achievements["steps"]!!.unlocked)
        ProviderGoogle.achievementsIncrement("steps", 3)
        assertTrue(PlayGamesServices.achievements["steps"]!!.unlocked)
        assertEquals(Code.AuthV4GoogleResponseFailAchievementsReveal, await<ResultAPI> { ProviderGoogle.achievementsReveal("none", achievement(it)) }.code)
        assertTrue(await<ResultAPI> { ProviderGoogle.showAchievements(achievement(it)) }.isSuccess())
        assertEquals("games.SHOW_ACHIEVEMENTS", shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * A submit of 10 is stored, and the lower 5 leaves it at 10. An unknown board fails with the
     * submit-score code, and showing leaderboards starts "games.SHOW_LEADERBOARDS".
     */
    @Test
    fun leaderboardsKeepTheBestScore() {
        PlayGamesServices.playerId = "gp-1"
        // A null entry makes the board known while it holds no score yet.
        PlayGamesServices.leaderboards["board"] = null
        assertTrue(await<ResultAPI> { ProviderGoogle.leaderboardsSubmitScore("board", 10, leaderboard(it)) }.isSuccess())
        ProviderGoogle.leaderboardsSubmitScore("board", 5)
        assertEquals(10L, PlayGamesServices.leaderboards["board"])
        assertEquals(Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore,
            await<ResultAPI> { ProviderGoogle.leaderboardsSubmitScore("none", 1, leaderboard(it)) }.code)
        ProviderGoogle.showLeaderboards(leaderboard { })
        assertEquals("games.SHOW_LEADERBOARDS", shadowOf(activity).nextStartedActivity.action)
    }

    /**
     * With no Play Games id, unlock and showLeaderboards fail with their own codes and the id call
     * returns two empty strings; once "gp-1" is set, it returns that id with a non-empty auth
     * code.
     */
    @Test
    fun withoutAPlayGamesAccountCallsFailAndThePlayerIdIsEmpty() {
        PlayGamesServices.achievements["first"] = Achievement()
        assertEquals(Code.AuthV4GoogleResponseFailAchievementsUnlock, await<ResultAPI> { ProviderGoogle.achievementsUnlock("first", achievement(it)) }.code)
        assertEquals(Code.AuthV4GoogleResponseFailShowLeaderboards, await<ResultAPI> { ProviderGoogle.showLeaderboards(leaderboard(it)) }.code)
        assertEquals("" to "", playerId().second)
        PlayGamesServices.playerId = "gp-1"
        val (result, ids) = playerId()
        assertTrue(result.isSuccess() && ids.first == "gp-1" && ids.second.isNotEmpty())
    }

    /**
     * With no session and no Play Games account, Helper.signIn shows a picker of four items. With
     * "gp-1" it signs in through Play Games, and with the id cleared it still returns the saved
     * player. With legacy support on and a Google account, sign-in after signOut links GOOGLE.
     */
    @Test
    fun helperSignsInWithTheSavedSessionTheDevicesAccountOrThePicker() {
        setup()
        Helper.signIn(helperListener { })
        assertEquals(4, shadowOf(dialog()).items.size)
        dialog()!!.dismiss()
        PlayGamesServices.playerId = "gp-1"
        val player = await<Pair<ResultAPI, PlayerInfo>> { Helper.signIn(helperListener(it)) }.second
        assertEquals("gp-1", player.providerInfoData[GOOGLE_PLAY_GAMES]!!.providerUserId)
        PlayGamesServices.playerId = null
        assertEquals(player.playerId, await<Pair<ResultAPI, PlayerInfo>> { Helper.signIn(helperListener(it)) }.second.playerId)
        Configuration.googleLegacySupport = true
        try {
            IdentityProviders.accounts["GOOGLE"] = IdentityProviders.Account("g-1")
            await<Pair<ResultAPI, PlayerInfo>> { Helper.signOut(helperListener(it)) }
            assertTrue(await<Pair<ResultAPI, PlayerInfo>> { Helper.signIn(helperListener(it)) }.second.providerInfoData.containsKey(GOOGLE))
        } finally {
            // The flag is global, so it is reset even on failure to keep later tests from seeing
            // it.
            Configuration.googleLegacySupport = false
        }
    }

    /**
     * With the guest signed in, syncAccount returns the player who already owns "gp-1", and
     * connect reports that player as the conflict. resolveConflict keeps the guest. After a second
     * connect, showConflict lists the extra value in item 1, and picking that item switches to the
     * Play Games player.
     */
    @Test
    fun helperReportsConflictsWithTheOtherPlayerAndShowsTheSelection() {
        setup()
        PlayGamesServices.playerId = "gp-1"
        val gamesPlayer = signIn(GOOGLE_PLAY_GAMES).second
        val guest = signIn(GUEST).second
        assertEquals(gamesPlayer.playerId, helper { Helper.syncAccount(GOOGLE_PLAY_GAMES, it) }.second.playerId)
        val (result, conflict) = helper { Helper.connect(GOOGLE_PLAY_GAMES, it) }
        assertEquals(Code.AuthV4ConflictPlayer, result.code)
        assertEquals(gamesPlayer.playerId, conflict.playerId)
        assertEquals(guest.playerId, helper { Helper.resolveConflict(it) }.second.playerId)
        helper { Helper.connect(GOOGLE_PLAY_GAMES, it) }
        val data = Helper.ConflictSingleViewInfo(gamesPlayer.playerId).apply { setValue("level", 7) }
        val chosen = helper { done ->
            Helper.showConflict(data, done)
            assertTrue(shadowOf(dialog()).items[1].contains("level=7"))
            shadowOf(dialog()).clickOnItem(1)
        }
        assertEquals(gamesPlayer.playerId, chosen.second.playerId)
        assertTrue(helper { Helper.achievementsUnlock("none", it) }.first.code == Code.AuthV4GoogleResponseFailAchievementsUnlock)
        // Once the Play Games link is removed, Google calls report AuthV4GoogleNotSupported rather
        // than the earlier unlock failure.
        assertTrue(helper { Helper.disconnect(GOOGLE_PLAY_GAMES, it) }.second.providerInfoData.isEmpty())
        assertEquals(Code.AuthV4GoogleNotSupported, helper { Helper.achievementsUnlock("none", it) }.first.code)
        // switchAccount ends the saved session and shows the picker.
        Helper.switchAccount(helperListener { })
        assertFalse(AuthV4.isAutoSignIn())
        assertNotNull(dialog())
        dialog()!!.dismiss()
        // After playerDelete no one is signed in, so syncAccount fails with AuthV4NotSignedIn.
        assertEquals(Code.AuthV4NotSignedIn, helper { Helper.playerDelete(it) }.let { helper { Helper.syncAccount(GOOGLE_PLAY_GAMES, it) } }.first.code)
    }

    /**
     * Nests the id and auth code in an inner pair so await carries them together with the result.
     */
    private fun playerId() = await<Pair<ResultAPI, Pair<String, String>>> { done ->
        ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
            override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) = done(resultAPI to (googlePlayerId to authCode))
        })
    }

    private fun helper(call: (Helper.AuthV4HelperListener) -> Unit) = await<Pair<ResultAPI, PlayerInfo>> { call(helperListener(it)) }

    private fun helperListener(done: (Pair<ResultAPI, PlayerInfo>) -> Unit) = object : Helper.AuthV4HelperListener {
        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo) = done(result to playerInfo)
    }
}

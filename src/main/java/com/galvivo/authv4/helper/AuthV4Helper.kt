/*
 * Turns AuthV4Impl's account calls and the Play Games provider's calls into one listener shape,
 * (ResultAPI, PlayerInfo), for the provider type the subclass fixes. Account calls wrap the
 * caller's listener with signInListener, signOutListener or an inline listener, and fill in the
 * current player, a conflict player or an empty PlayerInfo. Achievement and leaderboard calls all
 * pass through games, which reads the signed-in player and the Play Games provider once and
 * refuses the call unless that player is linked to this helper's provider type. syncAccount,
 * connect and disconnect take their own providerType parameter, which hides the constructor's one
 * inside those methods.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.Helper.ConflictSingleViewInfo
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.googlePlayGamesFactory
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

/**
 * AuthV4.Helper's calls for one Google provider. Accounts go through AuthV4Impl; achievements and
 * leaderboards through the Play Games provider, for a player linked to this helper's provider.
 */
abstract class AuthV4Helper(private val providerType: ProviderType) {
    /** The saved session, else the device's account at this provider, else the sign-in picker. */
    fun signIn(listener: AuthV4HelperListener?) {
        // When AuthV4Impl reports auto sign-in, the saved session is used with ProviderType.AUTO
        // and the device check is skipped; returning the Unit call ends the method there.
        if (AuthV4Impl.isAutoSignIn()) return AuthV4Impl.signIn(ProviderType.AUTO, signInListener(listener))
        // Here providerType is the helper's own, since signIn has no parameter of that name.
        AuthV4Impl.checkProvider(providerType, object : AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo) {
                // A successful device check means the device has an account at this provider, so
                // sign-in goes straight to it.
                if (result.isSuccess()) {
                    AuthV4Impl.signIn(providerType, signInListener(listener))
                } else {
                    // Any failed check, for whatever reason, falls back to the picker rather than
                    // reporting the failure.
                    AuthV4Impl.showSignIn(signInListener(listener))
                }
            }
        })
    }

    /** Whether the device's account at the provider belongs to another player than the signed-in one. */
    fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) = AuthV4Impl.withPlayer({ listener.onAuthV4Helper(it, PlayerInfo()) }) { player ->
        AuthV4Impl.checkProvider(providerType, object : AuthV4CheckProviderListener {
            // providerType here is syncAccount's parameter, which may differ from the helper's.
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo) {
                // A failed device check is passed on with the signed-in player, and no owner
                // lookup is made.
                if (!result.isSuccess()) return listener.onAuthV4Helper(result, player)
                // Asks which player, if any, owns the device account's providerUserId.
                AuthV4Impl.providerPlayers(providerType.value, listOf(providerInfo.providerUserId)) { found, players ->
                    val owner = players[providerInfo.providerUserId]
                    // A conflict needs an owner that differs from the signed-in player. For
                    // example, signed in as 100 and owned by 200 gives the conflicted result with
                    // a PlayerInfo whose playerId is 200.
                    if (owner != null && owner != player.playerId) {
                        listener.onAuthV4Helper(AuthV4Impl.conflicted(), PlayerInfo().apply { playerId = owner })
                    } else {
                        // No owner, or the same owner, passes on the lookup's own result, which
                        // may itself be a failure.
                        listener.onAuthV4Helper(found, player)
                    }
                }
            }
        })
    }

    fun signOut(listener: AuthV4HelperListener) = AuthV4Impl.signOut(signOutListener(listener))

    fun playerDelete(listener: AuthV4HelperListener) = AuthV4Impl.playerDelete(signOutListener(listener))

    fun connect(providerType: ProviderType, listener: AuthV4HelperListener) = AuthV4Impl.connect(providerType, object : AuthV4ConnectListener {
        // On success the listener gets the player as it is after connecting; on failure it gets
        // the conflict player AuthV4Impl handed over.
        override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo) =
            listener.onAuthV4Helper(result, if (result.isSuccess()) current() else conflictPlayer)
    })

    fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) = AuthV4Impl.disconnect(providerType, object : AuthV4DisconnectListener {
        // The current player is read when the callback runs, whether or not the disconnect
        // succeeded.
        override fun onAuthV4Disconnect(result: ResultAPI) = listener.onAuthV4Helper(result, current())
    })

    fun resolveConflict(listener: AuthV4HelperListener) = AuthV4Impl.resolveConflict(object : AuthV4ResolveConflictListener {
        override fun onAuthV4ResolveConflict(result: ResultAPI) = listener.onAuthV4Helper(result, current())
    })

    /** The selection for the last conflict. */
    fun showConflict(listener: AuthV4HelperListener) {
        // Without a recorded conflict, the listener gets an invalid-parameter result and an empty
        // PlayerInfo.
        val conflict = AuthV4Impl.conflictPlayer ?: return listener.onAuthV4Helper(ResultAPI(-1, Code.CommonInvalidParam, "No conflict."), PlayerInfo())
        // Only the player id is carried over, so the selection shows no game data for the
        // conflict's player.
        showConflict(ConflictSingleViewInfo(conflict.playerId), listener)
    }

    /** The selection between the signed-in player and the conflict's player with the game's data. */
    fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) = AuthV4Impl.withPlayer({ listener.onAuthV4Helper(it, PlayerInfo()) }) { player ->
        val conflict = conflictData.getPlayerData() + ("player_id" to conflictData.playerId)
        // Map.plus lets the given playerId replace any "player_id" in getPlayerData(); the
        // signed-in side carries only its player id. The choice comes back through signInListener.
        AuthV4Impl.showConflictSelection(mapOf("player_id" to player.playerId), conflict, signInListener(listener))
    }

    /** Signs the current player out and runs the sign-in picker. */
    fun switchAccount(listener: AuthV4HelperListener) {
        // No listener is given, and the picker starts without waiting for any sign-out callback.
        AuthV4Impl.signOut(null)
        AuthV4Impl.showSignIn(signInListener(listener))
    }

    fun showAchievements(listener: AuthV4HelperListener?) = games(listener) { provider, done -> provider.showAchievements(done) }

    fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) =
        games(listener) { provider, done -> provider.achievementsReveal(achievementId, done) }

    fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) =
        games(listener) { provider, done -> provider.achievementsUnlock(achievementId, done) }

    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) =
        games(listener) { provider, done -> provider.achievementsIncrement(incrementalAchievementId, value, done) }

    fun showLeaderboard(listener: AuthV4HelperListener) = games(listener) { provider, done -> provider.showLeaderboards(done) }

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) =
        games(listener) { provider, done -> provider.leaderboardsSubmitScore(leaderboardId, score, done) }

    /** A Play Games call, refused when the signed-in player is not linked to this helper's provider. */
    private fun games(listener: AuthV4HelperListener?, call: (ProviderGooglePlayGames, (ResultAPI) -> Unit) -> Unit) {
        // Null when nobody is signed in; the safe-call chain below then yields null, which is
        // refused like an unlinked player.
        val player = AuthV4Impl.getPlayerInfo()
        // Null when no Play Games provider is available, which is also refused.
        val provider = googlePlayGamesFactory()
        // For example, AuthV4HelperPlayGames with a player linked only to GOOGLE finds no
        // GOOGLE_PLAY_GAMES key and refuses.
        if (provider == null || player?.providerInfoData?.containsKey(providerType) != true) {
            // Without a signed-in player, the refusal carries an empty PlayerInfo.
            listener?.onAuthV4Helper(ResultAPI(-8, Code.AuthV4GoogleNotSupported, "The player is not linked to ${providerType.value}."), player ?: PlayerInfo())
        } else {
            // The provider's result is paired with the player read before the call, not one
            // re-read afterwards.
            call(provider) { listener?.onAuthV4Helper(it, player) }
        }
    }

    /**
     * An empty PlayerInfo when nobody is signed in.
     */
    private fun current() = AuthV4Impl.getPlayerInfo() ?: PlayerInfo()

    /**
     * A null listener makes the result go nowhere.
     */
    private fun signInListener(listener: AuthV4HelperListener?) = object : AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo) {
            listener?.onAuthV4Helper(result, playerInfo)
        }
    }

    /**
     * Sign-out and delete both report an empty PlayerInfo, since no player remains afterwards.
     */
    private fun signOutListener(listener: AuthV4HelperListener) = object : AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) = listener.onAuthV4Helper(result, PlayerInfo())
    }
}

/** AuthV4.Helper with Google sign-in (GOOGLE), when Configuration.googleLegacySupport. */
object AuthV4HelperLegacy : AuthV4Helper(ProviderType.GOOGLE)

/** AuthV4.Helper with Google Play Games (GOOGLE_PLAY_GAMES). */
object AuthV4HelperPlayGames : AuthV4Helper(ProviderType.GOOGLE_PLAY_GAMES)

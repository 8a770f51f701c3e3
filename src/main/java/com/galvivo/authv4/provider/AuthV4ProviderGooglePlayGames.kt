package com.galvivo.authv4.provider

import android.content.Intent
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.base.Android
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import games.PlayGamesServices

/**
 * Google Play Games, through the Play Games services: the provider of ProviderGoogle and
 * AuthV4.Helper, and the account with which AuthV4Impl signs in and connects GOOGLE_PLAY_GAMES.
 */
object AuthV4ProviderGooglePlayGames : ProviderGooglePlayGames {
    /** The device's Play Games player id and an auth code, or a failure without an account. */
    fun getPlayerId(callback: (ResultAPI, String?, String?) -> Unit) {
        val playerId = PlayGamesServices.playerId
        callback(if (playerId == null) notSignedIn() else ResultAPI(), playerId, PlayGamesServices.serverAuthCode())
    }

    override fun isAuthenticated(callback: (ResultAPI, String?) -> Unit) {
        getPlayerId { result, _, authCode -> callback(result, authCode) }
    }

    override fun achievementsReveal(achievementId: String, callback: ((ResultAPI) -> Unit)?) =
        report(callback, PlayGamesServices.reveal(achievementId), Code.AuthV4GoogleResponseFailAchievementsReveal)

    override fun achievementsUnlock(achievementId: String, callback: ((ResultAPI) -> Unit)?) =
        report(callback, PlayGamesServices.unlock(achievementId), Code.AuthV4GoogleResponseFailAchievementsUnlock)

    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, callback: ((ResultAPI) -> Unit)?) =
        report(callback, PlayGamesServices.increment(incrementalAchievementId, value), Code.AuthV4GoogleResponseFailAchievementsIncrement)

    override fun showAchievements(callback: ((ResultAPI) -> Unit)?) =
        report(callback, show(PlayGamesServices.achievementsIntent()), Code.AuthV4GoogleResponseFailShowAchievements)

    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, callback: ((ResultAPI) -> Unit)?) =
        report(callback, PlayGamesServices.submitScore(leaderboardId, score), Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore)

    override fun showLeaderboards(callback: ((ResultAPI) -> Unit)?) =
        report(callback, show(PlayGamesServices.leaderboardsIntent()), Code.AuthV4GoogleResponseFailShowLeaderboards)

    private fun show(intent: Intent?): Boolean = intent?.let { Android.activity?.startActivity(it) } != null

    /** Hands the callback, if any, the service's answer: done, or the call's failure. */
    private fun report(callback: ((ResultAPI) -> Unit)?, done: Boolean, failure: Code) {
        callback?.invoke(if (done) ResultAPI() else ResultAPI(-8, failure))
    }

    private fun notSignedIn() = ResultAPI(-8, Code.AuthV4GoogleNotSupported, "No Play Games account on the device.")
}

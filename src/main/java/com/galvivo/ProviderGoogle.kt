/*
 * Exposes Google Play Games achievement, leaderboard and player-id operations as static calls that
 * forward to one lazily obtained ProviderGooglePlayGames. Each achievement and leaderboard
 * operation logs its entry and then branches on whether a listener was given. With a listener, it
 * uses the provider's callback form and relays the result, or it delivers a ResultAPI with -8 and
 * an operation-specific code when no provider exists. Without a listener, it calls the plain form,
 * and nothing happens if the provider is missing. getGooglePlayerId instead chains
 * AuthV4ProviderGooglePlayGames.getPlayerId into the provider's isAuthenticated check.
 */
package com.galvivo

import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames

@Suppress("unused")
object ProviderGoogle {
    /**
     * Evaluates to "ProviderGoogle" and tags every log line written here.
     */
    @JvmStatic
    val TAG: String = ProviderGoogle::class.java.simpleName

    // Lazy Google Play Games provider
    private val googlePlayGames: ProviderGooglePlayGames? by lazy {
        // lazy runs the factory on first access only and caches its result, including null, so a
        // missing provider is never looked up again.
        googlePlayGamesFactory()
    }

    // Marks an achievement as revealed.
    // * Google Play Games Service Methods.
    @JvmStatic
    @JvmOverloads
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener? = null) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        // The outer elvis runs only when listener is null, because the let block otherwise yields
        // a non-null value.
        listener?.let { achievementsListener ->
            googlePlayGames?.achievementsReveal(achievementId) { resultApi ->
                achievementsListener.onAchievementsResult(resultApi)
            } ?: run {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                // The value -8 together with a code naming this operation lets the caller tell
                // which request failed for lack of a provider.
                achievementsListener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal
                    )
                )
            }
        } ?: run {
            // With no listener and no provider, this is a no-op, and the caller gets no signal.
            googlePlayGames?.achievementsReveal(achievementId)
        }

        // Logged once the provider call returns, whether or not its callback has already fired.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Marks an achievement as unlocked.
    // * Google Play Games Service Methods.
    @JvmStatic
    @JvmOverloads
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener? = null) {
        LoggerImpl.apiCalledLog(TAG, "achievementId = $achievementId")

        listener?.let { achievementsListener ->
            googlePlayGames?.achievementsUnlock(achievementId) { resultApi ->
                achievementsListener.onAchievementsResult(resultApi)
            } ?: run {
                // Same fallback as achievementsReveal, but the code names the unlock operation.
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                achievementsListener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock
                    )
                )
            }
        } ?: run {
            googlePlayGames?.achievementsUnlock(achievementId)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Increments an incremental achievement a specified number of steps.
    // * Google Play Games Service Methods.
    @JvmStatic
    @JvmOverloads
    fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: GoogleAchievementsListener? = null
    ) {
        LoggerImpl.apiCalledLog(TAG, "incrementalAchievementId = $incrementalAchievementId, value = $value")

        // Passes value through unchanged; the range of allowed step counts is left to the
        // provider.
        listener?.let { achievementsListener ->
            googlePlayGames?.achievementsIncrement(incrementalAchievementId, value) { resultApi ->
                achievementsListener.onAchievementsResult(resultApi)
            } ?: run {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                achievementsListener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement
                    )
                )
            }
        } ?: run {
            googlePlayGames?.achievementsIncrement(incrementalAchievementId, value)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Shows the list of achievements for the local player.
    // * Google Play Games Service Methods.
    @JvmStatic
    fun showAchievements(listener: GoogleAchievementsListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        listener?.let { achievementsListener ->
            googlePlayGames?.showAchievements { resultApi ->
                achievementsListener.onAchievementsResult(resultApi)
            } ?: run {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                achievementsListener.onAchievementsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements
                    )
                )
            }
        } ?: run {
            // Without a listener, no result of showing the achievements reaches the caller.
            googlePlayGames?.showAchievements()
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        leaderboardsSubmitScore(leaderboardId, score, null)
    }

    // Submits a score to a leaderboard.
    // * Google Play Games Service Methods.
    @JvmStatic
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener?) {
        LoggerImpl.apiCalledLog(TAG, "leaderboardId = $leaderboardId, score = $score")

        // score is a Long and goes to the provider as is, with no range check here.
        listener?.let { leaderboardsListener ->
            googlePlayGames?.leaderboardsSubmitScore(leaderboardId, score) { resultApi ->
                leaderboardsListener.onLeaderboardsResult(resultApi)
            } ?: run {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                leaderboardsListener.onLeaderboardsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore
                    )
                )
            }
        } ?: run {
            googlePlayGames?.leaderboardsSubmitScore(leaderboardId, score)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Shows the list of leaderboards.
    // * Google Play Games Service Methods.
    @JvmStatic
    fun showLeaderboards(listener: GoogleLeaderboardsListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // Follows the same listener and fallback pattern as showAchievements, reporting through
        // onLeaderboardsResult.
        listener?.let { leaderboardsListener ->
            googlePlayGames?.showLeaderboards { resultApi ->
                leaderboardsListener.onLeaderboardsResult(resultApi)
            } ?: run {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                leaderboardsListener.onLeaderboardsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards
                    )
                )
            }
        } ?: run {
            googlePlayGames?.showLeaderboards()
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    // Gets the Google Play Games player id and auth code.
    @JvmStatic
    fun getGooglePlayerId(listener: GooglePlayerIdListener?) {
        LoggerImpl.apiCalledLog(TAG, "listener = $listener")

        // getPlayerId is called on the concrete provider even when googlePlayGames is null; its
        // first and third callback values are ignored.
        AuthV4ProviderGooglePlayGames.getPlayerId { _, playerId, _ ->
            googlePlayGames?.let { googlePlayGames ->
                googlePlayGames.isAuthenticated { resultApi, authCode ->
                    listener?.onPlayerIdResult(resultApi, playerId ?: "", authCode ?: "")
                }
            } ?: run {
                // Unlike the other fallbacks, this one reports AuthV4GoogleNotSupported, and it
                // runs only after getPlayerId has answered.
                LoggerImpl.i(TAG, "AuthV4 provider is not initialize.")
                // With a null listener the player id is still fetched, but the result is dropped.
                listener?.onPlayerIdResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleNotSupported
                    ),
                    "", ""
                )
            }
        }

        // Logged after getPlayerId returns, whether or not its callback has run yet.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Receives a single result for each achievement call made with a listener, including the -8
     * fallback.
     */
    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    /**
     * Receives the outcome of score submission and leaderboard display in the same way.
     */
    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }

    interface GooglePlayerIdListener {
        /**
         * googlePlayerId and authCode are "" when the provider is missing or gave no value.
         */
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String)
    }
}

/** The Google Play Games provider behind ProviderGoogle and AuthV4.Helper. */
internal fun googlePlayGamesFactory(): ProviderGooglePlayGames? = AuthV4ProviderGooglePlayGames

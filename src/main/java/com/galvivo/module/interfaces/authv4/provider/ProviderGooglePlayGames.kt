package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.ResultAPI

/** The Google Play Games calls of ProviderGoogle and AuthV4.Helper; a callback gets the result. */
interface ProviderGooglePlayGames {
    fun achievementsReveal(achievementId: String, callback: ((ResultAPI) -> Unit)? = null)

    fun achievementsUnlock(achievementId: String, callback: ((ResultAPI) -> Unit)? = null)

    fun achievementsIncrement(incrementalAchievementId: String, value: Int, callback: ((ResultAPI) -> Unit)? = null)

    fun showAchievements(callback: ((ResultAPI) -> Unit)? = null)

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, callback: ((ResultAPI) -> Unit)? = null)

    fun showLeaderboards(callback: ((ResultAPI) -> Unit)? = null)

    /** Whether the device has a Play Games account, with an auth code for the game's server. */
    fun isAuthenticated(callback: (ResultAPI, String?) -> Unit)
}

// Stand-in for Google Play Games services, which can't run here: the device's Play Games account,
// its achievements (hidden, revealed, unlocked, steps) and leaderboards (the player's best score),
// kept in memory and set by a try or a test. Each call answers false, or null, where the service
// would refuse: no account on the device, or an unknown achievement or board.
package games

import android.content.Intent
import java.util.UUID

object PlayGamesServices {
    class Achievement(val totalSteps: Int = 0) {
        var revealed = false
        var unlocked = false
        var steps = 0
    }

    /** The Play Games player id of the device's account; null when there is none. */
    var playerId: String? = null
    val achievements = HashMap<String, Achievement>()
    /** Board id -> the player's best score, null before the first score. */
    val leaderboards = HashMap<String, Long?>()

    fun serverAuthCode(): String? = playerId?.let { UUID.randomUUID().toString() }

    fun reveal(id: String): Boolean = achievement(id)?.let { it.revealed = true } != null

    fun unlock(id: String): Boolean = achievement(id)?.let { it.revealed = true; it.unlocked = true } != null

    fun increment(id: String, steps: Int): Boolean = achievement(id)?.takeIf { it.totalSteps > 0 }?.let {
        it.steps = minOf(it.totalSteps, it.steps + steps)
        if (it.steps == it.totalSteps) unlock(id)
    } != null

    fun submitScore(id: String, score: Long): Boolean = playerId?.takeIf { leaderboards.containsKey(id) }?.let {
        leaderboards[id] = maxOf(score, leaderboards[id] ?: score)
    } != null

    /** The service's own screens, as intents to start; null without an account. */
    fun achievementsIntent(): Intent? = playerId?.let { Intent("games.SHOW_ACHIEVEMENTS") }

    fun leaderboardsIntent(): Intent? = playerId?.let { Intent("games.SHOW_LEADERBOARDS") }

    private fun achievement(id: String) = playerId?.let { achievements[id] }
}

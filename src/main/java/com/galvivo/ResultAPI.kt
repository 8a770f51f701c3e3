package com.galvivo

/**
 * The outcome of an SDK call: ResultAPI() is success, anything else carries a negative errorCode,
 * the Code that names the failure and an optional message.
 */
class ResultAPI @JvmOverloads constructor(
    val errorCode: Int = 0,
    val code: Code = Code.Success,
    val message: String = ""
) {
    fun isSuccess(): Boolean = errorCode == 0

    override fun toString(): String = "ResultAPI(errorCode = $errorCode, code = $code, message = $message)"

    enum class Code {
        Success,
        CommonLibraryMissing,
        CommonInvalidParam,
        CommonNetworkError,
        CommonServerError,
        CommonNotSupported,
        AuthV4NotInitialized,
        AuthV4NotSignedIn,
        AuthV4NoSavedSession,
        AuthV4NoProviderAccount,
        AuthV4ConflictPlayer,
        AuthV4Canceled,
        AuthV4GoogleNotSupported,
        AuthV4GoogleResponseFailAchievementsReveal,
        AuthV4GoogleResponseFailAchievementsUnlock,
        AuthV4GoogleResponseFailAchievementsIncrement,
        AuthV4GoogleResponseFailShowAchievements,
        AuthV4GoogleResponseFailLeaderboardsSubmitScore,
        AuthV4GoogleResponseFailShowLeaderboards,
        AnalyticsConsentModeCanceled
    }
}

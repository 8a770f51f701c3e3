package com.galvivo

/**
 * The game's settings, set before AuthV4.setup. com.galvivo.core.Configuration names this same
 * object.
 */
object Configuration {
    /** The game is for users under 13: set with setAgeGateU13. */
    private var ageGateU13 = false

    /** Google sign-in (GOOGLE) instead of Google Play Games (GOOGLE_PLAY_GAMES) for AuthV4.Helper. */
    @JvmStatic var googleLegacySupport = false

    /** The sign-in server, e.g. "http://127.0.0.1:8080". */
    @JvmStatic var serverUrl = ""

    /** The server's web pages (terms, profile, inquiry, ...). */
    @JvmStatic var webUrl = ""

    @JvmStatic fun getAgeGateU13(): Boolean = ageGateU13

    @JvmStatic fun setAgeGateU13(ageGateU13: Boolean) {
        this.ageGateU13 = ageGateU13
    }
}

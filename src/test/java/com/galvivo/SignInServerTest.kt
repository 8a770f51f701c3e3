package com.galvivo

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import com.galvivo.base.Android
import games.PlayGamesServices
import idp.IdentityProviders
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import server.SignInServer

/**
 * The game as the tests play it: its activity handed to the SDK, the sign-in server stand-in on
 * 127.0.0.1 and the provider stand-ins emptied before each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SignInServerTest {
    lateinit var server: SignInServer
    lateinit var game: ActivityController<Activity>
    val activity: Activity get() = game.get()

    @Before
    fun startGame() {
        // Port 0 lets the system pick a free port, so the url is read back from the started
        // server.
        server = SignInServer().start()
        Configuration.serverUrl = server.url
        Configuration.webUrl = "https://web.test"
        IdentityProviders.accounts.clear()
        PlayGamesServices.playerId = null
        PlayGamesServices.achievements.clear()
        PlayGamesServices.leaderboards.clear()
        game = Robolectric.buildActivity(Activity::class.java).setup()
        Android.initialize(activity)
    }

    @After
    fun stopServer() = server.stop()

    /** Runs the main looper until [done]. */
    fun idleUntil(done: () -> Boolean) {
        // Fails with "no answer" after five seconds; each pass runs what is queued on the main
        // looper, then sleeps so the server thread can reply.
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** What the call hands its listener, once it has. */
    fun <T> await(call: ((T) -> Unit) -> Unit): T {
        val answer = mutableListOf<T>()
        // Only the first answer is returned; if the listener is called again, the later answers
        // are ignored.
        call { answer.add(it) }
        idleUntil { answer.isNotEmpty() }
        return answer[0]
    }

    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** AuthV4.setup, agreeing to the terms when asked. */
    fun setup(): AuthV4Setup {
        val answer = mutableListOf<AuthV4Setup>()
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) {
                answer.add(AuthV4Setup(result, isAutoSignIn, did, providerTypeList))
            }
        })
        // Waits for either the result or a showing dialog; if a dialog came first, its positive
        // button is clicked and the wait goes on until the result arrives.
        idleUntil { answer.isNotEmpty() || dialog() != null }
        val terms = dialog()
        terms?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        idleUntil { answer.isNotEmpty() }
        // askedTerms is true only when a showing dialog was found after the first wait.
        return answer[0].copy(askedTerms = terms != null)
    }

    data class AuthV4Setup(val result: ResultAPI, val isAutoSignIn: Boolean, val did: String, val providers: List<AuthV4.ProviderType>, val askedTerms: Boolean = false)

    fun signIn(providerType: AuthV4.ProviderType): Pair<ResultAPI, AuthV4.PlayerInfo> = await { done ->
        AuthV4.signIn(providerType, signInListener(done))
    }

    fun signInListener(done: (Pair<ResultAPI, AuthV4.PlayerInfo>) -> Unit) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo) = done(result to playerInfo)
    }
}

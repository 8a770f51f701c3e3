/*
 * Signs players in and out against the sign-in server and keeps the results on the device: the
 * server-issued did, the signed-in player and whether the terms were accepted all live in
 * Android.prefs. setup must finish, including the one-time terms dialog, before the sign-in calls
 * accept work. Most calls go the same way: account finds the device's user id at a provider, a
 * JSON request goes to HttpClient, and a player in the reply is saved as the session. A connect
 * that hits another player's account keeps that player and the account in memory until
 * selectConflict or resolveConflict. Web pages are built from Configuration.webUrl by page and
 * opened through openPage.
 */
package com.galvivo.authv4

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import com.galvivo.AuthV4.AuthV4AdultConfirmListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4GetHiveTalkPlusLoginTokenListener
import com.galvivo.AuthV4.AuthV4GetProfileListener
import com.galvivo.AuthV4.AuthV4MaintenanceActionType
import com.galvivo.AuthV4.AuthV4MaintenanceInfo
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ResolveConflictListener
import com.galvivo.AuthV4.AuthV4SetupListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowDeviceManagementListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4ShowMyInquiryListener
import com.galvivo.AuthV4.AuthV4ShowProfileListener
import com.galvivo.AuthV4.AuthV4ShowTermsListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProfileInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.Permission
import com.galvivo.R
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.base.Android
import com.galvivo.base.HttpClient
import com.galvivo.permission.PermissionImpl
import com.galvivo.ui.HiveUiActivity
import idp.IdentityProviders
import org.json.JSONArray
import org.json.JSONObject

/**
 * The sign-in behind AuthV4: the device id (did) and the game's providers from the sign-in server,
 * the signed-in player kept as the saved session (PlayerInfo.serialize in the SDK's storage), the
 * device's accounts at the providers, connect conflicts, and the server's notices and web pages.
 */
object AuthV4Impl {
    /**
     * Keys in Android.prefs: the server-issued device id, the serialized signed-in player, and the
     * terms-accepted flag.
     */
    private const val DID = "did"
    private const val SESSION = "session"
    private const val AGREED = "agreed"

    /** The app that setup was done for: setup holds for the app's process. */
    private var setupApp: Context? = null
    /**
     * Setup counts only while the current activity's application context is the one recorded at
     * setup, so it is false with no activity or before setup finishes.
     */
    private val isSetup: Boolean
        get() = setupApp != null && setupApp == Android.activity?.applicationContext
    /**
     * Set from the setup reply and stored under DID; used by guest sign-in, the blacklist check,
     * player parsing and page queries.
     */
    private var did = ""
    private var idpList = arrayListOf<ProviderType>()
    private var facebookPermission = listOf<String>()
    /**
     * Read each time the app returns to the foreground; replaced by each
     * setProviderChangedListener call.
     */
    private var providerChangedListener: AuthV4CheckProviderListener? = null
    /**
     * Started activities not yet stopped, counted by the lifecycle callbacks registered on
     * watchedApp.
     */
    private var startedActivities = 0
    /**
     * The application whose callbacks are registered, so they are registered only once for it.
     */
    private var watchedApp: Application? = null

    /** The other player of the last connect conflict, and the account that connect was to link. */
    internal var conflictPlayer: PlayerInfo? = null
    /**
     * Set together with conflictPlayer in connect and cleared together by resolveConflict;
     * selectConflict needs both.
     */
    private var conflictAccount: ProviderInfo? = null

    /**
     * Only checks that a session is saved; the server is not asked here.
     */
    fun isAutoSignIn(): Boolean = getPlayerInfo() != null

    /**
     * Read from prefs on every call rather than cached, so signOut and save take effect at once.
     */
    fun getPlayerInfo(): PlayerInfo? = PlayerInfo.deserialize(Android.prefs.getString(SESSION, null))

    fun getIdpList(): List<ProviderType> = idpList

    fun setup(listener: AuthV4SetupListener?) {
        // Sends the stored did, or the empty default on first run, and keeps whatever did the
        // server answers with.
        HttpClient.post("setup", JSONObject().put("did", Android.prefs.getString(DID, ""))) { result, json ->
            if (!result.isSuccess()) {
                // On failure setupApp stays unset, so sign-in calls keep answering with the
                // not-initialized error.
                listener?.onAuthV4Setup(result, false, "", arrayListOf())
                return@post
            }
            did = json.getString("did")
            Android.prefs.edit().putString(DID, did).apply()
            // Provider names for which getProviderType gives null are dropped from idpList.
            idpList = list(json.getJSONArray("idps")).mapNotNullTo(arrayListOf()) { ProviderType.getProviderType(it as String) }
            // setupApp is set and the listener called only after the terms are accepted; the
            // dialog cannot be cancelled, so until the user agrees the listener is not called.
            agree {
                setupApp = Android.activity?.applicationContext
                // The listener gets a copy, so changes to it don't reach idpList.
                listener?.onAuthV4Setup(ResultAPI(), isAutoSignIn(), did, ArrayList(idpList))
            }
        }
    }

    /** Asks for the terms once on a device: a plain dialog linking the terms page. */
    private fun agree(then: () -> Unit) {
        // Once accepted, the flag skips the dialog on later setups until resetAgreement removes
        // it.
        if (Android.prefs.getBoolean(AGREED, false)) return then()
        val activity = Android.activity!!
        // Html.fromHtml makes this anchor a link span; the LinkMovementMethod set on the shown
        // dialog's message view makes it clickable.
        val link = "<a href=\"${page("terms")}\">${activity.getString(R.string.hive_terms_link)}</a>"
        AlertDialog.Builder(activity)
            .setMessage(Html.fromHtml(activity.getString(R.string.hive_terms_message) + "<br>" + link))
            .setCancelable(false)
            .setPositiveButton(R.string.hive_agree) { _, _ ->
                Android.prefs.edit().putBoolean(AGREED, true).apply()
                then()
            }
            .show().findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * The next setup shows the terms dialog again.
     */
    fun resetAgreement() {
        Android.prefs.edit().remove(AGREED).apply()
    }

    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        // Adapts the public listener to the callback shape of the private signIn and account.
        val done: (ResultAPI, PlayerInfo) -> Unit = { result, player -> listener?.onAuthV4SignIn(result, player) }
        when {
            // The setup check comes first, so no provider is asked before setup.
            !isSetup -> done(notSetup(), PlayerInfo())
            providerType == ProviderType.AUTO -> {
                // AUTO sends only the saved session; on success the same saved PlayerInfo is
                // returned, and on failure it stays saved.
                val saved = getPlayerInfo() ?: return done(ResultAPI(-8, Code.AuthV4NoSavedSession, "No saved session."), PlayerInfo())
                HttpClient.post("auto", session(saved)) { result, _ -> done(result, if (result.isSuccess()) saved else PlayerInfo()) }
            }
            // A guest uses the device's did as its user id.
            providerType == ProviderType.GUEST -> signIn(ProviderInfo(ProviderType.GUEST, did), done)
            else -> account(providerType) { result, account ->
                if (account == null) done(result, PlayerInfo()) else signIn(account, done)
            }
        }
    }

    /**
     * Custom sign-in passes authKey as the CUSTOM provider's user id.
     */
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?) {
        when {
            !isSetup -> listener?.onAuthV4SignIn(notSetup(), PlayerInfo())
            // A null, empty or blank key fails before any request.
            authKey.isNullOrBlank() -> listener?.onAuthV4SignIn(invalidParam("authKey"), PlayerInfo())
            else -> signIn(ProviderInfo(ProviderType.CUSTOM, authKey)) { result, player -> listener?.onAuthV4SignIn(result, player) }
        }
    }

    /** Signs in the player that the account belongs to, a new one the first time. */
    private fun signIn(account: ProviderInfo, listener: (ResultAPI, PlayerInfo) -> Unit) {
        val body = JSONObject().put("did", did).put("provider", account.providerName).put("userId", account.providerUserId)
        // The session is saved only on success; a failure passes an empty PlayerInfo and leaves
        // any earlier session in prefs.
        HttpClient.post("signin", body) { result, json -> listener(result, if (result.isSuccess()) save(json) else PlayerInfo()) }
    }

    fun signOut(listener: AuthV4SignOutListener?) {
        // Local only: no request is made and the result is always success.
        Android.prefs.edit().remove(SESSION).apply()
        listener?.onAuthV4SignOut(ResultAPI())
    }

    /**
     * After the server deletes the player, signOut clears the session and reports success to the
     * listener.
     */
    fun playerDelete(listener: AuthV4SignOutListener?) = withPlayer({ listener?.onAuthV4SignOut(it) }) { player ->
        HttpClient.post("delete", session(player)) { result, _ ->
            if (result.isSuccess()) signOut(listener) else listener?.onAuthV4SignOut(result)
        }
    }

    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        val done: (ResultAPI, PlayerInfo) -> Unit = { result, conflictPlayer -> listener?.onAuthV4Connect(result, conflictPlayer) }
        // A null type fails before any account lookup.
        if (providerType == null) return done(invalidParam("providerType"), PlayerInfo())
        account(providerType) { result, account -> if (account == null) done(result, PlayerInfo()) else connect(account, done) }
    }

    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        if (authKey.isNullOrBlank()) {
            listener?.onAuthV4Connect(invalidParam("authKey"), PlayerInfo())
        } else {
            // Links authKey as the CUSTOM provider's user id, with no account lookup.
            connect(ProviderInfo(ProviderType.CUSTOM, authKey)) { result, conflictPlayer -> listener?.onAuthV4Connect(result, conflictPlayer) }
        }
    }

    /** Links the account to the signed-in player; an account of another player is a conflict with that player. */
    private fun connect(account: ProviderInfo, listener: (ResultAPI, PlayerInfo) -> Unit) = withPlayer({ listener(it, PlayerInfo()) }) { player ->
        val body = session(player).put("provider", account.providerName).put("userId", account.providerUserId)
        // The saved session is replaced only in the no-conflict success branch.
        HttpClient.post("connect", body) { result, json ->
            val conflict = json.optJSONObject("conflict")
            when {
                !result.isSuccess() -> listener(result, PlayerInfo())
                // No conflict: the server's updated player replaces the saved session.
                conflict == null -> {
                    save(json)
                    listener(result, PlayerInfo())
                }
                else -> {
                    // Kept so selectConflict can later sign in with this same account.
                    conflictPlayer = player(conflict)
                    conflictAccount = account
                    // The listener gets the conflict error and the other player; the saved session
                    // is unchanged.
                    listener(conflicted(), conflictPlayer!!)
                }
            }
        }
    }

    /**
     * Passes the enum's value string, so both overloads send the same request.
     */
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) = disconnect(providerType?.value, listener)

    /** A name that is not a ProviderType value is a custom provider. */
    fun disconnect(providerName: String?, listener: AuthV4DisconnectListener?) {
        // The ?: Unit keeps the result Unit when listener is null.
        if (providerName.isNullOrBlank()) return listener?.onAuthV4Disconnect(invalidParam("providerName")) ?: Unit
        withPlayer({ listener?.onAuthV4Disconnect(it) }) { player ->
            HttpClient.post("disconnect", session(player).put("provider", providerName)) { result, json ->
                if (result.isSuccess()) save(json)
                listener?.onAuthV4Disconnect(result)
            }
        }
    }

    /** Signs in as the chosen one of the signed-in player and the last conflict's player. */
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        // Both are read before any branch, since resolveConflict clears the fields.
        val conflict = conflictPlayer
        val account = conflictAccount
        val current = getPlayerInfo()
        // E.g. with signed-in player 10 and conflict player 20: id 20 clears the conflict and
        // signs in with the stored account; id 10 clears it and returns player 10 with no request;
        // any other id fails and the conflict stays.
        when {
            conflict == null || account == null -> listener?.onAuthV4SignIn(invalidParam("no conflict"), PlayerInfo())
            selectedPlayerId == conflict.playerId -> {
                resolveConflict(null)
                signIn(account) { result, player -> listener?.onAuthV4SignIn(result, player) }
            }
            current != null && selectedPlayerId == current.playerId -> {
                resolveConflict(null)
                listener?.onAuthV4SignIn(ResultAPI(), current)
            }
            else -> listener?.onAuthV4SignIn(invalidParam("selectedPlayerId"), PlayerInfo())
        }
    }

    /**
     * Clears only the in-memory conflict; nothing is sent and the result is always success.
     */
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        conflictPlayer = null
        conflictAccount = null
        listener?.onAuthV4ResolveConflict(ResultAPI())
    }

    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        // A null or empty list fails before any request.
        if (playerIdList.isNullOrEmpty()) return listener?.onAuthV4GetProfile(invalidParam("playerIdList"), arrayListOf()) ?: Unit
        // The profiles array is read even on failure; a missing one gives an empty list, and each
        // ProfileInfo's third field is empty.
        HttpClient.post("profiles", JSONObject().put("playerIds", JSONArray(playerIdList))) { result, json ->
            val profiles = list(json.optJSONArray("profiles") ?: JSONArray()).mapTo(arrayListOf()) {
                (it as JSONObject).run { ProfileInfo(getLong("playerId"), getString("playerName"), "") }
            }
            listener?.onAuthV4GetProfile(result, profiles)
        }
    }

    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        // With no type, the reply carries a CUSTOM ProviderInfo with the error.
        if (providerType == null) return listener?.onDeviceProviderInfo(invalidParam("providerType"), ProviderInfo(ProviderType.CUSTOM)) ?: Unit
        // Without an account the reply holds a ProviderInfo built from the type alone, next to the
        // error.
        account(providerType) { result, account -> listener?.onDeviceProviderInfo(result, account ?: ProviderInfo(providerType)) }
    }

    /** The device's account at a provider; GOOGLE_PLAY_GAMES through the Play Games provider. */
    private fun account(providerType: ProviderType, callback: (ResultAPI, ProviderInfo?) -> Unit) {
        // A null user id becomes the no-account error and a null ProviderInfo; any id becomes
        // success with a ProviderInfo of that type.
        val found = { userId: String? ->
            val result = if (userId == null) ResultAPI(-8, Code.AuthV4NoProviderAccount, "No ${providerType.value} account on the device.") else ResultAPI()
            callback(result, userId?.let { ProviderInfo(providerType, it) })
        }
        if (providerType == ProviderType.GOOGLE_PLAY_GAMES) {
            // Play Games answers through getPlayerId's callback; other providers give their user
            // id as IdentityProviders.signIn's return value.
            AuthV4ProviderGooglePlayGames.getPlayerId { _, playerId, _ -> found(playerId) }
        } else {
            // Only Facebook gets the stored permission list.
            found(IdentityProviders.signIn(providerType.value, if (providerType == ProviderType.FACEBOOK) facebookPermission else listOf())?.userId)
        }
    }

    /** Going from no started activity to one is the app coming back to the foreground. */
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        providerChangedListener = listener
        val app = Android.activity!!.application
        // For the same application only the listener is swapped, so callbacks are never registered
        // twice on it.
        if (watchedApp == app) return
        watchedApp = app
        // A newly watched application starts its count from zero.
        startedActivities = 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment compares the old count, so only the 0 to 1 step triggers the
                // check: with two activities started and one stopped the count is 1 and the next
                // start does nothing.
                if (startedActivities++ == 0) checkProviderChanged()
            }
            override fun onActivityStopped(activity: Activity) {
                // Kept at zero or above, since stops of activities started before registering are
                // also seen.
                startedActivities = maxOf(0, startedActivities - 1)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Tells the listener when the device's account at the player's game provider is not the linked one. */
    private fun checkProviderChanged() {
        // Nothing to check without a listener or a signed-in player.
        val listener = providerChangedListener ?: return
        val player = getPlayerInfo() ?: return
        // The legacy flag picks GOOGLE instead of GOOGLE_PLAY_GAMES, matching AuthV4.Helper's
        // choice.
        val providerType = if (com.galvivo.core.Configuration.googleLegacySupport) ProviderType.GOOGLE else ProviderType.GOOGLE_PLAY_GAMES
        account(providerType) { result, account ->
            if (account != null && account.providerUserId != player.providerInfoData[providerType]?.providerUserId) {
                listener.onDeviceProviderInfo(result, account)
            }
        }
    }

    fun setFacebookPermission(permission: List<String>) {
        // Used by later Facebook lookups in account.
        facebookPermission = permission
    }

    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        // Friends come from the account IdentityProviders already holds for the provider; without
        // one the listener gets an error and an empty map.
        val account = IdentityProviders.accounts[providerType.value]
            ?: return listener?.onGetProviderFriendsList(ResultAPI(-8, Code.AuthV4NoProviderAccount), providerType, mapOf()) ?: Unit
        providerPlayers(providerType.value, account.friends) { result, players -> listener?.onGetProviderFriendsList(result, providerType, players) }
    }

    /** The players that the provider's user ids belong to: user id -> player id. */
    internal fun providerPlayers(providerName: String, userIds: List<String>, callback: (ResultAPI, Map<String, Long>) -> Unit) {
        // The map is built from every key of the reply object, each with its long value.
        HttpClient.post("players", JSONObject().put("provider", providerName).put("userIds", JSONArray(userIds))) { result, json ->
            callback(result, json.keys().asSequence().associateWith { json.getLong(it) })
        }
    }

    /**
     * Without a player the token is empty; optString also gives an empty string when the reply has
     * no token.
     */
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) = withPlayer({ listener.onAuthV4GetHiveTalkPlusLoginToken(it, "") }) { player ->
        HttpClient.post("talkplus", session(player)) { result, json -> listener.onAuthV4GetHiveTalkPlusLoginToken(result, json.optString("token")) }
    }

    /**
     * Maintenance sends an empty body; the blacklist check adds the device and player.
     */
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) = notices("maintenance", JSONObject(), isShow, listener)

    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        // With nobody signed in the value is null, and put with null leaves playerId out of the
        // body.
        notices("blacklist", JSONObject().put("did", did).put("playerId", getPlayerInfo()?.playerId?.toString()), isShow, listener)
    }

    /** With isShow, the first notice is shown and its button acts on its action before the listener is called. */
    private fun notices(path: String, body: JSONObject, isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        HttpClient.post(path, body) { result, json ->
            val notices = list(json.optJSONArray("notices") ?: JSONArray()).mapTo(arrayListOf()) {
                (it as JSONObject).run {
                    // An action number findValue does not know becomes UNDEFINED, whose button
                    // only closes the dialog.
                    val action = AuthV4MaintenanceActionType.findValue(getInt("action")) ?: AuthV4MaintenanceActionType.UNDEFINED
                    AuthV4MaintenanceInfo(optInt("type"), getString("title"), getString("message"), getString("button"), action,
                        optString("url"), optInt("remainingTime"), optString("startDate"), optString("endDate"))
                }
            }
            val notice = notices.firstOrNull()
            // Without isShow, or with no notices, the listener is called at once; the dialog shows
            // only the first notice, but all are passed on.
            if (!isShow || notice == null) return@post listener?.onAuthV4Maintenance(result, notices) ?: Unit
            // Not cancelable, so the listener is called only from the button.
            AlertDialog.Builder(Android.activity).setTitle(notice.title).setMessage(notice.message).setCancelable(false)
                .setPositiveButton(notice.button) { _, _ ->
                    when (notice.action) {
                        // The notice's page is opened, but the listener below does not wait for it
                        // to close.
                        AuthV4MaintenanceActionType.OPEN_URL -> openPage(notice.url) {}
                        // EXIT finishes the game's current activity; the listener is still called
                        // afterwards.
                        AuthV4MaintenanceActionType.EXIT -> Android.activity?.finish()
                        else -> {}
                    }
                    listener?.onAuthV4Maintenance(result, notices)
                }
                .show()
        }
    }

    /** A plain picker of the enabled providers. */
    fun showSignIn(listener: AuthV4SignInListener?) {
        if (!isSetup) return listener?.onAuthV4SignIn(notSetup(), PlayerInfo()) ?: Unit
        // The copy keeps the tapped index matching the names shown.
        val providers = ArrayList(idpList)
        AlertDialog.Builder(Android.activity).setTitle(R.string.hive_sign_in)
            .setItems(providers.map { it.value }.toTypedArray()) { _, which -> signIn(providers[which], listener) }
            .setOnCancelListener { listener?.onAuthV4SignIn(canceled(), PlayerInfo()) }
            .show()
    }

    /** A plain choice between the two players' data, each holding its "player_id"; the choice works as selectConflict. */
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4SignInListener?) {
        val choices = listOfNotNull(currentPlayerData, conflictPlayerData)
        // Both maps are needed; a null one fails before any dialog.
        if (choices.size < 2) return listener?.onAuthV4SignIn(invalidParam("playerData"), PlayerInfo()) ?: Unit
        // Each choice is shown as its map's toString; the chosen map must hold a Number under
        // "player_id".
        AlertDialog.Builder(Android.activity).setTitle(R.string.hive_conflict_title)
            .setItems(choices.map { it.toString() }.toTypedArray()) { _, which ->
                selectConflict((choices[which]["player_id"] as Number).toLong(), listener)
            }
            .setOnCancelListener { listener?.onAuthV4SignIn(canceled(), PlayerInfo()) }
            .show()
    }

    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        openPage(page("profile", "player_id" to playerId)) { listener?.onAuthV4ShowProfile(it) }
    }

    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        // A null player id is left out of the query by page.
        openPage(page("inquiry", "did" to did, "player_id" to getPlayerInfo()?.playerId)) { listener?.onAuthV4ShowInquiry(it) }
    }

    /**
     * Needs a signed-in player, whose token goes in the page query.
     */
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) = withPlayer({ listener?.onAuthV4ShowMyInquiry(it) }) { player ->
        openPage(page("inquiry/my", "player_id" to player.playerId, "token" to player.playerToken)) { listener?.onAuthV4ShowMyInquiry(it) }
    }

    fun showChatbotInquiry(additionalInfo: String, listener: AuthV4ShowChatbotInquiryListener?) {
        val url = page("chatbot", "did" to did, "player_id" to getPlayerInfo()?.playerId, "additional_info" to additionalInfo)
        openPage(url) { listener?.onAuthV4ShowChatbotInquiry(it) }
    }

    fun showTerms(listener: AuthV4ShowTermsListener?) {
        openPage(page("terms")) { listener?.onAuthV4ShowTerms(it) }
    }

    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        // Only the did is sent; the page's answer is not read, so the listener always gets
        // success.
        openPage(page("adult", "did" to did)) { listener?.onAuthV4AdultConfirm(it) }
    }

    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) = withPlayer({ listener.onAuthV4ShowDeviceManagement(it) }) { player ->
        openPage(page("device", "player_id" to player.playerId, "token" to player.playerToken)) { listener.onAuthV4ShowDeviceManagement(it) }
    }

    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        // Handled entirely by PermissionImpl.
        PermissionImpl.requestPermissionViewData(listener)
    }

    /** A page of Configuration.webUrl with the given query. */
    private fun page(path: String, vararg query: Pair<String, Any?>): String {
        // E.g. webUrl W, path "profile" and player_id 7 give W/profile?player_id=7.
        val builder = Uri.parse("${Configuration.webUrl}/$path").buildUpon()
        // Null values are left out; others go through toString, and appendQueryParameter encodes
        // them.
        query.forEach { (key, value) -> if (value != null) builder.appendQueryParameter(key, value.toString()) }
        return builder.build().toString()
    }

    /** Opens a page through HiveUiActivity, as ConsentModeServiceFlow.openUrl does, and tells when the user comes back. */
    private fun openPage(url: String, back: (ResultAPI) -> Unit) {
        // back always gets success; whatever the launched activity returns is not read.
        HiveUiActivity.launchForResult(Android.activity!!, ActivityResultContracts.StartActivityForResult(), Intent(Intent.ACTION_VIEW, Uri.parse(url))) {
            back(ResultAPI())
        }
    }

    /** Runs block with the signed-in player, or hands fail the not-signed-in error. */
    internal inline fun withPlayer(fail: (ResultAPI) -> Unit, block: (PlayerInfo) -> Unit) {
        val player = getPlayerInfo()
        // Every call that needs a player goes through here, so each reports the same not-signed-in
        // error.
        if (player == null) fail(ResultAPI(-8, Code.AuthV4NotSignedIn, "Nobody is signed in.")) else block(player)
    }

    /**
     * put returns the same object, so callers chain their own fields onto this body.
     */
    internal fun session(player: PlayerInfo): JSONObject = JSONObject().put("playerId", player.playerId).put("playerToken", player.playerToken)

    /**
     * Elements come out untyped; callers cast each to JSONObject or String.
     */
    internal fun list(array: JSONArray): List<Any> = (0 until array.length()).map { array.get(it) }

    /** The server's player as the saved session. */
    private fun save(json: JSONObject): PlayerInfo = player(json).also { Android.prefs.edit().putString(SESSION, it.serialize()).apply() }

    /**
     * The did comes from this object's state, not from the reply.
     */
    private fun player(json: JSONObject) = PlayerInfo().apply {
        // getLong and getString throw JSONException when the field is missing; optString gives an
        // empty string.
        playerId = json.getLong("playerId")
        playerName = json.getString("playerName")
        playerToken = json.optString("playerToken")
        did = this@AuthV4Impl.did
        val providers = json.getJSONObject("providers")
        // Names whose ProviderType is CUSTOM are kept by name in customProviderInfoData; others
        // are keyed by type in providerInfoData.
        providers.keys().forEach { name ->
            val info = ProviderInfo(name, providers.getString(name))
            if (info.providerType == ProviderType.CUSTOM) customProviderInfoData[name] = info else providerInfoData[info.providerType] = info
        }
    }

    /**
     * The error results use negative codes shared across calls: -5 not set up, -1 bad parameter,
     * -6 canceled, -8 account problems.
     */
    private fun notSetup() = ResultAPI(-5, Code.AuthV4NotInitialized, "Call AuthV4.setup first.")

    private fun invalidParam(name: String) = ResultAPI(-1, Code.CommonInvalidParam, "Invalid $name.")

    private fun canceled() = ResultAPI(-6, Code.AuthV4Canceled)

    /** A provider account that belongs to another player than the signed-in one. */
    internal fun conflicted() = ResultAPI(-8, Code.AuthV4ConflictPlayer, "The account belongs to another player.")
}

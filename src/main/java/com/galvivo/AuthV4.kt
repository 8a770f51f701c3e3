/*
 * Exposes the authentication API as one static facade: most public methods write a call log
 * through LoggerImpl, pass their arguments unchanged to AuthV4Impl, then write a return log.
 * Results of the asynchronous calls reach callers only through the listener interfaces declared
 * here, while a few getters return a value directly. The nested data types carry what those
 * listeners deliver. PlayerInfo extends ProfileInfo with a token, a did value and two provider
 * maps, ProviderInfo describes one linked provider, and AuthV4MaintenanceInfo describes one
 * maintenance or blacklist notice. The nested Helper object forwards account, achievement and
 * leaderboard requests to an AuthV4Helper that it chooses from configuration on every call.
 */
package com.galvivo

import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.helper.AuthV4Helper
import com.galvivo.authv4.helper.AuthV4HelperLegacy
import com.galvivo.authv4.helper.AuthV4HelperPlayGames
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import org.json.JSONObject

object AuthV4 {

    /**
     * Every LoggerImpl call in this object passes this tag, while Helper declares its own. It is
     * the simple class name, so renaming the object changes the tag that appears in the logs.
     */
    @JvmStatic
    val TAG: String = AuthV4::class.java.simpleName

    /**
     * Synchronous: the flag comes straight from AuthV4Impl with no listener, and the return log
     * records exactly the value the caller received.
     */
    @JvmStatic
    fun isAutoSignIn(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val isAutoSignIn = AuthV4Impl.isAutoSignIn()
        LoggerImpl.apiReturnLog(TAG, "isAutoSignIn : $isAutoSignIn")
        return isAutoSignIn
    }

    /**
     * Returns null when AuthV4Impl has no player. The return log reads playerId through ?., so a
     * null result logs "getPlayerInfo : null" instead of throwing.
     */
    @JvmStatic
    fun getPlayerInfo(): PlayerInfo? {
        LoggerImpl.apiCalledLog(TAG, "")
        val playerInfo = AuthV4Impl.getPlayerInfo()
        LoggerImpl.iL(TAG, "PlayerInfo : $playerInfo")
        LoggerImpl.apiReturnLog(TAG, "getPlayerInfo : ${playerInfo?.playerId}")
        return playerInfo
    }

    /**
     * The list is returned as AuthV4Impl gives it, without copying. Helper.getIdpList wraps it in
     * a new ArrayList for callers that need that type.
     */
    @JvmStatic
    fun getIdpList(): List<ProviderType> {
        LoggerImpl.apiCalledLog(TAG, "")
        val idpList = AuthV4Impl.getIdpList()
        LoggerImpl.apiReturnLog(TAG, "getIDPList")
        return idpList
    }

    /**
     * Writes only a return log. The setup outcome, the auto sign-in flag, the did string and the
     * provider list arrive later through AuthV4SetupListener.
     */
    @JvmStatic
    fun setup(listener: AuthV4SetupListener?) {
        AuthV4Impl.setup(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * providerType is non-null here, so its value can be logged directly. The outcome comes back
     * through AuthV4SignInListener with a PlayerInfo. signInWithAuthKey, selectConflict,
     * showSignIn and showConflictSelection report through the same listener type.
     */
    @JvmStatic
    fun signIn(providerType: ProviderType, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = %s, listener = %s", providerType.value, listener))
        AuthV4Impl.signIn(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun signInWithAuthKey(authKey: String?, listener: AuthV4SignInListener?) {
        // The auth key is a credential, so only its presence is logged
        LoggerImpl.apiCalledLog(TAG, String.format("authKey = %s, listener = %s", if (authKey == null) null else "***", listener))
        AuthV4Impl.signInWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * AuthV4SignOutListener reports only a ResultAPI, and playerDelete below uses the same
     * listener type.
     */
    @JvmStatic
    fun signOut(listener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.signOut(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun playerDelete(listener: AuthV4SignOutListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.playerDelete(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * providerType may be null here, unlike in signIn; string concatenation prints a null as
     * "null". A conflicting player is reported through the conflictPlayer argument of
     * AuthV4ConnectListener.
     */
    @JvmStatic
    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = " + providerType + ", listener = " + listener))
        AuthV4Impl.connect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Only the listener is logged; the auth key is left out of the message entirely.
     */
    @JvmStatic
    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = " + listener))
        AuthV4Impl.connectWithAuthKey(authKey, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = " + providerType + ", listener = " + listener))
        AuthV4Impl.disconnect(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Routes to the String overload of AuthV4Impl.disconnect instead of the ProviderType one, so
     * the provider is identified only by its name text.
     */
    @JvmStatic
    fun disconnectWithName(providerName: String?, listener: AuthV4DisconnectListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("providerName = " + providerName + ", listener = " + listener))
        AuthV4Impl.disconnect(providerName, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The log label reads PlayerInfo, but the value printed is the Long id passed in.
     */
    @JvmStatic
    fun selectConflict(selectedPlayerId: Long, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("PlayerInfo = %s, listener = %s", selectedPlayerId, listener))
        AuthV4Impl.selectConflict(selectedPlayerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun resolveConflict(listener: AuthV4ResolveConflictListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.resolveConflict(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * playerIdList may be null and is not logged. Results come back as an ArrayList of ProfileInfo
     * through AuthV4GetProfileListener.
     */
    @JvmStatic
    fun getProfile(playerIdList: ArrayList<Long>?, listener: AuthV4GetProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getProfile(playerIdList, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showSignIn(listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showSignIn(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Both maps go to AuthV4Impl untouched and neither is logged; only the listener appears in the
     * call log.
     */
    @JvmStatic
    fun showConflictSelection(currentPlayerData: Map<String, Any>?, conflictPlayerData: Map<String, Any>?, listener: AuthV4SignInListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showConflictSelection(currentPlayerData, conflictPlayerData, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showProfile(playerId: Long, listener: AuthV4ShowProfileListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("playerId = %s, listener = %s", playerId, listener))
        AuthV4Impl.showProfile(playerId, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showInquiry(listener: AuthV4ShowInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showMyInquiry(listener: AuthV4ShowMyInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showMyInquiry(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * additionalInfo is non-null, so a Java caller passing null fails Kotlin's parameter check
     * before AuthV4Impl is reached. The value is not written to the log.
     */
    @JvmStatic
    fun showChatbotInquiry(additionalInfo : String, listener: AuthV4ShowChatbotInquiryListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showChatbotInquiry(additionalInfo, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showTerms(listener: AuthV4ShowTermsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showTerms(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showAdultConfirm(listener: AuthV4AdultConfirmListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showAdultConfirm(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * setProviderChangedListener registers this same AuthV4CheckProviderListener type, so one
     * implementation can serve both calls.
     */
    @JvmStatic
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("ProviderType = " + providerType + ", listener = " + listener))
        AuthV4Impl.checkProvider(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * checkBlacklist below has the same signature and the same AuthV4MaintenanceListener. Either
     * check delivers an ArrayList of AuthV4MaintenanceInfo, so a handler shared by both cannot
     * tell the source apart by listener type.
     */
    @JvmStatic
    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", isShow, listener))
        AuthV4Impl.checkMaintenance(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("isShow = %b, listener = %s", isShow, listener))
        AuthV4Impl.checkBlacklist(isShow, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun setProviderChangedListener(listener: AuthV4CheckProviderListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.setProviderChangedListener(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun resetAgreement() {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.resetAgreement()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The permission list is forwarded without being logged. Because it is non-null, a Java null
     * fails Kotlin's parameter check.
     */
    @JvmStatic
    fun setFacebookPermission(permission: List<String>) {
        LoggerImpl.apiCalledLog(TAG, "")
        AuthV4Impl.setFacebookPermission(permission)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The friends data arrives through AuthV4ProviderFriendsListener as a map from String to Long,
     * together with a ProviderType and the ResultAPI.
     */
    @JvmStatic
    fun getProviderFriendsList(providerType: ProviderType, listener: AuthV4ProviderFriendsListener?) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getProviderFriendsList(providerType, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }
    /**
     * This listener is non-null, and so is the one in the method below, unlike most listeners
     * here, so Java callers must supply one.
     */
    @JvmStatic
    fun showDeviceManagement(listener: AuthV4ShowDeviceManagementListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.showDeviceManagement(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun getHiveTalkPlusLoginToken(listener: AuthV4GetHiveTalkPlusLoginTokenListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.getHiveTalkPlusLoginToken(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    interface AuthV4ProviderFriendsListener {
        fun onGetProviderFriendsList(result: ResultAPI, providerType: ProviderType, providerUserIdList: Map<String, Long>)
    }

    interface AuthV4SetupListener {
        fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<ProviderType>)
    }

    interface AuthV4SignInListener {
        fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo)
    }

    interface AuthV4SignOutListener {
        fun onAuthV4SignOut(result: ResultAPI)
    }

    interface AuthV4ConnectListener {
        fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo)
    }

    interface AuthV4GetProfileListener {
        fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<ProfileInfo>)
    }

    interface AuthV4DisconnectListener {
        fun onAuthV4Disconnect(result: ResultAPI)
    }

    interface AuthV4ResolveConflictListener {
        fun onAuthV4ResolveConflict(result: ResultAPI)
    }

    interface AuthV4ShowProfileListener {
        fun onAuthV4ShowProfile(result: ResultAPI)
    }

    interface AuthV4ShowInquiryListener {
        fun onAuthV4ShowInquiry(result: ResultAPI)
    }

    interface AuthV4ShowMyInquiryListener {
        fun onAuthV4ShowMyInquiry(result: ResultAPI)
    }

    interface AuthV4ShowChatbotInquiryListener {
        fun onAuthV4ShowChatbotInquiry(result: ResultAPI)
    }

    interface AuthV4ShowTermsListener {
        fun onAuthV4ShowTerms(result: ResultAPI)
    }

    interface AuthV4AdultConfirmListener {
        fun onAuthV4AdultConfirm(result: ResultAPI)
    }

    interface AuthV4CheckProviderListener {
        fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo)
    }

    interface AuthV4MaintenanceListener {
        fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4MaintenanceInfo>)
    }

    interface AuthV4ShowDeviceManagementListener {
        fun onAuthV4ShowDeviceManagement(result: ResultAPI)
    }

    interface AuthV4GetHiveTalkPlusLoginTokenListener {
        fun onAuthV4GetHiveTalkPlusLoginToken(resultApi: ResultAPI, loginToken: String)
    }

    /**
     * Reads Configuration directly instead of going through AuthV4Impl, and logs the returned flag
     * before handing it back.
     */
    @Deprecated("4.10.1")
    public fun getAgeGateU13(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        val ageGateU13 = Configuration.getAgeGateU13()
        LoggerImpl.apiReturnLog(TAG, "getAgeGateU13 : $ageGateU13")
        return ageGateU13
    }

    /**
     * Still forwards to AuthV4Impl. Permission.PermissionViewDataListener is the only listener
     * type used here that is declared outside this object.
     */
    @Deprecated("kotlin version")
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        AuthV4Impl.requestPermissionViewData(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Holder with mutable properties. Only the second AuthV4MaintenanceInfo constructor accepts a
     * list of these.
     */
    class AuthV4MaintenanceExtraButton(var action : AuthV4MaintenanceActionType, var url: String , var button: String)
    /**
     * The three constructors fill different subsets of the fields. The first two leave
     * customerButton and customerLink empty, and the third leaves type at 0. Only the second sets
     * exButtons, so the others leave it null.
     */
    open class AuthV4MaintenanceInfo : DataModel {
        var type     = 0
        lateinit var title: String
        lateinit var message: String
        lateinit var button: String
        var customerButton: String  = ""
        var customerLink: String  = ""
        lateinit var action: AuthV4MaintenanceActionType
        lateinit var url: String
        var remainingTime  = 0

        lateinit var startDate : String
        lateinit var endDate : String
        var exButtons: List<AuthV4MaintenanceExtraButton>? = null

        constructor(type : Int, title : String, message : String, button : String, action : AuthV4MaintenanceActionType, url : String, remainingTime : Int, startDate : String, endDate : String) : super() {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
        }

        constructor(type : Int, title : String, message : String, button : String, action : AuthV4MaintenanceActionType, url : String, remainingTime : Int, startDate : String, endDate : String, exButtons : List<AuthV4MaintenanceExtraButton>) : super() {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.exButtons = exButtons
        }

        constructor(title : String, message : String, button : String, action : AuthV4MaintenanceActionType, url : String, remainingTime : Int, startDate : String, endDate : String,
                    customerButton : String, customerLink : String) : super() {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.startDate = startDate
            this.endDate = endDate
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Each field read here is either initialized at declaration or a lateinit that all three
         * constructors assign. Subclasses must delegate to one of those constructors too, so this
         * cannot hit an uninitialized property.
         */
        override fun toString(): String {
            val builder = StringBuilder()
            builder.append("AuthV4MaintenanceInfo")
            builder.append(": \n")

            builder.append("    type: ")
            builder.append(type)
            builder.append("\n")

            builder.append("    title: ")
            builder.append(title)
            builder.append("\n")

            builder.append("    message: ")
            builder.append(message)
            builder.append("\n")

            builder.append("    button: ")
            builder.append(button)
            builder.append("\n")

            builder.append("    action: ")
            builder.append(action)
            builder.append("\n")

            builder.append("    url: ")
            builder.append(url)
            builder.append("\n")

            builder.append("    remainingTime: ")
            builder.append(remainingTime)
            builder.append("\n")

            builder.append("    startDate: ")
            builder.append(startDate)
            builder.append("\n")

            builder.append("    endDate: ")
            builder.append(endDate)
            builder.append("\n")

            builder.append("    customerButton: ")
            builder.append(customerButton)
            builder.append("\n")

            builder.append("    customerLink: ")
            builder.append(customerLink)
            builder.append("\n")

            builder.append("\n")

            return builder.toString()
        }
    }
    /**
     * value is the numeric code of each constant. getStringValue renders it in decimal, so EXIT
     * gives "2" and UNDEFINED gives "-1".
     */
    enum class AuthV4MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        fun getStringValue(): String {
            return value.toString()
        }

        companion object {
            /**
             * Only 0 to 3 map to a constant. Any other code, -1 included, returns null rather than
             * UNDEFINED, so the nullable result has to be checked.
             */
            @JvmStatic fun findValue(value: Int): AuthV4MaintenanceActionType? {
                return when (value) {
                    0 -> TIMEOVER
                    1 -> OPEN_URL
                    2 -> EXIT
                    3 -> DONE
                    else ->  null
                }
            }
        }
    }

    /**
     * A player with no entry in either provider map counts as a guest.
     */
    class PlayerInfo : ProfileInfo, Serializable {
        var playerToken = ""
        var did = ""
        var providerInfoData = HashMap<ProviderType, ProviderInfo>()
        var customProviderInfoData = HashMap<String, ProviderInfo>()

        constructor() : super()

        /**
         * customProviderInfoData stays the empty HashMap from its declaration here, so isGuest
         * then depends on providerInfoData alone. Both constructors store the caller's maps by
         * reference, so later edits to those maps show up in this object.
         */
        constructor(playerId : Long, playerName : String, playerImageUrl : String, playerToken : String, did: String, providerInfoData : HashMap<ProviderType, ProviderInfo>) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
        }

        constructor(playerId : Long, playerName : String, playerImageUrl : String, playerToken : String, did: String, providerInfoData : HashMap<ProviderType, ProviderInfo>, customProviderInfoData : HashMap<String, ProviderInfo>) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
            this.playerToken = playerToken
            this.did = did
            this.providerInfoData = providerInfoData
            this.customProviderInfoData = customProviderInfoData
        }

        /**
         * Delegates to Android.serialize. deserialize in the companion takes the resulting string
         * back.
         */
        fun serialize(): String {
            return Android.serialize(this)
        }

        /**
         * A player linked only through customProviderInfoData, with one entry there and none in
         * providerInfoData, gives false here.
         */
        fun isGuest(): Boolean {
            return providerInfoData.isEmpty() && customProviderInfoData.isEmpty()
        }

        /**
         * Each map key is followed by its ProviderInfo, whose toString starts with a newline, so a
         * provider's fields print on the lines below its key.
         */
        override fun toString(): String {
            val builder = StringBuilder()
            builder.append(javaClass.simpleName)
            builder.append(" =\n")

            builder.append("    playerId : ")
            builder.append(playerId)
            builder.append("\n")

            builder.append("    playerName : ")
            builder.append(playerName)
            builder.append("\n")

            builder.append("    playerImageUrl : ")
            builder.append(playerImageUrl)
            builder.append("\n")

            builder.append("    playerToken : ")
            builder.append(playerToken)
            builder.append("\n")

            builder.append("    did : ")
            builder.append(did)
            builder.append("\n")

            builder.append("    providerInfoData : ")
            builder.append("\n")
            builder.append("\n")
            for (providerType in providerInfoData.keys) {
                builder.append("    $providerType : ")
                builder.append(providerInfoData[providerType])
                builder.append("\n")
            }

            builder.append("    customProviderInfoData : ")
            builder.append("\n")
            builder.append("\n")
            for (key in customProviderInfoData.keys) {
                builder.append("    $key : ")
                builder.append(customProviderInfoData[key])
                builder.append("\n")
            }

            return builder.toString()
        }

        companion object {
            /**
             * Under Java serialization this id must match between the writer and the reader.
             * Changing it makes strings stored earlier fail to load, which deserialize turns into
             * null.
             */
            private const val serialVersionUID = 3738492374234L

            /**
             * Returns null for a null, empty or whitespace-only string, for any exception thrown
             * while decoding, and for data that decodes to some other type. Only a PlayerInfo
             * instance is returned.
             */
            fun deserialize(hexString: String?): PlayerInfo? {
                return if (hexString != null && !hexString.isBlank()) {
                    try {
                        val deserializedObject = Android.deserialize(hexString)
                        if (deserializedObject is PlayerInfo) deserializedObject else null
                    } catch (e: Exception) {
                        null
                    }
                } else {
                    null
                }
            }
        }
    }

    /**
     * Base of PlayerInfo and the element type of getProfile results. The no-arg form leaves
     * playerId at 0 and the name and image URL as empty strings.
     */
    open class ProfileInfo : DataModel, Serializable {
        var playerId = 0L
        var playerName = ""
        var playerImageUrl = ""

        constructor() : super()

        constructor(playerId : Long, playerName : String, playerImageUrl : String) : super() {
            this.playerId = playerId
            this.playerName = playerName
            this.playerImageUrl = playerImageUrl
        }

        override fun toString(): String {
            val builder = StringBuilder()
            builder.append(javaClass.simpleName)
            builder.append(" =\n")

            builder.append("    playerId: ")
            builder.append(playerId)
            builder.append("\n")

            builder.append("    playerName: ")
            builder.append(playerName)
            builder.append("\n")

            builder.append("    playerImageUrl: ")
            builder.append(playerImageUrl)
            builder.append("\n")

            builder.append("\n")

            return builder.toString()
        }

        companion object {
            /**
             * Java serialization checks each Serializable class in the hierarchy, so this id
             * matters when a PlayerInfo is read as well.
             */
            private const val serialVersionUID = 4839752348329L
        }
    }

    /**
     * Every constructor ends in one of the two three-argument forms, which set providerName and
     * providerType together. No constructor sets providerEmail, so it stays empty until assigned.
     */
    class ProviderInfo : DataModel, Serializable {
        var providerName = ""
        var providerType : ProviderType
        var providerUserId = ""
        var providerAppId: String? = null
        var providerEmail = ""

        constructor(providerType : ProviderType) : this(providerType,"",null)

        constructor(providerType : ProviderType, providerUserId : String) : this(providerType,providerUserId, null)

        constructor(providerName : String, providerUserId : String) : this(providerName,providerUserId,null)

        /**
         * providerName comes from providerType.value, so name and type always agree on this path;
         * FACEBOOK gives providerName "FACEBOOK".
         */
        constructor(providerType : ProviderType, providerUserId : String, providerAppId: String?) : super() {
            this.providerName = providerType.value
            this.providerType = providerType
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        /**
         * The name is looked up in ProviderType's table: "STEAM" gives STEAM, while "steam" or an
         * unlisted name gives CUSTOM with providerName kept exactly as given.
         */
        constructor(providerName : String, providerUserId : String, providerAppId: String?) : super() {
            this.providerName = providerName
            this.providerType = ProviderType.getProviderType(providerName) ?: ProviderType.CUSTOM
            this.providerUserId = providerUserId
            this.providerAppId = providerAppId
        }

        override fun toString(): String {
            return "\n" +
                    "      providerName: $providerName\n" +
                    "      providerType: $providerType\n" +
                    "      providerUserId: $providerUserId\n" +
                    "      providerAppId: $providerAppId\n" +
                    "      providerEmail: $providerEmail\n"
        }

        companion object {
            private const val serialVersionUID = 9834592837492L
        }
    }

    /**
     * index is a code separate from ordinal and skips numbers (there is no 5), so it cannot serve
     * as a position in values().
     */
    enum class ProviderType(val value: String, val index: Int) : Serializable {
        //Provider Type
        GUEST("GUEST",0),
        HIVE("HIVE",1),
        FACEBOOK("FACEBOOK",2),
        GOOGLE("GOOGLE",3),
        QQ("QQ",4),
        VK("VK",6),
        WECHAT("WECHAT",7),
        APPLE("APPLE", 8),
        SIGNIN_APPLE("SIGNIN_APPLE", 9),
        LINE("LINE", 10),
        WEVERSE("WEVERSE", 12),
        GOOGLE_PLAY_GAMES("GOOGLE_PLAY_GAMES", 14),
        HUAWEI("HUAWEI", 15),
        STEAM("STEAM", 18),
        CUSTOM("CUSTOM", 98),
        AUTO("AUTO", 99);

        companion object {
            /**
             * Built once from values() when the companion initializes, keyed by value. Each value
             * equals its constant's name, so getProviderType("GOOGLE") returns GOOGLE, and lookups
             * are exact and case-sensitive.
             */
            private val map = HashMap<String, ProviderType>().apply {
                values().forEach { put(it.value, it) }
            }
            /**
             * Unknown keys give null; ProviderInfo's name-based constructor turns that null into
             * CUSTOM.
             */
            @JvmStatic fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }

    /**
     * Follows the same log-forward-log pattern as AuthV4 under its own TAG. It delegates to
     * whichever AuthV4Helper the helper property yields, and results come back through
     * AuthV4HelperListener with a PlayerInfo.
     */
    object Helper {
        val TAG: String = Helper::class.java.simpleName

        /**
         * Copies AuthV4.getIdpList into a new ArrayList, so the caller may change the result
         * without touching the list AuthV4Impl returned. The inner call also writes its own pair
         * of logs under AuthV4's tag.
         */
        @JvmStatic
        fun getIdpList(): ArrayList<ProviderType> {
            LoggerImpl.apiCalledLog(TAG, "")
            val arrayList = ArrayList<ProviderType>()
            arrayList.addAll(AuthV4.getIdpList())
            LoggerImpl.apiReturnLog(TAG, "getIDPList")
            return arrayList
        }

        interface AuthV4HelperListener {
            fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo)
        }

        // Legacy Google sign-in helper or Play Games helper, depending on configuration
        private val helper: AuthV4Helper
            get() = if (com.galvivo.core.Configuration.googleLegacySupport) {
                // The getter runs on every access, so each Helper method reads googleLegacySupport
                // again, and a change to that flag applies from the next call on.
                AuthV4HelperLegacy
            } else {
                AuthV4HelperPlayGames
            }

        @JvmStatic
        fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.syncAccount(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * The listener is nullable here, as in showAchievements and the listener-taking
         * achievement and leaderboard overloads; the other Helper methods require one.
         */
        @JvmStatic
        fun signIn(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.signIn(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun signOut(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.signOut(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun playerDelete(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.playerDelete(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.connect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.disconnect(providerType, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun showConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * The caller fills conflictData with setValue or setGameData, and this method passes the
         * same object on to the selected helper.
         */
        @JvmStatic
        fun showConflict(conflictData: ConflictSingleViewInfo, listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showConflict(conflictData, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun switchAccount(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.switchAccount(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun resolveConflict(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.resolveConflict(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun showAchievements(listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showAchievements(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * The listener-less form calls the overload below with null, so one call writes two call
         * logs and two return logs.
         */
        @JvmStatic
        fun achievementsReveal(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            achievementsReveal(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            helper.achievementsReveal(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Same shape as achievementsReveal: a null listener, with the logs written twice.
         */
        @JvmStatic
        fun achievementsUnlock(achievementId: String) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            achievementsUnlock(achievementId, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, achievementId)
            helper.achievementsUnlock(achievementId, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * achievementsIncrement("a1", 5) logs "a1, 5" twice, once in each overload, before the
         * helper receives 5 with a null listener.
         */
        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            achievementsIncrement(incrementalAchievementId, value, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, "$incrementalAchievementId, $value")
            helper.achievementsIncrement(incrementalAchievementId, value, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun showLeaderboard(listener: AuthV4HelperListener) {
            LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
            helper.showLeaderboard(listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * Only leaderboardId is logged, never the score, and the listener passed on is null.
         */
        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            leaderboardsSubmitScore(leaderboardId, score, null)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        @JvmStatic
        fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
            LoggerImpl.apiCalledLog(TAG, leaderboardId)
            helper.leaderboardsSubmitScore(leaderboardId, score, listener)
            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * setValue and setGameData fill gameData, and getPlayerData stores that map in playerData
         * under "game_data". ToJSONObject reads only playerData, so getPlayerData must run before
         * ToJSONObject for the game data to appear in the JSON.
         */
        class ConflictSingleViewInfo(val playerId: Long) {
            private var playerData: MutableMap<String, Any> = mutableMapOf()
            private var gameData: MutableMap<String, Any> = mutableMapOf()

            /**
             * Numbers are stored as their toString text: 1.5 becomes "1.5" and 7 becomes "7".
             * Every setValue entry ends up as a String.
             */
            fun setValue(key: String, value: Double) {
                setValue(key, value.toString())
            }

            fun setValue(key: String, value: String) {
                gameData[key] = value
            }

            fun setValue(key: String, value: Int) {
                setValue(key, value.toString())
            }

            /**
             * Replaces the map and keeps the caller's reference. Entries added earlier with
             * setValue are dropped, and later setValue calls write into the caller's map.
             */
            fun setGameData(gameData: MutableMap<String, Any>) {
                this.gameData = gameData
            }

            /**
             * Stores the current gameData map itself, not a copy, and returns the internal
             * playerData map, so edits made through the result change this object.
             */
            fun getPlayerData(): MutableMap<String, Any> {
                playerData["game_data"] = gameData
                return playerData
            }

            /**
             * run returns its last expression, and JSONObject.put returns the same object, so
             * result is the filled JSONObject. With playerId 42 and getPlayerData called once, the
             * output holds playerId 42 and a conflictSingleViewInfo object with a game_data entry.
             * Without that call, conflictSingleViewInfo is an empty object.
             */
            fun ToJSONObject(): JSONObject {
                // getOrElse flattens the nested Result from runCatching. An exception anywhere in
                // the block therefore fails isSuccess, and an empty JSONObject is returned instead
                // of the exception propagating.
                val jsonResult = runCatching {
                    val result = JSONObject().run {
                        put("playerId", playerId)
                        val playerInfo = JSONObject()
                        for (key in playerData.keys) {
                            playerInfo.put(key, playerData[key])
                        }
                        put("conflictSingleViewInfo", playerInfo)
                    }
                    Result.success(result)
                }.getOrElse { Result.failure(it) }

                return if (jsonResult.isSuccess) jsonResult.getOrThrow() else JSONObject()
            }
        }

    }

}

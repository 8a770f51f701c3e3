// Stand-in for the identity providers' sign-in (Google, Facebook and the other ProviderType values),
// services that can't run here: per provider name, the account the device is signed in to there and
// that account's friends, set by a try or a test; it keeps the permissions each sign-in asked for.
package idp

object IdentityProviders {
    class Account(val userId: String, val friends: List<String> = listOf())

    val accounts = HashMap<String, Account>()
    val askedPermissions = HashMap<String, List<String>>()

    /** The device's account at [provider], or null when the device is signed in to none there. */
    fun signIn(provider: String, permissions: List<String> = listOf()): Account? {
        askedPermissions[provider] = permissions
        return accounts[provider]
    }
}

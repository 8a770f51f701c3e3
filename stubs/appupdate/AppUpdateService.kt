// Stand-in for the app store's in-app update service, which can't run here: it holds whether an
// update was downloaded, which a try sets, and whether it was installed.
package appupdate

object AppUpdateService {
    var downloaded = false
    var installed = false

    /** Installs the downloaded update. */
    fun completeUpdate() {
        installed = true
    }
}

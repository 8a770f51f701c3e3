/*
 * Static facade over PlatformHelperImpl for sharing, runtime permission requests, update
 * completion and an in-app browser; share, permission and browser calls are wrapped in called and
 * returned log lines, while completeUpdate is forwarded without logging. Browser options travel as
 * an immutable InAppBrowserParam, which callers build through its Builder and module code can
 * parse from JSON, with both paths defaulting URL bar hiding and external-browser redirect to
 * true.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare
import org.json.JSONObject

object PlatformHelper {
    @JvmStatic
    fun share(platformShare: PlatformShare, listener: PlatformHelperListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.share(platformShare, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun requestUserPermissions(requests: List<String>, listener: RequestUserPermissionsListener) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.requestUserPermissions(requests = requests, listener = listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun completeUpdate(completeState: Int = 1) {
        PlatformHelperImpl.completeUpdate(completeState = completeState)
    }

    @JvmStatic
    fun showInAppBrowser(param: InAppBrowserParam, listener: InAppBrowserListener) {
        // param.toString leaves out autoRedirectToExternalBrowser, so that flag does not show in
        // this log.
        LoggerImpl.apiCalledLog(TAG, param.toString())
        PlatformHelperImpl.showInAppBrowser(param = param, listener = listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    val TAG = PlatformHelper::class.java.simpleName

    interface PlatformHelperListener {
        fun onShare(isSuccess: Boolean?)
    }

    interface RequestUserPermissionsListener {
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }

    /**
     * The private constructor means instances come only from Builder.build or createFromJson.
     */
    class InAppBrowserParam private constructor(
        val url: String,
        val navigationColor: String?,
        val urlBarHiding: Boolean,
        val autoRedirectToExternalBrowser: Boolean,
    ) {
        override fun toString(): String {
            return "[url = $url, navigationColor = $navigationColor, enableUrlBarHiding = $urlBarHiding]"
        }

        /**
         * url is fixed when the builder is created; each setter returns the builder for chaining,
         * and every build call copies the current values into a new instance.
         */
        class Builder(private var url: String) {
            private var navigationColor: String? = null
            private var urlBarHiding = true // 기본값은 활성화
            private var autoRedirectToExternalBrowser = true // 기본값은 활성화

            fun setNavigationColor(color: String): Builder {
                this.navigationColor = color
                return this
            }

            fun setUrlBarHiding(enable: Boolean): Builder {
                this.urlBarHiding = enable
                return this
            }

            fun setAutoRedirectToExternalBrowser(enable: Boolean): Builder {
                this.autoRedirectToExternalBrowser = enable
                return this
            }

            fun build(): InAppBrowserParam {
                return InAppBrowserParam(url, navigationColor, urlBarHiding, autoRedirectToExternalBrowser)
            }
        }

        internal companion object {
            /**
             * Missing keys fall back to defaults: optString gives an empty url, a blank
             * navigationColor becomes null, and both flags default to true, so {"url":"a"} yields
             * url a, no color and both flags true. Malformed input is caught and returns null.
             */
            fun createFromJson(source: String): InAppBrowserParam? {
                try {
                    val jsonObj = JSONObject(source)
                    return InAppBrowserParam(
                        jsonObj.optString("url"),
                        jsonObj.optString("navigationColor").takeIf { it.isNotBlank() },
                        jsonObj.optBoolean("urlBarHiding", true),
                        jsonObj.optBoolean("autoRedirectToExternalBrowser", true)
                    )
                } catch (t: Throwable) {
                    return null
                }
            }
        }
    }

    interface InAppBrowserListener {
        fun onInAppBrowser(result: ResultAPI)
    }
}

/*
 * Host types for the URL launcher channel, whose errors use the shared error list.
 */
package launcher

import android.app.Activity
import android.os.Bundle

object LauncherApi {
    interface HostApi

    class NoActivityException : RuntimeException("Launching a URL requires a foreground activity.")

    fun wrapError(e: Throwable) = errors.ErrorLists.wrapError(e)
}

class UrlLauncher(@JvmField val activity: Activity?) : LauncherApi.HostApi {
    interface Listener

    companion object {
        /**
         * Null headers give an empty Bundle; a key or value that is not a String throws
         * ClassCastException.
         */
        fun toBundle(headers: Map<*, *>?) = Bundle().apply { headers?.forEach { (key, value) -> putString(key as String, value as String) } }
    }
}

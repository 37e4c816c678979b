/*
 * Opens the private preferences file that the prefs channel writes into.
 */
package prefs

import android.content.Context

object PrefsApi {
    interface HostApi

    fun wrapError(e: Throwable) = errors.ErrorLists.wrapError(e)
}

class PrefsPlugin(context: Context) : PrefsApi.HostApi {
    /**
     * The tests read this same file by name.
     */
    @JvmField val preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)!!
}

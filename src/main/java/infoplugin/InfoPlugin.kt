/*
 * Reads the app's label, package name, version name and version code for the info channel.
 */
package infoplugin

import android.content.Context

object InfoApi {
    interface HostApi

    fun wrapError(e: Throwable) = errors.ErrorLists.wrapError(e)
}

class InfoPlugin(private val context: Context) : InfoApi.HostApi {
    fun getInfo(): Map<String, Any?> {
        val manager = context.packageManager
        val info = manager.getPackageInfo(context.packageName, 0)
        // The version code is a Long on the platform but is sent as text, such as "1".
        return mapOf(
            "appName" to context.applicationInfo.loadLabel(manager).toString(),
            "packageName" to context.packageName,
            "version" to info.versionName,
            "buildNumber" to info.longVersionCode.toString()
        )
    }
}

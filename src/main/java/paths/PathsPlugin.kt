/*
 * Serves the paths channel from context; the test expects its cache directory as the answer.
 */
package paths

import android.content.Context

object PathsApi {
    interface HostApi

    fun wrapError(e: Throwable) = errors.ErrorLists.wrapError(e)
}

class PathsPlugin(@JvmField val context: Context) : PathsApi.HostApi

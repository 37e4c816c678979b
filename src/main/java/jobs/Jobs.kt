/*
 * Background jobs over the app registry that report through a TaskCompletionSource instead of
 * throwing.
 */
package jobs

import com.google.android.gms.tasks.TaskCompletionSource
import coreplugin.CorePlugin

/** Sets the named app's data-collection default to [flag]. */
class SetDataCollectionJob(private val name: String?, private val flag: Boolean?, private val source: TaskCompletionSource<Any?>) : Runnable {
    override fun run() {
        try {
            // getValue throws NoSuchElementException for an unknown name, and !! throws on a null
            // argument; both become the task's exception.
            CorePlugin.registry.getValue(name!!).setDataCollectionDefaultEnabled(flag!!)
            source.trySetResult(null)
        } catch (e: Exception) {
            source.trySetException(e)
        }
    }
}

/** Lists every registered app with its data-collection default. */
class ListAppsJob(private val plugin: CorePlugin, private val source: TaskCompletionSource<Any?>) : Runnable {
    override fun run() {
        source.trySetResult(CorePlugin.registry.values.map { app ->
            val config = app.configProvider.get()
            // Each entry is [name, default], read while holding the config object's lock.
            listOf(app.name, synchronized(config) { config.defaultEnabled })
        })
    }
}

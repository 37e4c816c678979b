/*
 * Implements many callback and handler interfaces in one class. Each override casts target to the
 * one type it needs, and onComplete and onMethodCall also branch on kind to pick their behaviour.
 * Channel messages reach onMethodCall as a positional argument list and are answered through
 * reply, either with a wrapped result list or with a wrapped error list; the picker, core and task
 * branches instead complete callbacks or task sources that answer later. The remaining overrides
 * resize a picked image, relay a setting-dependent sync, unpack a key-event response, enqueue a
 * topic change, run two SQL statements, or reschedule stored contexts. An instance works only
 * through the overrides that match its target; any other override fails at its cast.
 */
package app.channel

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Build
import android.provider.Browser
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugins.firebase.core.FlutterFirebasePlugin
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import org.json.JSONException
import org.json.JSONObject
import webview.AssetManagerApi
import webview.AssetSource
import webview.ChromeClientApi
import webview.ChromeClientBridge
import webview.ClientApi
import webview.ClientBridge
import webview.CookieManagerApi
import webview.HttpAuthApi
import webview.ObjectRegistry
import webview.ViewApi
import webview.WebViewBridge

/** One class for many callbacks; [kind] selects which one [target] belongs to. */
class ChannelHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : SynchronizationGuard.CriticalSection<Any?>, eventstore.EventStore.DbOperation, functional.Mapper, OnSuccessListener<Any?>,
    SuccessContinuation<Any?, Any?>, OnCompleteListener<Any?>, messages.MessageChannel.Handler, messages.MessageChannel.ResponseListener,
    picker.PickerDelegate.PathListener, launcher.UrlLauncher.Listener {

    /**
     * Finishes a pick with the given file path, resizing it first if the pending call carries
     * image options.
     */
    override fun onPathResolved(path: String) {
        val delegate = target as picker.PickerDelegate
        var options: picker.PickerApi.ImageOptions?
        synchronized(delegate.pendingLock) {
            // Only the options are read while pendingLock is held, so the resize below runs
            // outside the lock.
            val pending = delegate.pendingCall
            options = pending?.imageOptions
        }
        // Options are null when there is no pending call or that call has no imageOptions, and the
        // path is then passed on unchanged.
        if (options != null) {
            val resizedPath = delegate.resizer.resizeIfNeeded(path, options.maxWidth, options.maxHeight, options.quality.toInt())
            // The original file is deleted only when the resizer returned a different, non-null
            // path, so a file that is itself the result is never removed here.
            if (resizedPath != null && resizedPath != path) {
                File(path).delete()
            }
            delegate.finishWithPath(resizedPath)
        } else {
            delegate.finishWithPath(path)
        }
    }

    /**
     * With kind 8 the completion source is given a null result whatever the task's outcome;
     * trySetResult does not throw if the source is already complete.
     */
    override fun onComplete(task: Task<Any?>) {
        when (kind) {
            8 -> {
                val request = target as push.ServiceConnector.Request
                request.completion.trySetResult(null)
                return
            }
            else -> {
                // Any other kind forwards the task's result on success, or its exception on
                // failure, to the result object.
                val result = target as coreplugin.CoreApi.Result
                if (task.isSuccessful()) {
                    result.success(task.getResult())
                } else {
                    result.error(task.getException())
                }
                return
            }
        }
    }

    /**
     * Runs the subscriber's sync only when auto-init is enabled, and value must be non-null in
     * that case.
     */
    override fun onSuccess(value: Any?) {
        val messaging = target as FirebaseMessaging
        val subscriber = value as push.TopicSubscriber?
        val autoInit = messaging.autoInit
        val enabled: Boolean
        // An explicit autoInit setting wins; only when it is null is the default read from the
        // app's config under a second, nested lock (autoInit first, then config).
        synchronized(autoInit) {
            autoInit.initialize()
            val explicitSetting = autoInit.enabled
            if (explicitSetting != null) {
                enabled = explicitSetting
            } else {
                val app = messaging.app
                app.ensureActive()
                val config = app.configProvider.get()
                synchronized(config) {
                    enabled = config.defaultEnabled
                }
            }
        }
        if (enabled) {
            subscriber!!.syncIfNeeded()
        }
    }

    /**
     * Dispatches a channel call on kind. Most branches cast message to a list and read arguments
     * by position before their try block, so a wrong argument type throws out of this method
     * instead of becoming an error reply.
     */
    override fun onMethodCall(message: Any?, reply: messages.Reply) {
        when (kind) {
            // Runs the job on the shared cached pool and returns at once; listen sends the reply
            // through callback once the job completes source.
            11 -> {
                val api = target as coreplugin.CoreApi.AppHostApi
                val wrapped = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val argument = args[0] as String?
                val flag = args[1] as Boolean?
                val callback = coreplugin.AppApiReply(wrapped, reply)
                val source = TaskCompletionSource<Any?>()
                FlutterFirebasePlugin.cachedThreadPool.execute(jobs.SetDataCollectionJob(argument, flag, source))
                coreplugin.CorePlugin.listen(source, callback)
                return
            }
            12 -> {
                // Same pattern as kind 11, but the job lists apps through the plugin and takes no
                // arguments.
                val api = target as coreplugin.CoreApi.InitHostApi
                val wrapped = ArrayList<Any?>()
                val callback = coreplugin.InitApiReply(wrapped, reply)
                val plugin = api as coreplugin.CorePlugin
                val source = TaskCompletionSource<Any?>()
                FlutterFirebasePlugin.cachedThreadPool.execute(jobs.ListAppsJob(plugin, source))
                coreplugin.CorePlugin.listen(source, callback)
                return
            }
            // Video pick: the reply is sent through callback, either immediately on error or later
            // through the delegate that stores it.
            14 -> {
                val api = target as picker.PickerApi.HostApi
                val wrapped = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val sourceSpec = args[0] as picker.PickerApi.SourceSpec?
                val videoOptions = args[1] as picker.PickerApi.VideoOptions?
                val generalOptions = args[2] as picker.PickerApi.GeneralOptions?
                val callback = picker.VideoReplyCallback(wrapped, reply)
                // Without an active delegate the call fails with a no_activity error instead of
                // starting anything.
                val delegate = (api as picker.PickerPlugin).getActiveDelegate()
                val error: RuntimeException
                if (delegate == null) {
                    error = picker.PickerApi.PickerError(
                        "no_activity",
                        "image_picker plugin requires a foreground activity."
                    )
                } else {
                    val camera = sourceSpec!!.camera
                    if (camera != null) {
                        // Maps the camera enum onto the delegate's facing value: ordinal 1 gives
                        // 2, and any other ordinal, such as 0, gives 1.
                        delegate.cameraFacing = if (camera.ordinal != 1) 1 else 2
                    }
                    // When allowMultiple is true, all of this is skipped and the multi-video error
                    // below is reported.
                    if (!generalOptions!!.allowMultiple) {
                        // Source ordinal 0 falls through to the camera path below and ordinal 1
                        // takes the gallery path; any other ordinal returns at once.
                        val ordinal = sourceSpec.type.ordinal
                        if (ordinal != 0) {
                            if (ordinal != 1) {
                                return
                            }
                            val usePhotoPicker: Boolean = generalOptions.usePhotoPicker
                            // setPendingCall returns false while another call is pending, and that
                            // second caller gets an already-active error; image options are null
                            // because this is a video pick.
                            if (!delegate.setPendingCall(null, videoOptions, callback)) {
                                picker.PickerDelegate.reportAlreadyActive(callback)
                                return
                            }
                            val intent: Intent
                            // The photo picker contract builds a video-only intent; otherwise a
                            // generic content chooser is filtered to video MIME types.
                            if (usePhotoPicker) {
                                val contract = ActivityResultContracts.PickVisualMedia()
                                val activity = delegate.activity
                                val videoOnly = ActivityResultContracts.PickVisualMedia.VideoOnly
                                val request = PickVisualMediaRequest(videoOnly)
                                intent = contract.createIntent(activity, request)
                            } else {
                                intent = Intent(Intent.ACTION_GET_CONTENT)
                                intent.setType("video/*")
                            }
                            // The callback stays stored in the delegate and is not answered here.
                            delegate.activity.startActivityForResult(intent, 2352)
                            return
                        }
                        // The pending call is stored before the permission check, so it already
                        // exists when the permission branch returns early.
                        if (!delegate.setPendingCall(null, videoOptions, callback)) {
                            picker.PickerDelegate.reportAlreadyActive(callback)
                            return
                        }
                        val permissionManager = delegate.permissionManager
                        // Ask for the camera permission first when the app declares it but it is not granted yet.
                        if (permissionManager != null && picker.PermissionUtils.declaresCameraPermission(permissionManager.activity) &&
                            ContextCompat.checkSelfPermission(permissionManager.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        ) {
                            // This branch only requests the permission and returns without
                            // launching the camera.
                            ActivityCompat.requestPermissions(
                                permissionManager.activity,
                                arrayOf(Manifest.permission.CAMERA),
                                2355
                            )
                            return
                        }
                        // Reached when there is no permission manager, the camera permission is
                        // not declared, or it is already granted.
                        delegate.launchVideoCamera()
                        return
                    }
                    // Reached only when allowMultiple is true.
                    error = RuntimeException("Multi-video selection is not implemented")
                }
                // Both errors go through callback, not reply, so they use the picker's reply
                // format.
                callback.error(error)
                return
            }
            15 -> {
                // A Throwable from getInfo replaces the list with a wrapped error, so the reply
                // always carries either a one-element result or an error list.
                val api = target as infoplugin.InfoApi.HostApi
                var wrapped = ArrayList<Any?>()
                try {
                    wrapped.add(0, (api as infoplugin.InfoPlugin).getInfo())
                } catch (e: Throwable) {
                    wrapped = infoplugin.InfoApi.wrapError(e)
                }
                reply.send(wrapped)
                return
            }
            16 -> {
                val api = target as paths.PathsApi.HostApi
                var wrapped = ArrayList<Any?>()
                try {
                    // Replies with the absolute path string of the context's cache directory.
                    wrapped.add(0, (api as paths.PathsPlugin).context.cacheDir.path)
                } catch (e: Throwable) {
                    wrapped = paths.PathsApi.wrapError(e)
                }
                reply.send(wrapped)
                return
            }
            17 -> {
                val api = target as prefs.PrefsApi.HostApi
                var wrapped = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val key = args[0] as String?
                val number = args[1] as Double?
                try {
                    val plugin = api as prefs.PrefsPlugin
                    // The double is stored as a string made of a fixed prefix followed by
                    // Double.toString; for example 1.5 is stored as that prefix plus "1.5".
                    val text = number!!.toString()
                    // commit writes synchronously and its boolean success flag becomes the reply
                    // value.
                    wrapped.add(0,
                        plugin.preferences.edit()
                            .putString(key,
                                "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + text)
                            .commit())
                } catch (e: Throwable) {
                    wrapped = prefs.PrefsApi.wrapError(e)
                }
                reply.send(wrapped)
                return
            }
            18 -> {
                val api = target as launcher.LauncherApi.HostApi
                var wrapped = ArrayList<Any?>()
                val args = message as ArrayList<*>
                val url = args[0] as String?
                val headers = args[1] as Map<*, *>?
                try {
                    val urlLauncher = api as launcher.UrlLauncher
                    // Without an attached activity the call is answered with a no-activity error
                    // instead of attempting a launch.
                    if (urlLauncher.activity == null) {
                        throw launcher.LauncherApi.NoActivityException()
                    }
                    // The header map is converted to a Bundle and attached as browser request
                    // headers on the view intent.
                    val intent = Intent(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                        .putExtra(Browser.EXTRA_HEADERS,
                            launcher.UrlLauncher.toBundle(headers))
                    // A missing handler activity is reported as false, not as an error; any other
                    // exception still becomes a wrapped error.
                    val launched: Boolean = try {
                        urlLauncher.activity.startActivity(intent)
                        true
                    } catch (notFound: ActivityNotFoundException) {
                        false
                    }
                    wrapped.add(0, launched)
                } catch (e: Throwable) {
                    wrapped = launcher.LauncherApi.wrapError(e)
                }
                reply.send(wrapped)
                return
            }
            20 -> {
                val registry = target as ObjectRegistry
                val result: List<Any?>
                val identifierArg = (message as List<*>)[0]
                val identifier = identifierArg as Long
                try {
                    // Collected entries are purged before the lookup, then the instance is taken
                    // from the registry and its identifier removed.
                    registry.purgeCollected()
                    val instance = registry.take(identifier)
                    // Only hosted web views are destroyed; other instances are just dropped from
                    // the registry.
                    if (instance is WebViewBridge.HostedWebView) {
                        instance.destroy()
                    }
                    registry.identifiers.remove(identifier)
                    result = results.ResultLists.wrapResult(null)
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
            21 -> {
                val api = target as CookieManagerApi
                val args = message as List<*>
                val managerArg = args[0]
                val manager = managerArg as CookieManager
                val urlArg = args[1]
                val url = urlArg as String
                val cookieArg = args[2]
                val cookie = cookieArg as String
                val result: List<Any?>
                try {
                    // Sets one cookie for the URL with no completion callback, then replies with a
                    // null result.
                    manager.setCookie(url, cookie)
                    result = results.ResultLists.wrapResult(null)
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
            22 -> {
                val api = target as AssetManagerApi
                val args = message as List<*>
                val sourceArg = args[0]
                val assetSource = sourceArg as AssetSource
                val pathArg = args[1]
                val path = pathArg as String
                val result: List<Any?>
                try {
                    val names: List<Any?>
                    try {
                        // AssetManager.list may return null, which becomes an empty list.
                        val entries = assetSource.assets.list(path)
                        names = if (entries == null) ArrayList<Any?>() else Arrays.asList(*entries)
                    } catch (e: IOException) {
                        // The IOException is rethrown as a RuntimeException carrying only its
                        // message, so the outer catch turns it into an error reply.
                        throw RuntimeException(e.message)
                    }
                    result = results.ResultLists.wrapResult(names)
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
            23 -> {
                val api = target as HttpAuthApi
                val handlerArg = (message as List<*>)[0]
                val handler = handlerArg as HttpAuthHandler
                val result: List<Any?>
                try {
                    // Replies with the handler's boolean as the call's result.
                    result = results.ResultLists.wrapResult(handler.useHttpAuthUsernamePassword())
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
            24 -> {
                val api = target as ViewApi
                val args = message as List<*>
                val viewArg = args[0]
                val view = viewArg as View
                val xArg = args[1]
                val x = xArg as Long
                val yArg = args[2]
                val y = yArg as Long
                val result: List<Any?>
                try {
                    // The Long offsets are narrowed with toInt, which keeps only the low 32 bits;
                    // for example 4294967297 becomes 1.
                    view.scrollBy(x.toInt(), y.toInt())
                    result = results.ResultLists.wrapResult(null)
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
            25 -> {
                val api = target as ChromeClientApi
                val args = message as List<*>
                val clientArg = args[0]
                val client = clientArg as ChromeClientBridge.Client
                val flagArg = args[1]
                val flag = flagArg as Boolean
                val result: List<Any?>
                try {
                    // Stores the flag on the client object and replies with a null result.
                    client.enabled = flag
                    result = results.ResultLists.wrapResult(null)
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
            else -> {
                val api = target as ClientApi
                val identifierArg = (message as List<*>)[0]
                val identifier = identifierArg as Long
                val result: List<Any?>
                try {
                    // Registers a new client under the caller's identifier, choosing ModernClient
                    // on API level 24 (Nougat) and above, and LegacyClient below it.
                    val registry = (api as ClientBridge).registrar.registry
                    val bridge = api
                    registry.addInstance(identifier,
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ClientBridge.ModernClient(bridge)
                        else ClientBridge.LegacyClient(bridge))
                    result = results.ResultLists.wrapResult(null)
                } catch (e: Throwable) {
                    reply.send(errors.ErrorLists.wrapError(e))
                    return
                }
                reply.send(result)
                return
            }
        }
    }

    /**
     * A null response, or a JSONException from reading handled, leaves handled false; the callback
     * is invoked in every case that gets past the casts.
     */
    override fun onKeyEventHandled(response: Any?) {
        val handler = target as keychannel.KeyChannel.ResponseHandler
        var handled = false
        if (response != null) {
            try {
                handled = (response as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                Log.e("KeyEventChannel",
                    "Unable to unpack JSON message: $e")
            }
        }
        (handler as responders.KeyResponse).callback.onHandled(handled)
    }

    /**
     * Enqueues a subscribe change for the topic, starts a sync, and returns the task from enqueue,
     * so the caller's chain waits for that change rather than for the sync call.
     */
    override fun then(value: Any?): Task<Any?> {
        val topic = target as String?
        val subscriber = value as push.TopicSubscriber
        val pending = subscriber.enqueue(push.TopicChange("S", topic))
        subscriber.syncIfNeeded()
        return pending
    }

    /**
     * Clears every dropped-event row, then stamps last_metrics_upload_ms with the store clock; a
     * clock value of 5000 yields "UPDATE global_log_event_state SET last_metrics_upload_ms=5000".
     * The return value is always null.
     */
    override fun apply(value: Any?): Any? {
        val store = target as eventstore.EventStore
        val database = value as SQLiteDatabase
        database.compileStatement("DELETE FROM log_event_dropped").execute()
        database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" +
            store.clock.getTime()).execute()
        return null
    }

    /**
     * Schedules every active context loaded from the event store with the value 1, and returns
     * null as the critical section's result.
     */
    override fun execute(): Any? {
        val startup = target as uploader.StartupUploader
        for (context in startup.eventStore.loadActiveContexts()) {
            startup.scheduler.schedule(context, 1)
        }
        return null
    }
}

/*
 * Starts the app. Each named MessageChannel in channels gets a ChannelHandler built from a number
 * and the object that serves that name. Several names share one target, such as the webview names,
 * whose registrar holds the same ObjectRegistry that dispose uses. The picker gets activity and
 * permission results only through its delegate, which lives from onCreate to onDestroy. Key events
 * go first through the keyevent channel, and start-up ends by scheduling uploads for stored event
 * contexts.
 */
package app.channel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import messages.MessageChannel

/** The app's start: creates the plugins and registers their handlers on the channels the Dart side calls. */
class MainActivity : Activity() {
    @JvmField val channels = HashMap<String, MessageChannel>()
    private val imagePicker = picker.PickerPlugin()
    private lateinit var keys: keyboard.KeyProcessor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered first, so core calls that name this app can find it.
        val app = FirebaseApp("[DEFAULT]")
        coreplugin.CorePlugin.registry[app.name] = app
        val core = coreplugin.CorePlugin()
        imagePicker.delegate = picker.PickerDelegate(this)
        // Shared, so an instance added under an identifier can later be taken or disposed under
        // that same identifier.
        val objects = webview.ObjectRegistry()
        val registrar = webview.BridgeRegistrar(objects)
        register("core.app", 11, core)
        register("core.init", 12, core)
        register("picker.pickVideo", 14, imagePicker)
        register("info.getAll", 15, infoplugin.InfoPlugin(this))
        register("paths.getTemporaryPath", 16, paths.PathsPlugin(this))
        register("prefs.setDouble", 17, prefs.PrefsPlugin(this))
        register("launcher.launchUrl", 18, launcher.UrlLauncher(this))
        register("webview.dispose", 20, objects)
        register("webview.setCookie", 21, registrar)
        register("webview.listAssets", 22, registrar)
        register("webview.useHttpAuth", 23, registrar)
        register("webview.scrollBy", 24, registrar)
        register("webview.setFileChooser", 25, registrar)
        register("webview.createClient", 19, webview.ClientBridge(registrar))
        // This channel has no handler of its own; messages go out through its dartHandler, and
        // keys must be set before any key event is dispatched, since it is lateinit.
        keys = keyboard.KeyProcessor(keychannel.KeyChannel(MessageChannel("keyevent").also { channels[it.name] = it }), this)
        FirebaseMessaging(app, Tasks.forResult(push.TopicSubscriber()))
        eventstore.EventStore(this).use { uploader.StartupUploader(it, uploader.StartupUploader.Scheduler(this)).ensureContextsScheduled() }
    }

    private fun register(name: String, kind: Int, target: Any) {
        channels[name] = MessageChannel(name).apply { handler = ChannelHandler(kind, target) }
    }

    override fun onDestroy() {
        // Afterwards picker calls find no delegate, and results that arrive later are dropped by
        // the safe calls below.
        imagePicker.delegate = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        imagePicker.delegate?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        imagePicker.delegate?.onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * An event sent to the Dart side is consumed here; an event it passed back returns false on
     * its second pass, so the normal dispatch runs.
     */
    override fun dispatchKeyEvent(event: KeyEvent) = keys.handleEvent(event) || super.dispatchKeyEvent(event)
}

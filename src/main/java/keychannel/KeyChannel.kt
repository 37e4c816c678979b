/*
 * Encodes a key event as JSON and sends it, together with its response handler, to the Dart side.
 */
package keychannel

import android.view.KeyEvent
import app.channel.ChannelHandler
import org.json.JSONObject

/** Sends key events to the Dart side over [channel]. */
class KeyChannel(private val channel: messages.MessageChannel) {
    interface ResponseHandler

    /**
     * Any action other than ACTION_UP is reported as keydown.
     */
    fun sendKeyEvent(event: KeyEvent, handler: ResponseHandler) = channel.send(
        JSONObject().put("type", if (event.action == KeyEvent.ACTION_UP) "keyup" else "keydown")
            .put("keymap", "android").put("keyCode", event.keyCode).put("metaState", event.metaState),
        ChannelHandler(5, handler))
}

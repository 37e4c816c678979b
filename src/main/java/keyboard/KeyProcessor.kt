package keyboard

import android.app.Activity
import android.view.KeyEvent

/** Offers each key event to the Dart side first; one it does not handle goes back to [activity]. */
class KeyProcessor(private val channel: keychannel.KeyChannel, private val activity: Activity) {
    interface Responder {
        interface OnHandled {
            fun onHandled(handled: Boolean)
        }
    }

    inner class EventState(private val event: KeyEvent) {
        inner class OnHandled : Responder.OnHandled {
            override fun onHandled(handled: Boolean) {
                // A handled event ends here, and the key never reaches the activity.
                if (handled) return
                // Marked before dispatching, so handleEvent recognises this exact object when the
                // activity hands it back.
                redispatched = event
                activity.dispatchKeyEvent(event)
            }
        }
    }

    /**
     * Compared by identity, so an equal but new event still goes to the Dart side.
     */
    private var redispatched: KeyEvent? = null

    /** False for an event passed back, which the activity then handles itself. */
    fun handleEvent(event: KeyEvent): Boolean {
        if (redispatched === event) {
            // Cleared so the mark lets one pass through only.
            redispatched = null
            return false
        }
        channel.sendKeyEvent(event, responders.KeyResponse(EventState(event).OnHandled()))
        // Claimed at once; the Dart answer may arrive later through OnHandled.
        return true
    }
}

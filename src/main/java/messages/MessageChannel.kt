package messages

/** One answer to one message. */
fun interface Reply {
    fun send(reply: Any?)
}

/** A named channel between this side and the Dart side. */
class MessageChannel(@JvmField val name: String) {
    fun interface Handler {
        fun onMethodCall(message: Any?, reply: Reply)
    }

    fun interface ResponseListener {
        fun onKeyEventHandled(response: Any?)
    }

    /** This side's handler, answering what the Dart side sends. */
    @Volatile @JvmField var handler: Handler? = null

    /** The Dart side's handler, answering what [send] sends. */
    @Volatile @JvmField var dartHandler: Handler? = null

    fun send(message: Any?, listener: ResponseListener) {
        // Read once, so a concurrent change between the check and the call cannot slip in.
        val dart = dartHandler
        // With no Dart handler the listener gets null at once, so a sender never waits. The key
        // test expects a null answer to leave the key unhandled.
        if (dart == null) listener.onKeyEventHandled(null) else dart.onMethodCall(message) { listener.onKeyEventHandled(it) }
    }
}

package app.channel

import android.os.Looper
import java.util.concurrent.CompletableFuture
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side: starts MainActivity and sends messages over the channels it registered. */
@RunWith(RobolectricTestRunner::class)
open class DartSide {
    /**
     * Lazy, so the first use in each test creates the activity and runs it through resume.
     */
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = controller.get()

    /**
     * The cast holds because every channel registered in MainActivity carries a ChannelHandler.
     */
    fun target(channel: String) = (activity.channels.getValue(channel).handler as ChannelHandler).target

    fun send(channel: String, vararg args: Any?) = CompletableFuture<Any?>().also { reply ->
        activity.channels.getValue(channel).handler!!.onMethodCall(arrayListOf(*args)) { reply.complete(it) }
    }

    /** Runs what is posted to the main thread, where task listeners answer, until the reply comes or 5 s pass. */
    fun call(channel: String, vararg args: Any?): Any? = send(channel, *args).let { reply ->
        repeat(500) { if (!reply.isDone) { idle(); Thread.sleep(10) } }
        // Null when no reply came within 500 x 10 ms, the same value a null reply would give.
        reply.getNow(null)
    }

    /**
     * Runs what is queued on the main looper, where task listeners are posted.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The first element of a reply list: the result, or the error code.
     */
    fun head(reply: Any?) = (reply as List<*>)[0]
}

package app.channel

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plays the Dart side: starts MainActivity and sends messages over the channels it registered. */
@RunWith(RobolectricTestRunner::class)
open class DartSide {
    val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    val activity: MainActivity get() = controller.get()

    fun target(channel: String) = (activity.channels.getValue(channel).handler as ChannelHandler).target

    fun send(channel: String, vararg args: Any?) = CompletableFuture<Any?>().also { reply ->
        activity.channels.getValue(channel).handler!!.onMethodCall(arrayListOf(*args)) { reply.complete(it) }
    }

    fun call(channel: String, vararg args: Any?): Any? = send(channel, *args).get(5, TimeUnit.SECONDS)

    fun head(reply: Any?) = (reply as List<*>)[0]
}

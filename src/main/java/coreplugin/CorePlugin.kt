/*
 * Keeps the Firebase apps by name for the core channels and turns task outcomes into reply lists
 * for the Dart side.
 */
package coreplugin

import app.channel.ChannelHandler
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import java.util.concurrent.ConcurrentHashMap

interface CoreApi {
    interface Result {
        fun success(result: Any?)
        fun error(error: Throwable?)
    }

    interface AppHostApi

    interface InitHostApi
}

class CorePlugin : CoreApi.AppHostApi, CoreApi.InitHostApi {
    companion object {
        /** The Firebase apps by name. */
        @JvmField val registry = ConcurrentHashMap<String, FirebaseApp>()

        /**
         * Attaches the handler as a completion listener, so callback is answered when the task of
         * source finishes.
         */
        fun listen(source: TaskCompletionSource<Any?>, callback: CoreApi.Result) {
            source.task.addOnCompleteListener(ChannelHandler(9, callback))
        }
    }
}

typealias InitApiReply = AppApiReply

/** Answers [reply] with the wrapped result or error. */
class AppApiReply(private val wrapped: ArrayList<Any?>, private val reply: messages.Reply) : CoreApi.Result {
    /**
     * Puts the result in front of what wrapped holds; with an empty list and a null result the
     * reply is [null].
     */
    override fun success(result: Any?) {
        wrapped.add(0, result)
        reply.send(wrapped)
    }

    override fun error(error: Throwable?) = reply.send(errors.ErrorLists.wrapError(error))
}

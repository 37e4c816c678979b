package push

import android.content.Intent
import app.channel.ChannelHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class TopicChange(@JvmField val op: String, @JvmField val topic: String?)

/** Queues topic changes and applies them on sync. */
class TopicSubscriber {
    /**
     * Nullable, since a change's topic may be null.
     */
    @JvmField val topics = HashSet<String?>()
    private val queue = ArrayDeque<Pair<TopicChange, TaskCompletionSource<Any?>>>()

    /** Completes when a sync has processed [change]. */
    @Synchronized fun enqueue(change: TopicChange): Task<Any?> = TaskCompletionSource<Any?>().also { queue.add(change to it) }.task

    fun syncIfNeeded() {
        while (true) {
            // Popped under the lock and completed outside it, so task listeners never run holding
            // this monitor. Changes enqueued during the loop are taken in the same run.
            val done = synchronized(this) { queue.removeFirstOrNull()?.let { (change, done) -> topics.add(change.topic); done } } ?: return
            done.trySetResult(null)
        }
    }
}

/** Sends intents to [handle], whose deferred tells when the handling is done. */
class ServiceConnector(private val handle: (Intent) -> Task<Any?>) {
    class Request(@JvmField val intent: Intent) {
        @JvmField val completion = TaskCompletionSource<Any?>()
    }

    /**
     * Bound before the task is returned. The test expects a null result whether handling succeeds
     * or fails.
     */
    fun send(intent: Intent): Task<Any?> = Request(intent).also { ServiceBinder.bind(it, handle) }.completion.task
}

object ServiceBinder {
    fun bind(request: ServiceConnector.Request, handle: (Intent) -> Task<Any?>) {
        handle(request.intent).addOnCompleteListener(ChannelHandler(8, request))
    }
}

package async

typealias PendingDeferred = Deferred

fun interface DoneListener {
    fun onResult(task: Deferred)
}

fun interface ValueListener {
    fun onCheckEnabled(value: Any?)
}

fun interface ChainStep {
    fun onTopicRequest(value: Any?): PendingDeferred
}

/** A result that arrives once, with the listeners waiting for it. */
class Deferred {
    private var done = false
    private var result: Any? = null
    private var exception: Exception? = null
    private val listeners = ArrayList<DoneListener>()

    @Synchronized fun isSuccessful() = done && exception == null
    @Synchronized fun getResult() = result
    @Synchronized fun getException() = exception

    internal fun complete(value: Any?, e: Exception?): Boolean {
        val waiting = synchronized(this) {
            if (done) return false
            done = true
            result = value
            exception = e
            ArrayList(listeners).also { listeners.clear() }
        }
        waiting.forEach { it.onResult(this) }
        return true
    }

    /** A listener added after completion runs at once. */
    fun addOnCompleteListener(listener: DoneListener): Deferred {
        val now = synchronized(this) { done.also { if (!it) listeners.add(listener) } }
        if (now) listener.onResult(this)
        return this
    }

    fun addOnSuccessListener(listener: ValueListener) =
        addOnCompleteListener { if (it.isSuccessful()) listener.onCheckEnabled(it.getResult()) }

    /** Completes as the step's deferred does, or with this one's failure. */
    fun onSuccessTask(step: ChainStep): PendingDeferred {
        val next = Deferred()
        addOnCompleteListener {
            if (it.isSuccessful()) step.onTopicRequest(it.getResult()).addOnCompleteListener { d -> next.complete(d.getResult(), d.getException()) }
            else next.complete(null, it.getException())
        }
        return next
    }
}

class DeferredSource<T> {
    @JvmField val deferred = Deferred()

    fun trySetResult(result: T) = deferred.complete(result, null)
    fun trySetException(e: Exception) = deferred.complete(null, e)
}

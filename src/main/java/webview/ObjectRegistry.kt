package webview

import java.lang.ref.WeakReference

/** Instances by identifier, held weakly, with strong references until taken. */
class ObjectRegistry {
    /**
     * Entries stay after their instance is collected, until purgeCollected runs.
     */
    @JvmField val identifiers = HashMap<Long, WeakReference<Any>>()
    private val strong = HashMap<Long, Any>()

    /**
     * Reusing an identifier replaces both references.
     */
    fun addInstance(identifier: Long, instance: Any) {
        identifiers[identifier] = WeakReference(instance)
        // The strong copy keeps the instance alive until take.
        strong[identifier] = instance
    }

    /** Drops the strong reference and returns the instance. */
    fun take(identifier: Long) = strong.remove(identifier) ?: identifiers[identifier]?.get()

    /**
     * Removes only cleared references and returns whether any were removed.
     */
    fun purgeCollected() = identifiers.values.removeAll { it.get() == null }
}

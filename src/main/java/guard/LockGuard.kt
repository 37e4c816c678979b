package guard

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

/** Runs critical sections one at a time. */
object LockGuard : SynchronizationGuard {
    /**
     * Synchronized on the object, so sections run one at a time across threads. Re-entry on the
     * same thread does not block, since Java monitors are reentrant.
     */
    @Synchronized override fun <T> runCriticalSection(section: SynchronizationGuard.CriticalSection<T>): T = section.execute()
}

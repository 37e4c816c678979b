package guard

/** Runs blocks one at a time. */
object LockGuard {
    fun interface Block {
        fun dispatchPending(): Any?
    }

    @Synchronized fun runCriticalSection(block: Block) = block.dispatchPending()
}

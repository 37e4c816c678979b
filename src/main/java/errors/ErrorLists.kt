package errors

/**
 * A null throwable yields [null, null, null].
 */
object ErrorLists {
    /** [code, message, details] for the Dart side. */
    fun wrapError(e: Throwable?): ArrayList<Any?> = arrayListOf(e?.javaClass?.simpleName, e?.message, e?.cause?.toString())
}

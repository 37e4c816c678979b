/*
 * Wraps one result as a one-item list; for example, true becomes [true].
 */
package results

object ResultLists {
    fun wrapResult(result: Any?): List<Any?> = listOf(result)
}

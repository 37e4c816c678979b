/*
 * One function from any value to any value; EventStore.inTransaction hands it the open database.
 */
package functional

fun interface Mapper {
    fun apply(value: Any?): Any?
}

/*
 * Iterator whose next boxes the Int produced by a subclass's nextInt.
 */
package app.emptycollections

abstract class ReadOnlyIterator : Iterator<Any?> {
    abstract fun nextInt(): Int
    override operator fun next(): Any? {
        return nextInt()
    }
}

/*
 * Provides a single serializable map with no entries: every lookup misses, its views are shared
 * empty collection objects, and it equals any empty Map, with hash code 0 and text "{}".
 */
package app.emptycollections

import java.io.Serializable

private object EmptyReadOnlyMap : Map<Any?, Void>, Serializable {
    override val size: Int get() = 0

    override fun isEmpty(): Boolean = true
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Void): Boolean = false
    override fun get(key: Any?): Void? = null

    override val entries: Set<Map.Entry<Any?, Void>> get() = EmptyReadOnlySet

    override val keys: Set<Any?> get() = EmptyReadOnlySet

    override val values: Collection<Void> get() = EmptyReadOnlyCollection

    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"

}

/*
 * Marks maps that supply an implicit value for missing keys.
 */
package app.emptycollections

internal interface MapWithDefault<K, out V> : Map<K, V> {
    fun getOrImplicitDefault(key: K): V
}

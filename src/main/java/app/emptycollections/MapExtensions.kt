package app.emptycollections

import java.util.NoSuchElementException

internal fun <K, V> Map<K, V>.getOrFail(key: K): V {
    // Such maps supply a default, so a missing key never throws here.
    if (this is MapWithDefault) return getOrImplicitDefault(key)
    val value = get(key)
    // A null value is only accepted when the key is actually present
    if (value == null && !containsKey(key)) {
        throw NoSuchElementException("Key $key is missing in the map.")
    }
    // Safe for a present key whose value is null, since V may be nullable.
    @Suppress("UNCHECKED_CAST")
    return value as V
}

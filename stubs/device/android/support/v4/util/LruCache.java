// Stand-in for the old support library's LruCache (com.android.support is not served from the
// registries here), which the job queue library uses; it hands on to androidx.collection.LruCache,
// the same class under its new name.
package android.support.v4.util;

public class LruCache<K, V> extends androidx.collection.LruCache<K, V> {
    public LruCache(int maxSize) {
        super(maxSize);
    }
}

/*
 * Single-method source of values that the memoizing wrappers call lazily.
 */
package util.ipc;

public interface Supplier<T> {
    T get();
}

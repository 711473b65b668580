/*
 * Wraps a supplier in a memoizing one and returns an already memoizing supplier unchanged.
 * Serializable inputs get the serializable wrapper, and null fails with a NullPointerException.
 */
package util.ipc;

import java.io.Serializable;

public final class Suppliers {
    public static <T> Supplier<T> memoize(Supplier<T> instant) {
        if (!(instant instanceof MemoizingSupplier)
                && !(instant instanceof SerializableMemoizingSupplier)) {
            if (instant instanceof Serializable) {
                return new SerializableMemoizingSupplier<>(instant);
            } else {
                return new MemoizingSupplier<>(instant);
            }
        }
        return instant;
    }
}

/*
 * Wraps a supplier so its get runs once and every later call returns the stored result, using
 * double-checked locking on this object.
 */
package util.ipc;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

final class MemoizingSupplier<T> implements Supplier<T> {
    private volatile Supplier<T> delegate;
    private volatile boolean initialized;
    @NullableDecl
    private T value;

    @Override
    public final T get() {
        // initialized is volatile and written after value, so a thread that sees it true also sees
        // the value without locking. If the delegate throws, nothing is stored and the next call
        // tries again.
        if (!this.initialized) {
            synchronized (this) {
                if (!this.initialized) {
                    T value = this.delegate.get();
                    this.value = value;
                    this.initialized = true;
                    // Dropping the delegate lets it be collected; toString takes the null delegate
                    // as the sign that a value exists.
                    this.delegate = null;
                    return value;
                }
            }
        }
        return this.value;
    }

    MemoizingSupplier(Supplier<T> delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public final String toString() {
        Object obj = this.delegate;
        String obj2;
        StringBuilder append;
        int length;
        if (obj == null) {
            obj2 = String.valueOf(this.value);
            // 25 is the length of "<supplier that returned " (24) plus ">"; the 19 below is
            // "Suppliers.memoize(" (18) plus ")".
            length = obj2.length() + 25;
            append = new StringBuilder(length);
            append.append("<supplier that returned ");
            append.append(obj2);
            append.append(">");
            obj = append.toString();
        }
        obj2 = String.valueOf(obj);
        length = obj2.length() + 19;
        append = new StringBuilder(length);
        append.append("Suppliers.memoize(");
        append.append(obj2);
        append.append(")");
        return append.toString();
    }
}

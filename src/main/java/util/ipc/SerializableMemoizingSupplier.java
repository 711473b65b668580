/*
 * Serializable form of the memoizing supplier: get calls the delegate once under double-checked
 * locking and keeps the result. The delegate is kept and serialized, while value and initialized
 * are transient. A deserialized copy therefore starts uninitialized and calls the delegate again
 * on its first get.
 */
package util.ipc;

import java.io.Serializable;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

final class SerializableMemoizingSupplier<T> implements Supplier<T>, Serializable {
    private final Supplier<T> delegate;
    private transient volatile boolean initialized;
    @NullableDecl
    private transient T value;

    @Override
    public final T get() {
        if (!this.initialized) {
            synchronized (this) {
                // If the delegate throws, initialized stays false and the next call retries.
                if (!this.initialized) {
                    T value = this.delegate.get();
                    this.value = value;
                    this.initialized = true;
                    return value;
                }
            }
        }
        return this.value;
    }

    SerializableMemoizingSupplier(Supplier<T> delegate) {
        this.delegate = Preconditions.checkNotNull(delegate);
    }

    @Override
    public final String toString() {
        Object obj;
        // Shows the cached value once computed, otherwise the delegate; the capacities add the 25
        // and 19 characters of fixed text around it.
        if (this.initialized) {
            String valueOf = String.valueOf(this.value);
            int length = valueOf.length() + 25;
            StringBuilder stringBuilder = new StringBuilder(length);
            stringBuilder.append("<supplier that returned ");
            stringBuilder.append(valueOf);
            stringBuilder.append(">");
            obj = stringBuilder.toString();
        } else {
            obj = this.delegate;
        }
        String valueOf2 = String.valueOf(obj);
        int length2 = valueOf2.length() + 19;
        StringBuilder stringBuilder2 = new StringBuilder(length2);
        stringBuilder2.append("Suppliers.memoize(");
        stringBuilder2.append(valueOf2);
        stringBuilder2.append(")");
        return stringBuilder2.toString();
    }
}

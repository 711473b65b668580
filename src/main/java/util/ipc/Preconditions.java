/*
 * Returns the reference unchanged when non-null, and throws a NullPointerException with no message
 * otherwise.
 */
package util.ipc;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

public final class Preconditions {
    @NonNullDecl
    public static <T> T checkNotNull(@NonNullDecl T reference) {
        if (reference != null) {
            return reference;
        } else {
            throw new NullPointerException();
        }
    }

}

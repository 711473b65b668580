/*
 * Holds a public count of two and a private matching value array.
 */
package util.ipc;

public final class Constants {
    private static final int[] VALUES;

    public static final int COUNT;

    static {
        COUNT = 2;
        VALUES = new int[] { 1, 2 };
    }
}

/*
 * Exposes one shared RemoteInterface, a DefaultRemoteImpl created at class load, through a
 * volatile field.
 */
package util.ipc;

public final class InstanceHolder {
    private static final RemoteInterface DEFAULT_INSTANCE = new DefaultRemoteImpl();
    private static volatile RemoteInterface instance;

    static {
        instance = DEFAULT_INSTANCE;
    }

    public static RemoteInterface getInstance() {
        return instance;
    }
}

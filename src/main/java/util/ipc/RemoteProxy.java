/*
 * Client side of a Binder interface. Subclasses build a request with newRequestParcel, which
 * starts it with the descriptor token the remote stub checks, then send it with transact.
 */
package util.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected RemoteProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.descriptor);
        return parcel;
    }

    /**
     * Flags 0 makes the call block until the remote side replies, and readException rethrows any
     * exception the remote side wrote. data is recycled in every case; the caller owns the
     * returned reply, which is recycled here only on failure.
     */
    protected final Parcel transact(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RuntimeException | RemoteException ex) {
            // The reply is recycled before a runtime or remote failure is rethrown.
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
    }
}

/*
 * Server side of a Binder interface. The constructor registers this object for its descriptor, and
 * onTransact routes calls to dispatchTransaction, whose base version returns false for an unknown
 * code.
 */
package util.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes up to 0x00FFFFFF must carry the descriptor token or enforceInterface throws;
        // higher codes go to Binder's own handling first and reach dispatchTransaction only if it
        // declines them.
        boolean harmless = code <= 0x00FFFFFF;
        if (harmless) {
            data.enforceInterface(getInterfaceDescriptor());
            harmless = false;
        } else {
            harmless = super.onTransact(code, data, reply, flags);
        }

        if (harmless) return true;

        return this.dispatchTransaction(code, data, reply, flags);
    }

    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        return false;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}

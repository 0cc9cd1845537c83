package app.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IPackageCall extends IInterface {
    String DESCRIPTOR = "app.ipc.IPackageCall";

    Bundle call(Uri uri, Bundle requestBundle) throws RemoteException;

    abstract class PackageCallStub extends Binder implements IPackageCall {
        public PackageCallStub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != FIRST_CALL_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            CallerGate.enforce();
            Bundle result = call(data.readTypedObject(Uri.CREATOR), data.readTypedObject(Bundle.CREATOR));
            reply.writeNoException();
            reply.writeTypedObject(result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            return true;
        }
    }
}

package app.ipc;

import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IScriptService extends IInterface {
    String DESCRIPTOR = "app.ipc.IScriptService";

    String createSession(String[] envp, String cwd) throws RemoteException;

    ParcelFileDescriptor getSessionFd(String session) throws RemoteException;

    void writeToSession(String session, byte[] content) throws RemoteException;

    String createScript(Uri scriptUri, Bundle bundle) throws RemoteException;

    void closeSession(String session) throws RemoteException;

    abstract class ScriptServiceStub extends Binder implements IScriptService {
        public ScriptServiceStub() {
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
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 4) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            CallerGate.enforce();
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0: {
                    String session = createSession(data.createStringArray(), data.readString());
                    reply.writeNoException();
                    reply.writeString(session);
                    return true;
                }
                case 1: {
                    ParcelFileDescriptor fd = getSessionFd(data.readString());
                    reply.writeNoException();
                    reply.writeTypedObject(fd, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case 2:
                    writeToSession(data.readString(), data.createByteArray());
                    break;
                case 3: {
                    String session = createScript(data.readTypedObject(Uri.CREATOR), data.readTypedObject(Bundle.CREATOR));
                    reply.writeNoException();
                    reply.writeString(session);
                    return true;
                }
                default:
                    closeSession(data.readString());
            }
            reply.writeNoException();
            return true;
        }
    }
}

package app.ipc;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.InputEvent;

public interface IToolsService extends IInterface {
    String DESCRIPTOR = "app.ipc.IToolsService";

    int forceStop(String packageName) throws RemoteException;

    String getDeviceInfo(String key) throws RemoteException;

    int uninstallApp(String packageName) throws RemoteException;

    int injectInputEvent(InputEvent event, int mode) throws RemoteException;

    int startActivity(Intent intent) throws RemoteException;

    int reboot2(String reason) throws RemoteException;

    int installApp(ParcelFileDescriptor parcelFileDescriptor) throws RemoteException;

    abstract class ToolsServiceStub extends Binder implements IToolsService {
        public ToolsServiceStub() {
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
            if (code < FIRST_CALL_TRANSACTION || code > FIRST_CALL_TRANSACTION + 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            CallerGate.enforce();
            if (code == FIRST_CALL_TRANSACTION + 1) {
                String info = getDeviceInfo(data.readString());
                reply.writeNoException();
                reply.writeString(info);
                return true;
            }
            int result;
            switch (code - FIRST_CALL_TRANSACTION) {
                case 0:
                    result = forceStop(data.readString());
                    break;
                case 2:
                    result = uninstallApp(data.readString());
                    break;
                case 3:
                    result = injectInputEvent(data.readTypedObject(InputEvent.CREATOR), data.readInt());
                    break;
                case 4:
                    result = startActivity(data.readTypedObject(Intent.CREATOR));
                    break;
                case 5:
                    result = reboot2(data.readString());
                    break;
                default:
                    result = installApp(data.readTypedObject(ParcelFileDescriptor.CREATOR));
            }
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }
    }
}

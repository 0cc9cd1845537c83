package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import app.Fixtures;
import app.ipc.IPackageCall;
import app.ipc.IScriptService;
import app.ipc.IToolsService;

@RunWith(RobolectricTestRunner.class)
public class PlatformServiceTest {

    @Test
    public void startBindsEachInterfaceByAction() {
        assertTrue(Fixtures.<Object>bind(IToolsService.DESCRIPTOR) instanceof IToolsService);
        assertTrue(Fixtures.<Object>bind(IScriptService.DESCRIPTOR) instanceof IScriptService);
        assertTrue(Fixtures.<Object>bind(IPackageCall.DESCRIPTOR) instanceof IPackageCall);
    }

    private static Parcel request(String descriptor) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    @Test
    public void stubsMarshalCallsThroughTransact() throws Exception {
        IBinder tools = Fixtures.<IToolsService>bind(IToolsService.DESCRIPTOR).asBinder();
        Parcel data = request(IToolsService.DESCRIPTOR);
        data.writeString("com.example.stopped");
        Parcel reply = Parcel.obtain();
        assertTrue(tools.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.readException();
        assertEquals(0, reply.readInt());
        ActivityManager activityManager = (ActivityManager) Fixtures.context().getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(activityManager).isPackageForceStopped("com.example.stopped"));

        IBinder script = Fixtures.<IScriptService>bind(IScriptService.DESCRIPTOR).asBinder();
        data = request(IScriptService.DESCRIPTOR);
        data.writeString("no-such-session");
        reply = Parcel.obtain();
        assertTrue(script.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0));
        reply.readException();
        assertEquals(0, reply.readInt());

        IBinder packageCall = Fixtures.<IPackageCall>bind(IPackageCall.DESCRIPTOR).asBinder();
        data = request(IPackageCall.DESCRIPTOR);
        data.writeTypedObject(Uri.parse("file:///none"), 0);
        Bundle bundle = new Bundle();
        bundle.putInt("type", 3);
        data.writeTypedObject(bundle, 0);
        reply = Parcel.obtain();
        assertTrue(packageCall.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0));
        reply.readException();
        assertNull(reply.readTypedObject(Bundle.CREATOR));
    }

    @Test
    public void untrustedCallerFromAnotherAppIsRefused() throws Exception {
        IBinder tools = Fixtures.<IToolsService>bind(IToolsService.DESCRIPTOR).asBinder();
        Fixtures.installSigned("com.example.caller", 12345, "caller");
        ShadowBinder.setCallingUid(12345);
        Parcel data = request(IToolsService.DESCRIPTOR);
        data.writeString("com.example.stopped");
        Parcel reply = Parcel.obtain();
        tools.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        assertThrows(SecurityException.class, reply::readException);
        ActivityManager activityManager = (ActivityManager) Fixtures.context().getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(!shadowOf(activityManager).isPackageForceStopped("com.example.stopped"));
    }
}

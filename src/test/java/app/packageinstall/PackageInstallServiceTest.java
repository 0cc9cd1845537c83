package app.packageinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.input.IInputManager;
import android.hardware.input.InputManagerGlobal;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import app.Fixtures;
import app.ipc.IToolsService;

/** forceStop is carried through transact in PlatformServiceTest. */
@RunWith(RobolectricTestRunner.class)
public class PackageInstallServiceTest {
    private IToolsService tools;
    private File apk;

    @Before
    public void setUp() throws Exception {
        tools = Fixtures.bind(IToolsService.DESCRIPTOR);
        apk = new File(Fixtures.context().getCacheDir(), "app.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
    }

    @Test
    public void installCommitsSessionAndReturnsInstallerStatus() throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        assertEquals(0, Fixtures.answerInstaller(() -> tools.installApp(descriptor), 0));
        assertEquals(1, Fixtures.context().getPackageManager().getPackageInstaller().getAllSessions().size());
    }

    @Test
    public void unreadableDescriptorFailsInstallAndServiceGoesOn() throws Exception {
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
        descriptor.close();
        assertEquals(-2, tools.installApp(descriptor));
        assertEquals(0, tools.reboot2("after"));
    }

    @Test
    public void uninstallAsksInstallerAndReturnsItsStatus() throws Exception {
        assertEquals(0, Fixtures.answerInstaller(() -> tools.uninstallApp("com.example.old"), 0));
        assertNotNull(shadowOf(Fixtures.context().getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.old"));
    }

    @Test
    public void injectInputEventReachesInputManager() throws Exception {
        // Robolectric's input service refuses every event: this one stands in for the device's.
        List<Object> injected = new ArrayList<>();
        ReflectionHelpers.setField(InputManagerGlobal.getInstance(), "mIm", Proxy.newProxyInstance(
                IInputManager.class.getClassLoader(), new Class<?>[] {IInputManager.class}, (proxy, method, args) -> {
                    if (!method.getName().startsWith("injectInputEvent")) {
                        return null;
                    }
                    injected.add(args[0]);
                    return true;
                }));
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals(0, tools.injectInputEvent(event, 0));
        assertEquals(1, injected.size());
        assertEquals(KeyEvent.KEYCODE_A, ((KeyEvent) injected.get(0)).getKeyCode());
    }

    @Test
    public void startActivityStartsTheIntent() throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(0, tools.startActivity(intent));
        assertTrue(intent.filterEquals(shadowOf(Fixtures.context()).getNextStartedActivity()));
    }

    @Test
    public void rebootPassesTheReason() throws Exception {
        assertEquals(0, tools.reboot2("update"));
        PowerManager powerManager = (PowerManager) Fixtures.context().getSystemService(Context.POWER_SERVICE);
        assertTrue(shadowOf(powerManager).getRebootReasons().contains("update"));
    }
}

package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.service.PlatformService;

/** What the tests share: the service as a caller binds it, signed packages, and the installer's answer. */
public final class Fixtures {
    private Fixtures() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Resolves the service from the manifest by the action, starts it and binds that action. */
    @SuppressWarnings("unchecked")
    public static <T> T bind(String action) {
        Intent intent = new Intent(action).setPackage(context().getPackageName());
        assertEquals(PlatformService.class.getName(),
                context().getPackageManager().resolveService(intent, 0).serviceInfo.name);
        PlatformService service = Robolectric.buildService(PlatformService.class, intent).create().get();
        return (T) service.onBind(intent).queryLocalInterface(action);
    }

    public static X509Certificate certificate(String name) throws Exception {
        try (InputStream in = Fixtures.class.getResourceAsStream("/certs/" + name + ".pem")) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Installs a package with the given uid, signed by the named test certificate. */
    public static void installSigned(String packageName, int uid, String certificate) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(certificate(certificate).getEncoded())});
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).setNameForUid(uid, packageName);
    }

    /**
     * Makes the call on another thread, as binder calls arrive; once it waits for the installer,
     * plays the installer by handing the status to the receiver the call registered. Robolectric's
     * own answer to a commit carries no status and stays queued on the main looper.
     */
    public static int answerInstaller(Callable<Integer> call, int status) throws Exception {
        FutureTask<Integer> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        thread.start();
        long deadline = System.currentTimeMillis() + 10_000;
        while (thread.getState() != Thread.State.TIMED_WAITING && !task.isDone()) {
            assertTrue("the call never waited for the installer", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        List<ShadowApplication.Wrapper> receivers = shadowOf(context()).getRegisteredReceivers();
        ShadowApplication.Wrapper receiver = receivers.get(receivers.size() - 1);
        receiver.getBroadcastReceiver().onReceive(context(),
                new Intent(receiver.getIntentFilter().getAction(0)).putExtra(PackageInstaller.EXTRA_STATUS, status));
        return task.get(10, TimeUnit.SECONDS);
    }
}

package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.slf4j.LoggerFactory;

import app.Fixtures;
import app.ipc.IPackageCall;
import app.logging.LogConfigurator;
import app.signing.SignerTrust;

@RunWith(RobolectricTestRunner.class)
public class PackageCallDispatcherTest {
    private IPackageCall packageCall;
    private File source;

    @Before
    public void setUp() throws Exception {
        packageCall = Fixtures.bind(IPackageCall.DESCRIPTOR);
        source = new File(Fixtures.context().getCacheDir(), "source");
        Files.write(source.toPath(), "first".getBytes());
    }

    private static Bundle request(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        return bundle;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void writeFileCopiesAndOverridesOnlyWhenAsked() throws Exception {
        assertNull(packageCall.call(Uri.fromFile(source), request(7)));
        File dest = new File(Fixtures.context().getCacheDir(), "new/folder/dest");
        Bundle write = request(1);
        write.putString("dest", dest.getAbsolutePath());
        assertEquals(1, packageCall.call(Uri.fromFile(source), write).getInt("code"));
        assertEquals("first", read(dest));

        Files.write(source.toPath(), "second".getBytes());
        assertEquals(-1003, packageCall.call(Uri.fromFile(source), write).getInt("code"));
        assertEquals("first", read(dest));
        write.putBoolean("override", true);
        assertEquals(1, packageCall.call(Uri.fromFile(source), write).getInt("code"));
        assertEquals("second", read(dest));
    }

    @Test
    public void installFromUriMapsInstallerStatus() throws Exception {
        Uri apk = Uri.fromFile(source);
        assertEquals(1, Fixtures.answerInstaller(() -> packageCall.call(apk, request(2)).getInt("code"),
                PackageInstaller.STATUS_SUCCESS));
        assertEquals(-2001, Fixtures.answerInstaller(() -> packageCall.call(apk, request(2)).getInt("code"),
                PackageInstaller.STATUS_FAILURE_CONFLICT));
    }

    @Test
    public void signerTrustAcceptsOnlyCallersSignedByATrustedCertificate() throws Exception {
        Fixtures.installSigned("com.example.signed", 10001, "caller");
        Fixtures.installSigned("com.example.ca", 10002, "ca");
        SignerTrust byCa = new SignerTrust.Builder(Fixtures.context()).addCertificate(Fixtures.certificate("ca")).build();
        SignerTrust byCaller = new SignerTrust.Builder(Fixtures.context()).addCertificate(Fixtures.certificate("caller")).build();
        ShadowBinder.setCallingUid(10001);
        byCa.trustCallingPackage();
        ShadowBinder.setCallingUid(10002);
        assertThrows(SecurityException.class, byCaller::trustCallingPackage);
        assertThrows(SecurityException.class, () -> byCa.trustInstalledPackage("com.example.missing"));
    }

    @Test
    public void startLogsToDatedFileOnce() throws Exception {
        Fixtures.bind(IPackageCall.DESCRIPTOR);
        String line = "logged at " + System.nanoTime();
        LoggerFactory.getLogger("ST-Platform").info(line);
        File logDir = new LogConfigurator(Fixtures.context()).getLogDir();
        assertEquals(new File(Fixtures.context().getExternalFilesDir(null), "log"), logDir);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertEquals(2, read(new File(logDir, "platform_" + today + ".log")).split(line, -1).length);
    }
}

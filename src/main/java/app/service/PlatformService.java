package app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import app.ipc.CallerGate;
import app.ipc.IPackageCall;
import app.ipc.IScriptService;
import app.ipc.IToolsService;
import app.logging.LogConfigurator;
import app.packageinstall.PackageInstallService;
import app.provider.PackageCallDispatcher;
import app.signing.SignerTrust;
import app.terminal.ShellService;

/**
 * The service other apps bind to: the intent's action names the binder interface it hands out.
 */
public class PlatformService extends Service {
    private final Map<String, IBinder> binders = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        new LogConfigurator(this).configureFileLogging("platform");
        try {
            CallerGate.trustWith(new SignerTrust.Builder(this).addCertificatesFromAssetDir("certs").build());
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException("unable to read trusted certificates", e);
        }
        binders.put(IToolsService.DESCRIPTOR, new PackageInstallService(this));
        binders.put(IScriptService.DESCRIPTOR, new ShellService(this));
        binders.put(IPackageCall.DESCRIPTOR, new PackageCallDispatcher(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binders.get(intent.getAction());
    }
}

package app.ipc;

import android.os.Binder;
import android.os.Process;

import app.signing.SignerTrust;

/**
 * Stands before every transaction of the stubs: a caller from another app must be trusted by the
 * service's SignerTrust; with none set, every such caller is refused.
 */
public final class CallerGate {
    private static volatile SignerTrust signerTrust;

    private CallerGate() {
    }

    public static void trustWith(SignerTrust trust) {
        signerTrust = trust;
    }

    static void enforce() {
        if (Binder.getCallingUid() == Process.myUid()) {
            return;
        }
        SignerTrust trust = signerTrust;
        if (trust == null) {
            throw new SecurityException("no signer trust");
        }
        trust.trustCallingPackage();
    }
}

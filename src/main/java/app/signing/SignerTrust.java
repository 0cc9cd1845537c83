/*
 * Decides whether an Android package is signed by one of a fixed set of trusted certificates, and
 * remembers the packages that pass. A Builder gathers trusted certificates from assets or direct
 * calls, then build() hands them, the package manager and an X.509 factory to SignerTrust.
 * trustCallingPackage maps the Binder caller's uid to a package name. trustInstalledPackage reads
 * that package's signing certificate, and trustPackage checks it against the trusted set. Every
 * failure on this path surfaces as a SecurityException, so a return without one means approval.
 */
package app.signing;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignerTrust {
    private final PackageManager packageManager;
    private final Certificate[] trustedCertificates;
    private final CertificateFactory certificateFactory;

    private static final Logger log = LoggerFactory.getLogger("ST-Util");

    /**
     * Names of packages already approved. The set only grows, and it only decides whether approval
     * is logged again, because trustPackage verifies the certificate on every call.
     */
    private final Set<String> trustedPackages = new HashSet<>();

    public SignerTrust(PackageManager packageManager, Certificate[] trustedCertificates, CertificateFactory certificateFactory) {
        this.packageManager = packageManager;
        this.trustedCertificates = trustedCertificates;
        this.certificateFactory = certificateFactory;
    }

    /**
     * On API 28 (P) and later the current APK content signers come from signingInfo; earlier
     * releases use the signatures field. Only the first signer is parsed into a certificate, and a
     * count other than one is just logged.
     */
    private static Certificate getPackageCertificate(PackageManager packageManager, CertificateFactory certificateFactory, String packageName) throws PackageManager.NameNotFoundException, CertificateException {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = pi.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo pi = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = pi.signatures;
        }
        if (signatures.length != 1) {
            log.warn("Unexpected length of signatures: {}", signatures.length);
        }
        return certificateFactory.generateCertificate(new ByteArrayInputStream(signatures[0].toByteArray()));
    }

    /**
     * Returns the first trusted certificate whose public key verifies the signature on the given
     * certificate, so array order decides which one is reported. Any GeneralSecurityException,
     * including a key type mismatch, moves on to the next entry; an empty trusted array always
     * yields null.
     */
    private Certificate findTrustedCertificate(Certificate certificate) {
        for (Certificate trustedCertificate : trustedCertificates) {
            try {
                certificate.verify(trustedCertificate.getPublicKey());
                // verification was successful
                return trustedCertificate;
            } catch (GeneralSecurityException ignored) {
                // try the next trusted certificate
            }
        }
        // none of the trusted certificates can validate the supplied certificate
        return null;
    }

    /**
     * Binder.getCallingUid gives the uid of the process whose IPC call is being handled; outside a
     * Binder call it is this process's own uid. The uid is mapped to a package name before the
     * normal installed-package check.
     */
    public void trustCallingPackage() {
        trustInstalledPackage(packageManager.getNameForUid(Binder.getCallingUid()));
    }
    
    /**
     * Throws SecurityException when no trusted certificate verifies the given one. This check runs
     * before the set lookup, so a name approved earlier is still rechecked.
     */
    public void trustPackage(String packageName, Certificate certificate) {
        Certificate trustedCert = findTrustedCertificate(certificate);
        if (trustedCert == null) {
            throw new SecurityException(packageName + " is not trusted");
        }

        if (!trustedPackages.contains(packageName)) {
            trustedPackages.add(packageName);
            // The log names the trusted issuer's subject, not the package's own certificate; with
            // a non-X.509 issuer the package is recorded without a log line.
            if (trustedCert instanceof X509Certificate) {
                X509Certificate x509Cert = (X509Certificate) trustedCert;
                X500Principal certSubject = x509Cert.getSubjectX500Principal();
                log.info("trust '{}' with certificate '{}'", packageName, certSubject.getName());
            }
        }
    }

    public void trustInstalledPackage(String packageName) {
        Certificate certificate;
        try {
            certificate = getPackageCertificate(packageManager, certificateFactory, packageName);
        } catch (CertificateException | PackageManager.NameNotFoundException e) {
            throw new SecurityException("Unable to obtain package signer: " + packageName, e);
        }

        trustPackage(packageName, certificate);
    }


    public static class Builder {
        private final PackageManager packageManager;
        /**
         * getInstance can throw CertificateException from this initializer, which is why the
         * constructor declares it.
         */
        private final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        private final ArrayList<Certificate> certificates = new ArrayList<>();
        private final AssetManager assets;

        public Builder(Context context) throws CertificateException {
            this.packageManager = context.getPackageManager();
            this.assets = context.getAssets();
        }

        public Builder addCertificateFromAsset(String assetName)
                throws IOException, CertificateException {
            InputStream certInputStream = assets.open(assetName);
            Certificate certificate;
            // The finally closes the asset stream whether or not parsing succeeds; a parse error
            // propagates to the caller and adds nothing.
            try {
                certificate = certificateFactory.generateCertificate(certInputStream);
            } finally {
                certInputStream.close();
            }

            return addCertificate(certificate);
        }

        public Builder addCertificatesFromAssetDir(String assetDir)
                throws IOException, CertificateException {
            String[] assetFiles = assets.list(assetDir);
            try {
                // Each file in the directory must hold a parseable certificate. The first failure
                // aborts the loop, and the certificates added before it stay in the list.
                for (String assetFile : assetFiles) {
                    addCertificateFromAsset(assetDir + '/' + assetFile);
                }
            } catch (NullPointerException ignored) {
                // list() may return null; treat it as an empty directory
            }
            return this;
        }

        public Builder addCertificate(Certificate certificate) {
            // A null certificate is skipped silently, so it never reaches the trust array.
            if (certificate != null) {
                certificates.add(certificate);
            }
            return this;
        }

        /**
         * The list is copied into a new array, so later builder calls don't change a SignerTrust
         * already built. Building with no certificates gives an instance that rejects every
         * package.
         */
        public SignerTrust build() {
            return new SignerTrust(packageManager, certificates.toArray(new Certificate[0]), certificateFactory);
        }
    }

}

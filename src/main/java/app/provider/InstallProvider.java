package app.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.packageinstall.PackageInstallService;

class InstallProvider extends ProviderBase {
    private final PackageInstallService installService;

    public InstallProvider(Context context) {
        super(context);
        installService = new PackageInstallService(context);
    }

    private int toErrorCode(int result) {
        switch (result) {
            case PackageInstaller.STATUS_SUCCESS:
                return 1;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                return -2003;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return -2001;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return -2002;
            case -2:
                return -2005;
            default:
                return -2004;
        }
    }

    private Bundle buildResult(int code, String message) {
        Bundle result = new Bundle();
        result.putInt("code", code);
        if (message != null)
            result.putString("message", message);
        return result;
    }

    @Override
    public Bundle handle(Uri uri, Bundle bundle) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r");
            int result = installService.installApp(descriptor);
            descriptor.close();
            return buildResult(toErrorCode(result), null);
        } catch (Exception e) {
            return buildResult(-101, e.getMessage());
        }
    }
}

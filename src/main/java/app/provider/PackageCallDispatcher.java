package app.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.ipc.IPackageCall;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageCallDispatcher extends IPackageCall.PackageCallStub {
    private final Logger logger = LoggerFactory.getLogger("ST-Platform");
    private final Context context;

    public PackageCallDispatcher(Context context) {
        this.context = context;
    }

    @Override
    public Bundle call(Uri uri, Bundle requestBundle) {
        int type = requestBundle.getInt("type", -1);

        switch (type) {
            case 1:
                return ProviderBase.createFileProvider(context).handle(uri, requestBundle);
            case 2:
                return ProviderBase.createInstallProvider(context).handle(uri, requestBundle);
            default:
                logger.warn("unsupported type:{}", type);
        }
        return null;
    }

}

package app.provider;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ProviderBase {
    protected final Logger logger = LoggerFactory.getLogger("ST-Platform");

    protected final Context context;

    public ProviderBase(Context context) {
        this.context = context;
    }

    public static ProviderBase createInstallProvider(Context context) {
        return new InstallProvider(context);
    }

    public static ProviderBase createFileProvider(Context context) {
        return new FileWriteProvider(context);
    }


    public abstract Bundle handle(Uri uri, Bundle bundle);
}

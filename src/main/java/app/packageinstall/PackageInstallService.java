package app.packageinstall;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.view.InputEvent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import app.input.InputHelper;
import app.input.InputInjector;
import app.ipc.IToolsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageInstallService extends IToolsService.ToolsServiceStub {
    private static final Logger logger = LoggerFactory.getLogger("ST-Platform");
    private Context context;
    private InputInjector inputInjector;


    public PackageInstallService(Context context) {
        this.context = context;

        try {
            inputInjector = InputHelper.create((InputManager) context.getSystemService(Context.INPUT_SERVICE));
        } catch (Throwable ignore) {
            logger.error("unable to create input manager");
            inputInjector = null;
        }

    }

    @Override
    public int forceStop(String packageName){
        try {
            InputHelper.getActivityManager((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .forceStopPackage(packageName);
            return 0;
        } catch (Exception e) {
            logger.warn("forceStop error:{}", e.getMessage());
        }
        return -1;
    }

    @Override
    public String getDeviceInfo(String key){
        return null;
    }

    @Override
    public int uninstallApp(String packageName){
        try {
            InstallResultReceiver resultReceiver = new InstallResultReceiver();
            context.registerReceiver(resultReceiver, new IntentFilter("com.splashtop.uninstall"));
            try {
                Intent intent = new Intent("com.splashtop.uninstall");
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
                context.getPackageManager().getPackageInstaller().uninstall(packageName,
                        pendingIntent.getIntentSender());

                synchronized (uninstallLock) {
                    uninstallLock.wait(5 * 60 * 1000);
                }
            } finally {
                context.unregisterReceiver(resultReceiver);
            }

            return resultReceiver.status;
        } catch (Exception e) {
            logger.warn("uninstallApp error:{}", e.getMessage());
        }
        return -2;
    }

    @Override
    public int injectInputEvent(InputEvent event, int mode){
        try {
            return inputInjector.inject(event, mode) ? 0 : -2;
        } catch (Throwable e) {
            logger.warn("injectInputEvent error:{}", e.getMessage());
            return -1;
        }
    }

    @Override
    public int startActivity(Intent intent){
        context.startActivity(intent);
        return 0;
    }

    @Override
    public int reboot2(String reason){
        try {
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(reason);
            return 0;
        } catch (Exception e) {
            logger.warn("reboot error:{}", e.getMessage());
            return -1;
        }

    }

    @Override
    public int installApp(ParcelFileDescriptor parcelFileDescriptor){
        try {
            InputStream inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setSize(parcelFileDescriptor.getStatSize());
            PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = context.getPackageManager().getPackageInstaller().openSession(sessionId);

            OutputStream outputStream = session.openWrite("tmp" + new Date().getTime() + ".apk", 0, parcelFileDescriptor.getStatSize());
            byte[] bytes = new byte[1024 * 1024];
            int readLen;
            while ((readLen = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, readLen);
            }

            session.fsync(outputStream);

            inputStream.close();
            outputStream.close();

            InstallResultReceiver resultReceiver = new InstallResultReceiver();
            context.registerReceiver(resultReceiver, new IntentFilter("com.splashtop.install"));
            try {
                Intent intent = new Intent("com.splashtop.install");
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
                session.commit(pendingIntent.getIntentSender());
                logger.trace("start install-->");
                synchronized (installLock) {
                    installLock.wait(5 * 60 * 1000);
                }
                logger.trace("over install-->");
            } finally {
                context.unregisterReceiver(resultReceiver);
            }
            return resultReceiver.status;
        } catch (Exception e) {
            logger.warn("installApp error:{}", e.getMessage());
        }
        return -2;
    }


    class InstallResultReceiver extends BroadcastReceiver {
        int status = -2;

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.splashtop.install".equals(intent.getAction())) {
                status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -100);
                String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                logger.trace("install result:{}, message:{}", status, message);
                synchronized (installLock) {
                    installLock.notifyAll();
                }
            }
            if ("com.splashtop.uninstall".equals(intent.getAction())) {
                status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                logger.trace("uninstall result:{}", status);
                synchronized (uninstallLock) {
                    uninstallLock.notifyAll();
                }
            }
        }
    }

    private final Object installLock = new Object();

    private final Object uninstallLock = new Object();
}

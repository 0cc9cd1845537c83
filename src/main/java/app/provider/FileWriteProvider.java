package app.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

class FileWriteProvider extends ProviderBase {

    public FileWriteProvider(Context context) {
        super(context);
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
        boolean override = bundle.getBoolean("override", false);
        String dest = bundle.getString("dest");
        File file = new File(dest);
        if (file.exists()) {
            if (!override) {
                return buildResult(-1003, null);
            }
            if (!file.delete()) {
                return buildResult(-1001, null);
            }
        }

        try {
            File parentFile = file.getParentFile();
            boolean result = true;
            if (!parentFile.exists()) {
                result = parentFile.mkdirs();
            }
            result = result && file.createNewFile();
            if (!result) {
                return buildResult(-1002, null);
            }


            // 建立一个可存取档案
            RandomAccessFile savedFile = new RandomAccessFile(file, "rw");


            // 读取数据
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "r");
            InputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
            byte[] buffer = new byte[1024 << 1];
            int len = 0;


            while ((len = inputStream.read(buffer)) > 0) {
                savedFile.write(buffer, 0, len);
            }

            inputStream.close();
            savedFile.close();
            descriptor.close();
            return buildResult(1, null);
        } catch (Exception e) {
            logger.error("write file error!", e);
            return buildResult(-101, e.getMessage());
        }
    }
}

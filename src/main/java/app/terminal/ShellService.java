package app.terminal;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import app.environment.EnvUtils;
import app.ipc.IScriptService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShellService extends IScriptService.ScriptServiceStub {
    private final Context context;
    private final File scriptDir;

    private final Map<String, TerminalSession> sessions = Collections.synchronizedMap(new HashMap<>());
    private final Logger logger = LoggerFactory.getLogger("ST-Platform");

    public ShellService(Context context) {
        this.context = context;

        this.scriptDir = new File(context.getExternalFilesDir(null), "shell");

    }

    @Override
    public String createSession(String[] envp, String cwd) {
        TerminalSession terminalSession = new TerminalSession.Builder(this.context).withCwd(cwd).withEnv(EnvUtils.parseEnv(envp)).build();

        sessions.put(terminalSession.getPidString(), terminalSession);
        return terminalSession.getPidString();
    }

    @Override
    public ParcelFileDescriptor getSessionFd(String session) {
        TerminalSession terminalSession = sessions.get(session);

        if (terminalSession != null) {
            return terminalSession.getMasterFd();
        }
        return null;
    }

    @Override
    public void writeToSession(String session, byte[] content) {
        TerminalSession terminalSession = sessions.get(session);

        if (terminalSession != null) {
            terminalSession.writeLine(content);
        }
    }

    @Override
    public String createScript(Uri scriptUri, Bundle bundle) {
        if (!scriptDir.exists()) {
            boolean result = scriptDir.mkdirs();
            logger.info("create script dir result:{}", result);
            if (!result)
                return null;
        }
        String filename = System.currentTimeMillis() + ".sh";
        File file = new File(scriptDir, filename);
        try {
            boolean createResult = file.createNewFile();
            logger.info("create script file result:{}", createResult);

            // 建立一个可存取档案
            RandomAccessFile savedFile = new RandomAccessFile(file, "rw");


            // 读取数据
            ContentResolver contentResolver = context.getContentResolver();
            ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(scriptUri, "r");
            InputStream inputStream = new FileInputStream(descriptor.getFileDescriptor());
            byte[] buffer = new byte[1024 << 1];
            int len = 0;

            while ((len = inputStream.read(buffer)) > 0) {
                savedFile.write(buffer, 0, len);
            }

            inputStream.close();
            savedFile.close();
            descriptor.close();

            String session = createSession(null, scriptDir.getAbsolutePath());

            writeToSession(session, ("sh " + file.getName()).getBytes());
            return session;
        } catch (IOException e) {
            logger.error("copy script error! \n {}", e.getMessage());
        }

        return null;
    }

    @Override
    public void closeSession(String session) {
        TerminalSession terminalSession = sessions.get(session);

        if (terminalSession != null) {
            sessions.remove(session);
            terminalSession.kill();
        }
    }
}

package app.terminal;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;

import app.buffer.RingBuffer;
import app.environment.DefaultEnvironment;
import app.environment.EnvUtils;

import com.splashtop.streamer.platform.terminal.JNI;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminalSession {

    public static class Builder {
        private final Context context;

        private HashMap<String, String> env;

        private String shellPath;
        private String cwd;
        private String[] args;

        private int rows;
        private int columns;

        public Builder(Context context) {
            this.context = context;
            env = DefaultEnvironment.create(context);
        }

        public TerminalSession build() {
            if (TextUtils.isEmpty(shellPath))
                this.shellPath = "/system/bin/sh";
            if (TextUtils.isEmpty(cwd))
                this.cwd = context.getFilesDir().getAbsolutePath();
            if (this.rows <= 0)
                this.rows = 100;
            if (this.columns <= 0)
                this.columns = 100;
            return new TerminalSession(this);
        }

        public Builder withEnv(HashMap<String, String> env) {
            Iterator<String> keys = env.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                this.env.put(key, env.get(key));
            }
            return this;
        }

        public Builder withCwd(String cwd) {
            this.cwd = cwd;
            return this;
        }
    }

    private Logger logger = LoggerFactory.getLogger("ST-Platform");


    private int pid;

    private int masterFd;
    final RingBuffer outputBuffer = new RingBuffer(4096);

    final RingBuffer inputBuffer = new RingBuffer(4096);

    private final String shellPath;
    private final String cwd;
    private final String[] args;
    private final int rows;
    private final int columns;

    private final String[] env;
    private int exitCode;


    private TerminalSession(Builder builder) {
        this.shellPath = builder.shellPath;
        this.cwd = builder.cwd;
        this.env = EnvUtils.toEnvArray(builder.env);
        this.rows = builder.rows;
        this.columns = builder.columns;
        this.args = builder.args;

        start();
    }

    private void start() {
        int[] processId = new int[1];
        int fd = JNI.createSubprocess(this.shellPath, this.cwd, this.args, this.env, processId, this.rows, this.columns);
        this.masterFd = fd;
        this.pid = processId[0];

        FileDescriptor fileDescriptor = FileDescriptorUtil.createFileDescriptor(fd);


        new Thread("TermSessionOutputWriter[pid=" + pid + "]") {
            @Override
            public void run() {
                final byte[] buff = new byte[4 * 1024];
                // The stream leaves the descriptor open: onProcessExit closes it with JNI.close.
                FileOutputStream outputStream = new FileOutputStream(fileDescriptor);
                try {
                    while (true) {
                        int len = TerminalSession.this.outputBuffer.read(buff, true);

                        if (len == -1) {
                            return;
                        }
                        outputStream.write(buff, 0, len);
                    }
                } catch (IOException e) {

                }
            }
        }.start();


        new Thread("TermSessionWaiter[pid=" + pid + "]") {
            @Override
            public void run() {
                int processExitCode = JNI.waitFor(TerminalSession.this.pid);

                logger.debug("code:{}", processExitCode);
                TerminalSession.this.onProcessExit(processExitCode);
            }
        }.start();


    }

    void onProcessExit(int processExitCode) {
        synchronized (this) {
            this.pid = -1;
            this.exitCode = processExitCode;
        }

        this.outputBuffer.close();
        this.inputBuffer.close();

        JNI.close(this.masterFd);
    }

    /**
     * Kill the shell process running in this session.
     */
    public synchronized void kill() {
        if (this.isAlive()) {
            try {
                Os.kill(pid, OsConstants.SIGKILL);
            } catch (ErrnoException e) {
                logger.warn("Failed sending SIGKILL: " + e.getMessage());
            }
        }
    }

    public ParcelFileDescriptor getMasterFd() {
        try {
            return ParcelFileDescriptor.dup(FileDescriptorUtil.createFileDescriptor(this.masterFd));
        } catch (IOException e) {
            logger.error("error!", e);
        }
        return null;

    }

    /**
     * Current pid string
     */
    public String getPidString() {
        return String.valueOf(pid);
    }

    /**
     * Returns true if the session's shell process is still running.
     */
    public boolean isAlive() {
        return pid != -1;
    }


    public void write(byte[] data, int offset, int count) {
        if (this.pid > 0) {
            this.outputBuffer.write(data, offset, count);
        }
    }

    public void writeLine(byte[] line) {
        if (line != null) {
            write(line, 0, line.length);
            write(new byte[]{'\r'}, 0, 1);
        }
    }
}

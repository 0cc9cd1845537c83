package com.splashtop.streamer.platform.terminal;

/**
 * The native side of the terminal sessions (src/main/c/terminal.c).
 */
public final class JNI {
    static {
        System.loadLibrary("terminal");
    }

    private JNI() {
    }

    /**
     * Starts the shell in a new pseudo-terminal in cwd; its pid goes to pidOut[0].
     *
     * @return the master fd of the pseudo-terminal
     */
    public static native int createSubprocess(String shellPath, String cwd, String[] args, String[] env, int[] pidOut, int rows, int columns);

    /**
     * Waits for the process to end; its exit code, or minus the signal that ended it.
     */
    public static native int waitFor(int pid);

    public static native void close(int fd);
}

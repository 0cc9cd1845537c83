package app.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.Fixtures;
import app.buffer.RingBuffer;
import app.environment.EnvUtils;
import app.ipc.IScriptService;

@RunWith(RobolectricTestRunner.class)
public class ShellServiceTest {
    private IScriptService shell;
    private File dir;

    @Before
    public void setUp() {
        shell = Fixtures.bind(IScriptService.DESCRIPTOR);
        dir = new File(Fixtures.context().getCacheDir(), "work");
        assertTrue(dir.mkdirs());
    }

    private static String awaitContent(File file) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (file.length() == 0) {
            assertTrue(file + " never written", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    private void exit(String session) throws Exception {
        shell.writeToSession(session, "exit".getBytes());
    }

    @Test
    public void sessionRunsWrittenLinesInItsShell() throws Exception {
        String session = shell.createSession(new String[] {"GREETING=hello"}, dir.getAbsolutePath());
        String other = shell.createSession(null, dir.getAbsolutePath());
        assertTrue(Integer.parseInt(session) > 0);
        assertNotEquals(session, other);
        shell.writeToSession(session, "echo $GREETING > out.txt".getBytes());
        assertEquals("hello", awaitContent(new File(dir, "out.txt")));
        exit(session);
        exit(other);
    }

    @Test
    public void scriptIsCopiedAndRunInItsOwnSession() throws Exception {
        File script = new File(dir, "job.sh");
        Files.write(script.toPath(), "echo done > script.out\n".getBytes());
        String session = shell.createScript(Uri.fromFile(script), new Bundle());
        File shellDir = new File(Fixtures.context().getExternalFilesDir(null), "shell");
        assertEquals("done", awaitContent(new File(shellDir, "script.out")));
        assertTrue(shellDir.list((d, name) -> name.matches("\\d+\\.sh")).length == 1);
        exit(session);
    }

    @Test
    public void closedOrUnknownSessionIsForgotten() throws Exception {
        String session = shell.createSession(null, dir.getAbsolutePath());
        shell.writeToSession(session, "echo before > before.txt".getBytes());
        assertEquals("before", awaitContent(new File(dir, "before.txt")));
        shell.closeSession(session);
        shell.writeToSession(session, "echo after > after.txt".getBytes());
        assertNull(shell.getSessionFd(session));
        shell.writeToSession("unknown", "echo unknown > after.txt".getBytes());
        assertNull(shell.getSessionFd("unknown"));
        shell.closeSession("unknown");
        Thread.sleep(300);
        assertFalse(new File(dir, "after.txt").exists());
        // Os.kill does nothing in Robolectric: end the forgotten shell here.
        ProcessHandle.of(Long.parseLong(session)).ifPresent(ProcessHandle::destroyForcibly);
    }

    @Test
    public void ringBufferKeepsOrderBlocksAndDrains() throws Exception {
        RingBuffer buffer = new RingBuffer(4);
        byte[] out = new byte[4];
        FutureTask<Integer> reader = new FutureTask<>(() -> buffer.read(out, true));
        new Thread(reader).start();
        Thread.sleep(100);
        assertFalse(reader.isDone());
        buffer.write("abc".getBytes(), 0, 3);
        assertEquals(3, (int) reader.get(5, TimeUnit.SECONDS));
        buffer.write("defg".getBytes(), 0, 4);
        assertEquals(4, buffer.read(out, false));
        assertEquals("defg", new String(out));
        assertEquals(0, buffer.read(out, false));
        buffer.write("h".getBytes(), 0, 1);
        buffer.close();
        assertEquals(1, buffer.read(out, true));
        assertEquals(-1, buffer.read(out, true));
    }

    @Test
    public void envUtilsParsesAndRebuildsVariables() {
        HashMap<String, String> env = EnvUtils.parseEnv(new String[] {"A=1", "B=x=y", "C="});
        assertEquals(Map.of("A", "1", "B", "x=y", "C", ""), env);
        assertTrue(EnvUtils.parseEnv(null).isEmpty());
        assertEquals(env, EnvUtils.parseEnv(EnvUtils.toEnvArray(env)));
    }
}

package app.environment;

import android.content.Context;

import java.util.HashMap;

public class DefaultEnvironment {

    /**
     * The variables of a shell that the app starts: the app's own, with HOME and TMPDIR in its
     * private folders.
     */
    public static HashMap<String, String> create(Context context) {
        HashMap<String, String> env = new HashMap<>(System.getenv());
        env.put("HOME", context.getFilesDir().getAbsolutePath());
        env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
        return env;
    }
}

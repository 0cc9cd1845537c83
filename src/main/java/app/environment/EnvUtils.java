package app.environment;

import java.util.HashMap;
import java.util.Map;

public class EnvUtils {

    /**
     * Reads "NAME=VALUE" items; items without '=' are skipped, and null gives an empty map.
     */
    public static HashMap<String, String> parseEnv(String[] envp) {
        HashMap<String, String> env = new HashMap<>();
        if (envp != null) {
            for (String item : envp) {
                int split = item.indexOf('=');
                if (split > 0) {
                    env.put(item.substring(0, split), item.substring(split + 1));
                }
            }
        }
        return env;
    }

    public static String[] toEnvArray(HashMap<String, String> env) {
        String[] result = new String[env.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            result[i++] = entry.getKey() + '=' + entry.getValue();
        }
        return result;
    }
}

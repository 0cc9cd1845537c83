package app.input;

import android.app.ActivityManager;
import android.hardware.input.InputManager;
import android.view.InputEvent;

import java.lang.reflect.Method;

/**
 * Reaches the hidden InputManager.injectInputEvent and ActivityManager.forceStopPackage.
 */
public class InputHelper {

    public static InputInjector create(InputManager inputManager) throws NoSuchMethodException {
        Method inject = InputManager.class.getMethod("injectInputEvent", InputEvent.class, int.class);
        return (event, mode) -> (Boolean) inject.invoke(inputManager, event, mode);
    }

    public static HiddenActivityManager getActivityManager(ActivityManager activityManager) {
        return new HiddenActivityManager(activityManager);
    }

    public static class HiddenActivityManager {
        private final ActivityManager activityManager;

        HiddenActivityManager(ActivityManager activityManager) {
            this.activityManager = activityManager;
        }

        public void forceStopPackage(String packageName) throws Exception {
            ActivityManager.class.getMethod("forceStopPackage", String.class).invoke(activityManager, packageName);
        }
    }
}

package app.input;

import android.view.InputEvent;

public interface InputInjector {
    /**
     * Injects the event with the given mode; true when the system accepted it.
     */
    boolean inject(InputEvent event, int mode) throws Exception;
}

/*
 * Calls a method added in API 30, so callers must check the SDK level first.
 */
package window;

import android.view.Window;

/**
 * API 30+: the game draws behind the system bars.
 */
public final class WindowInsetsHelper {

    public static void configureWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}

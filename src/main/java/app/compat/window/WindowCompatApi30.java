/*
 * Toggles light status and navigation bars in two ways per call. It sets or clears the decor
 * view's visibility bit when a window is present, then passes the insets controller to the
 * matching BarAppearance helper. Unlike the API 23 and 26 variants it touches no window flags. It
 * extends CompatBase directly, so it keeps its own window field.
 */
package app.compat.window;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import base.CompatBase;

public final class WindowCompatApi30 extends CompatBase {
    public final WindowInsetsController insetsController;
    public final Window window;

    public WindowCompatApi30(Window window) {
        // The controller is fetched once, at construction, and reused by every setter; the window
        // passed in must be non-null because getInsetsController is called on it here.
        WindowInsetsController insetsController = window.getInsetsController();
        this.insetsController = insetsController;
        this.window = window;
    }

    @Override
    public final void setLightNavigationBars(boolean enabled) {
        Window window = this.window;
        WindowInsetsController windowInsetsController = this.insetsController;
        if (enabled) {
            // The visibility bit is written in addition to the controller appearance. The
            // BarAppearance call runs even when window is null.
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(16 | decorView.getSystemUiVisibility());
            }
            BarAppearance.applyLightNavigationBars(windowInsetsController);
            return;
        }
        if (window != null) {
            View decorView2 = window.getDecorView();
            decorView2.setSystemUiVisibility(-17 & decorView2.getSystemUiVisibility());
        }
        BarAppearance.clearLightNavigationBars(windowInsetsController);
    }

    @Override
    public final void setLightStatusBars(boolean enabled) {
        Window window = this.window;
        WindowInsetsController windowInsetsController = this.insetsController;
        if (enabled) {
            if (window != null) {
                View decorView = window.getDecorView();
                decorView.setSystemUiVisibility(8192 | decorView.getSystemUiVisibility());
            }
            BarAppearance.applyLightStatusBars(windowInsetsController);
            return;
        }
        // Clearing mirrors enabling: -8193 is ~8192, so only the status-bar bit set above is
        // removed before the controller appearance is cleared.
        if (window != null) {
            View decorView2 = window.getDecorView();
            decorView2.setSystemUiVisibility(-8193 & decorView2.getSystemUiVisibility());
        }
        BarAppearance.clearLightStatusBars(windowInsetsController);
    }
}

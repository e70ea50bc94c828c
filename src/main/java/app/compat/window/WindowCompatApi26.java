/*
 * Adds light navigation bars to the inherited status-bar toggle, using bit 16 of the decor view's
 * visibility. Enabling also clears one window flag and adds another, while disabling only clears
 * the bit.
 */
package app.compat.window;

import android.view.View;
import android.view.Window;

public final class WindowCompatApi26 extends WindowCompatApi23 {
    public WindowCompatApi26(Window window) {
        super(window);
    }

    @Override
    public final void setLightNavigationBars(boolean enabled) {
        Window window = this.window;
        if (enabled) {
            window.clearFlags(134217728);
            window.addFlags(Integer.MIN_VALUE);
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(16 | decorView.getSystemUiVisibility());
            return;
        }
        View decorView2 = window.getDecorView();
        // -17 equals ~16, so only the bit set on enable is cleared.
        decorView2.setSystemUiVisibility(-17 & decorView2.getSystemUiVisibility());
    }
}

/*
 * Switches light status bars by toggling a single bit in the decor view's system UI visibility.
 * Enabling also clears one window flag and adds another, while disabling only clears the bit.
 */
package app.compat.window;

import android.view.View;
import android.view.Window;

public class WindowCompatApi23 extends WindowCompatBase {
    public WindowCompatApi23(Window window) {
        super(window);
    }

    @Override
    public final void setLightStatusBars(boolean enabled) {
        Window window = this.window;
        if (enabled) {
            window.clearFlags(67108864);
            window.addFlags(Integer.MIN_VALUE);
            View decorView = window.getDecorView();
            // OR-ing with the current visibility sets this bit and keeps all the other bits.
            decorView.setSystemUiVisibility(8192 | decorView.getSystemUiVisibility());
            return;
        }
        View decorView2 = window.getDecorView();
        // -8193 equals ~8192, so the AND clears exactly the bit that enabling sets.
        decorView2.setSystemUiVisibility(-8193 & decorView2.getSystemUiVisibility());
    }
}

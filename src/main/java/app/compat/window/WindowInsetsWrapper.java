/*
 * Pairs a platform WindowInsets with an Impl that holds an array of Insets overrides. The
 * overrides stay null until setOverrides stores an array. wrap takes a view but builds the wrapper
 * from the insets alone.
 */
package app.compat.window;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Platform window insets with the insets overridden on top of them.
 */
public final class WindowInsetsWrapper {
    public final WindowInsets insets;
    public final Impl impl = new Impl();

    private WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    public static WindowInsetsWrapper wrap(WindowInsets insets, View view) {
        return new WindowInsetsWrapper(insets);
    }

    public static final class Impl {
        public Insets[] overrides;

        public void setOverrides(Insets[] overrides) {
            this.overrides = overrides;
        }
    }
}

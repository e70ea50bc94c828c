/*
 * Holds the Window that subclasses such as WindowCompatApi23 read when toggling bar appearance.
 */
package app.compat.window;

import android.view.Window;

import base.CompatBase;

public class WindowCompatBase extends CompatBase {
    public final Window window;

    public WindowCompatBase(Window window) {
        this.window = window;
    }
}

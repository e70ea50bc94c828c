package app.compat.window;

import graphics.BoxInsets;

/**
 * Builds window insets from the stable and system-window insets set on it.
 */
public abstract class InsetsBuilderBase {
    public abstract void setStableInsets(BoxInsets insets);

    public abstract void setSystemWindowInsets(BoxInsets insets);

    public abstract WindowInsetsWrapper build();

    /** Applies insets held by the base class; it holds none. */
    protected void applyPendingInsets() {
    }
}

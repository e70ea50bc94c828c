/*
 * Builds platform WindowInsets through a single WindowInsets.Builder kept for the object's life.
 * Each setter converts its BoxInsets to platform insets before storing them. build() first calls
 * applyPendingInsets, then wraps the built result and clears the wrapper's overrides.
 */
package app.compat.window;

import android.view.WindowInsets;

import graphics.BoxInsets;

public class InsetsBuilderImpl extends InsetsBuilderBase {
    public final WindowInsets.Builder builder = WindowCompatHelper.newInsetsBuilder();

    @Override
    public void setStableInsets(BoxInsets insets) {
        WindowCompatHelper.setStableInsets(builder, insets.toPlatformInsets());
    }

    @Override
    public void setSystemWindowInsets(BoxInsets insets) {
        WindowCompatHelper.setSystemWindowInsets(builder, insets.toPlatformInsets());
    }

    @Override
    public WindowInsetsWrapper build() {
        // applyPendingInsets runs before builder.build(), so whatever it writes into the builder
        // is included in the built insets.
        applyPendingInsets();
        WindowInsetsWrapper wrapped = WindowInsetsWrapper.wrap(builder.build(), null);
        wrapped.impl.setOverrides(null);
        return wrapped;
    }
}

/*
 * Collects static one-line wrappers around platform calls. They cover building insets, configuring
 * popup windows, saving styleable attribute data, marking a VPN builder as not metered, starting a
 * foreground service with a type argument, and creating ImageReaders. Callers pass in every
 * object, and the class keeps no state.
 */
package app.compat.window;

import android.app.Notification;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.media.ImageReader;
import android.net.VpnService;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ButtonBarLayout;

import com.onevnet.app.OneVpnService;

public abstract class WindowCompatHelper {
    public static WindowInsets.Builder newInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * Builder(WindowInsets) starts from the values of the given insets, so only fields set
     * afterwards differ from them.
     */
    public static WindowInsets.Builder newInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    /**
     * Insets.of takes left, top, right and bottom, so only the bottom edge is nonzero; for
     * example, a bottomPx of 48 gives (0, 0, 0, 48).
     */
    public static Insets createBottomInsets(int bottomPx) {
        return Insets.of(0, 0, 0, bottomPx);
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets systemWindowInsets) {
        builder.setSystemWindowInsets(systemWindowInsets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets stableInsets) {
        builder.setStableInsets(stableInsets);
    }

    public static void setNotTouchModal(PopupWindow view) {
        view.setTouchModal(false);
    }

    public static void setClippedToScreen(PopupWindow view) {
        view.setIsClippedToScreen(true);
    }

    public static void saveStyleableAttributes(ButtonBarLayout layout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray typedArray) {
        // The two trailing zeros fill the default style attribute and default style resource
        // arguments.
        layout.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, 0, 0);
    }

    public static void setNotMetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startForegroundCompat(OneVpnService service, int notificationId, Notification notification) {
        // The third argument is the foreground service type bitmask taken by the three-argument
        // startForeground.
        service.startForeground(notificationId, notification, 1073741824);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // The arguments are width, height, format, the most images the reader holds at once (5
        // here) and the usage flags.
        return ImageReader.newInstance(width, height, 0x22, 5, 256L);
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // Same argument order as above, with at most 3 images held at once.
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static void doNothing() {
    }
}

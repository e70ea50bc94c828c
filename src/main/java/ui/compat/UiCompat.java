/*
 * Wraps TextView font variation and uniform auto-size setup, and creates the notification channel
 * for the VPN service. Every method is static, and the class keeps no state.
 */
package ui.compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.widget.TextView;

public abstract class UiCompat {
    public static void applyFontVariation(TextView textView, String fontVariationSettings) {
        textView.setFontVariationSettings(fontVariationSettings);
    }

    // Preset sizes are given in pixels.
    public static void applyAutoSizePresets(TextView textView, int[] presetSizes) {
        textView.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, 0);
    }

    public static NotificationChannel createVpnNotificationChannel(String channelId) {
        int importanceDefault = NotificationManager.IMPORTANCE_DEFAULT;
        // Only the channel id varies between calls; the visible name and the default importance
        // are fixed.
        return new NotificationChannel(channelId, "Example VPN Service", importanceDefault);
    }

    public static void doNothing() {}

    // Sizes are given in pixels.
    public static void applyAutoSizeUniform(TextView textView, int minSize, int maxSize, int granularity) {
        // Granularity is the step between candidate sizes; for example, a min of 12, a max of 24
        // and a granularity of 2 give sizes 12, 14 and so on up to 24.
        textView.setAutoSizeTextTypeUniformWithConfiguration(minSize, maxSize, granularity, 0);
    }
}

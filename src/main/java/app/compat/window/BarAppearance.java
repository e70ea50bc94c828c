/*
 * Sets or clears the light appearance of the status bar or the navigation bar through a
 * WindowInsetsController. Each call passes the bar's flag as the mask, so only that bar's bit
 * changes. The value is the flag itself to turn the bar light, or 0 to turn it back.
 */
package app.compat.window;

import android.view.WindowInsetsController;

/**
 * Turns the light status and navigation bar appearance on and off through the insets controller.
 */
final class BarAppearance {
    static void applyLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    static void clearLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    static void applyLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }

    static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
